// Stand-in for the host (blaze3d), not its code: creates GL programs and links a shader's programs.
package com.mojang.blaze3d.shaders;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.logging.LogUtils;

import org.lwjgl.opengl.GL41C;
import org.slf4j.Logger;

public final class ProgramManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private ProgramManager() {
    }

    public static int createProgram() {
        return GlStateManager.glCreateProgram();
    }

    public static void linkShader(Shader shader) {
        shader.attachToProgram();
        GlStateManager.glLinkProgram(shader.getId());
        if (GlStateManager.glGetProgrami(shader.getId(), GL41C.GL_LINK_STATUS) == 0) {
            LOGGER.warn("Error encountered when linking program containing VS {} and FS {}",
                    shader.getVertexProgram().getName(), shader.getFragmentProgram().getName());
        }
    }

    public static void releaseProgram(Shader shader) {
        shader.getVertexProgram().close();
        shader.getFragmentProgram().close();
        GlStateManager.glDeleteProgram(shader.getId());
    }
}

// Stand-in for the host (blaze3d), not its code: the game's thin layer over the GL program calls.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL41C;

public final class GlStateManager {
    private GlStateManager() {
    }

    public static int glCreateProgram() {
        // Unlike the game's GlStateManager, which asserts it is on the render thread before its GL
        // calls, this stub calls GL directly from any thread.
        return GL41C.glCreateProgram();
    }

    public static void glDeleteProgram(int program) {
        GL41C.glDeleteProgram(program);
    }

    public static void _glBindAttribLocation(int program, int index, CharSequence name) {
        GL41C.glBindAttribLocation(program, index, name);
    }

    public static void glAttachShader(int program, int shader) {
        GL41C.glAttachShader(program, shader);
    }

    public static void glLinkProgram(int program) {
        GL41C.glLinkProgram(program);
    }

    public static int glGetProgrami(int program, int pname) {
        return GL41C.glGetProgrami(program, pname);
    }

    public static int glCreateShader(int type) {
        return GL41C.glCreateShader(type);
    }

    public static void glShaderSource(int shader, String source) {
        GL41C.glShaderSource(shader, source);
    }

    public static void glCompileShader(int shader) {
        GL41C.glCompileShader(shader);
    }

    public static int glGetShaderi(int shader, int pname) {
        return GL41C.glGetShaderi(shader, pname);
    }

    public static void glDeleteShader(int shader) {
        GL41C.glDeleteShader(shader);
    }
}

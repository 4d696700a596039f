// Stand-in for the host (blaze3d), not its code: one compiled GL shader (vertex or fragment) of a
// given name; -1 is a program with no GL shader behind it.
package com.mojang.blaze3d.shaders;

import com.mojang.blaze3d.platform.GlStateManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.lwjgl.opengl.GL41C;

public class Program {
    public enum Type {
        VERTEX(".vsh", GL41C.GL_VERTEX_SHADER),
        FRAGMENT(".fsh", GL41C.GL_FRAGMENT_SHADER);

        private final String extension;
        private final int glType;

        Type(String extension, int glType) {
            this.extension = extension;
            this.glType = glType;
        }

        public String getExtension() {
            return extension;
        }
    }

    private final Type type;
    private final String name;
    private int id;

    public Program(Type type, int id, String name) {
        this.type = type;
        this.id = id;
        this.name = name;
    }

    /** Compiles the source read from the stream; an IOException when it does not compile. */
    public static Program compileShader(Type type, String name, InputStream source) throws IOException {
        int shader = GlStateManager.glCreateShader(type.glType);
        GlStateManager.glShaderSource(shader, new String(source.readAllBytes(), StandardCharsets.UTF_8));
        GlStateManager.glCompileShader(shader);
        if (GlStateManager.glGetShaderi(shader, GL41C.GL_COMPILE_STATUS) == 0) {
            GlStateManager.glDeleteShader(shader);
            throw new IOException("Couldn't compile " + type.name().toLowerCase() + " program " + name);
        }
        return new Program(type, shader, name);
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public void attachToShader(Shader shader) {
        GlStateManager.glAttachShader(shader.getId(), id);
    }

    public void close() {
        if (id != -1) {
            GlStateManager.glDeleteShader(id);
            id = -1;
        }
    }
}

// Stand-in for the host (the OpenGL binding and driver the game runs on), not its code: a GL without a
// GPU. Shaders keep their source, a link succeeds when a vertex and a fragment shader that compiled are
// attached, and a linked program's "binary" is a plain byte array this stand-in writes and reads back.
package org.lwjgl.opengl;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Unlike LWJGL's GL41C, which calls the native OpenGL driver, this stub keeps shaders and programs
 * in static maps and compiles no GLSL.
 */
public class GL41C {
    public static final int GL_FALSE = 0;
    public static final int GL_TRUE = 1;
    public static final int GL_FRAGMENT_SHADER = 0x8B30;
    public static final int GL_VERTEX_SHADER = 0x8B31;
    public static final int GL_SHADER_TYPE = 0x8B4F;
    public static final int GL_COMPILE_STATUS = 0x8B81;
    public static final int GL_LINK_STATUS = 0x8B82;
    public static final int GL_PROGRAM_BINARY_RETRIEVABLE_HINT = 0x8257;
    public static final int GL_PROGRAM_BINARY_LENGTH = 0x8741;
    public static final int GL_NUM_PROGRAM_BINARY_FORMATS = 0x87FE;
    /** The one binary format this driver writes. */
    private static final int BINARY_FORMAT = 0x5354;
    private static final String BINARY_HEADER = "stand-in program binary\n";

    private static final Map<Integer, ShaderObject> SHADERS = new HashMap<>();
    private static final Map<Integer, ProgramObject> PROGRAMS = new HashMap<>();
    private static int nextName = 1;

    private static final class ShaderObject {
        final int type;
        String source = "";
        boolean compiled;

        ShaderObject(int type) {
            this.type = type;
        }
    }

    private static final class ProgramObject {
        final List<Integer> attached = new ArrayList<>();
        final Map<Integer, String> attributes = new TreeMap<>();
        byte[] binary;
        boolean linked;
        boolean retrievable;
    }

    protected GL41C() {
    }

    public static synchronized int glGetInteger(int pname) {
        // Reports one binary format and 0 for any other name, where OpenGL asks the driver.
        return pname == GL_NUM_PROGRAM_BINARY_FORMATS ? 1 : 0;
    }

    public static synchronized int glCreateShader(int type) {
        SHADERS.put(nextName, new ShaderObject(type));
        return nextName++;
    }

    public static synchronized void glShaderSource(int shader, CharSequence source) {
        SHADERS.get(shader).source = source.toString();
    }

    /** Compiles when the source declares a main function. */
    public static synchronized void glCompileShader(int shader) {
        ShaderObject object = SHADERS.get(shader);
        // Any source containing "void main" counts as compiled, where OpenGL compiles the GLSL.
        object.compiled = object.source.contains("void main");
    }

    public static synchronized int glGetShaderi(int shader, int pname) {
        ShaderObject object = SHADERS.get(shader);
        if (object == null) {
            return 0;
        }
        return pname == GL_SHADER_TYPE ? object.type : pname == GL_COMPILE_STATUS && object.compiled ? GL_TRUE : GL_FALSE;
    }

    public static synchronized String glGetShaderSource(int shader) {
        return SHADERS.get(shader).source;
    }

    public static synchronized void glDeleteShader(int shader) {
        // Removes the shader at once, so a later link of a program it is still attached to fails
        // here, while OpenGL only flags an attached shader for deletion until it is detached.
        SHADERS.remove(shader);
    }

    public static synchronized int glCreateProgram() {
        PROGRAMS.put(nextName, new ProgramObject());
        return nextName++;
    }

    public static synchronized void glDeleteProgram(int program) {
        PROGRAMS.remove(program);
    }

    public static synchronized void glAttachShader(int program, int shader) {
        PROGRAMS.get(program).attached.add(shader);
    }

    public static synchronized void glGetAttachedShaders(int program, int[] count, int[] shaders) {
        List<Integer> attached = PROGRAMS.get(program).attached;
        int written = Math.min(attached.size(), shaders.length);
        for (int index = 0; index < written; index++) {
            shaders[index] = attached.get(index);
        }
        if (count != null) {
            count[0] = written;
        }
    }

    public static synchronized void glBindAttribLocation(int program, int index, CharSequence name) {
        PROGRAMS.get(program).attributes.put(index, name.toString());
    }

    /** The binary written is the header, the bound attributes and the attached shaders' sources. */
    public static synchronized void glLinkProgram(int program) {
        ProgramObject object = PROGRAMS.get(program);
        boolean vertex = false;
        boolean fragment = false;
        StringBuilder binary = new StringBuilder(BINARY_HEADER).append(object.attributes).append('\n');
        for (int shader : object.attached) {
            ShaderObject attached = SHADERS.get(shader);
            if (attached == null || !attached.compiled) {
                object.linked = false;
                return;
            }
            vertex |= attached.type == GL_VERTEX_SHADER;
            fragment |= attached.type == GL_FRAGMENT_SHADER;
            binary.append(attached.source).append('\n');
        }
        object.linked = vertex && fragment;
        object.binary = object.linked ? binary.toString().getBytes(StandardCharsets.UTF_8) : null;
    }

    public static synchronized int glGetProgrami(int program, int pname) {
        ProgramObject object = PROGRAMS.get(program);
        if (object == null) {
            return 0;
        }
        if (pname == GL_LINK_STATUS) {
            return object.linked ? GL_TRUE : GL_FALSE;
        }
        return pname == GL_PROGRAM_BINARY_LENGTH && object.linked && object.retrievable ? object.binary.length : 0;
    }

    public static synchronized void glProgramParameteri(int program, int pname, int value) {
        if (pname == GL_PROGRAM_BINARY_RETRIEVABLE_HINT) {
            PROGRAMS.get(program).retrievable = value == GL_TRUE;
        }
    }

    public static synchronized void glGetProgramBinary(int program, int[] length, int[] binaryFormat, ByteBuffer binary) {
        ProgramObject object = PROGRAMS.get(program);
        // Copies as many bytes as fit, while OpenGL raises GL_INVALID_OPERATION and writes nothing
        // when the buffer is smaller than the binary.
        int written = object.linked ? Math.min(object.binary.length, binary.remaining()) : 0;
        binary.duplicate().put(object.binary == null ? new byte[0] : object.binary, 0, written);
        if (length != null) {
            length[0] = written;
        }
        binaryFormat[0] = BINARY_FORMAT;
    }

    /** Links the program from a binary this driver wrote; any other bytes leave it unlinked. */
    public static synchronized void glProgramBinary(int program, int binaryFormat, ByteBuffer binary) {
        ProgramObject object = PROGRAMS.get(program);
        byte[] bytes = new byte[binary.remaining()];
        binary.duplicate().get(bytes);
        object.linked = binaryFormat == BINARY_FORMAT
                && new String(bytes, StandardCharsets.UTF_8).startsWith(BINARY_HEADER);
        object.binary = object.linked ? bytes : null;
    }
}

// Stand-in for the host (blaze3d), not its code: a GL program made of a vertex and a fragment program.
package com.mojang.blaze3d.shaders;

public interface Shader {
    int getId();

    Program getVertexProgram();

    Program getFragmentProgram();

    /** Attaches both programs' GL shaders to this GL program. */
    default void attachToProgram() {
        getVertexProgram().attachToShader(this);
        getFragmentProgram().attachToShader(this);
    }
}

// Stand-in for the host (Minecraft), not its code: a core shader "name" made of the programs
// shaders/core/<name>.vsh and .fsh, with the vertex format's attributes bound in order, then linked.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Program;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.shaders.Shader;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements Shader, AutoCloseable {
    private final int programId;
    private final VertexFormat vertexFormat;
    private final Program vertexProgram;
    private final Program fragmentProgram;

    /**
     * Unlike Minecraft, which first reads shaders/core/<name>.json for program names, uniforms and
     * samplers, this stub reads no JSON and names both programs after the shader.
     */
    public ShaderInstance(ResourceProvider provider, ResourceLocation name, VertexFormat format) throws IOException {
        this.vertexFormat = format;
        this.vertexProgram = getOrCreate(provider, Program.Type.VERTEX, name.toString());
        this.fragmentProgram = getOrCreate(provider, Program.Type.FRAGMENT, name.toString());
        this.programId = ProgramManager.createProgram();
        List<String> attributes = format.getElementAttributeNames();
        for (int index = 0; index < attributes.size(); index++) {
            GlStateManager._glBindAttribLocation(programId, index, attributes.get(index));
        }
        ProgramManager.linkShader(this);
    }

    /**
     * Compiles afresh on each call, while Minecraft reuses a program already in the type's cache.
     */
    private static Program getOrCreate(ResourceProvider provider, Program.Type type, String name) throws IOException {
        ResourceLocation id = ResourceLocation.tryParse(name);
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
                id.getNamespace(), "shaders/core/" + id.getPath() + type.getExtension());
        Resource resource = provider.getResource(location).orElseThrow(() -> new IOException("Missing " + location));
        try (InputStream source = resource.open()) {
            return Program.compileShader(type, name, source);
        }
    }

    @Override
    public int getId() {
        return programId;
    }

    @Override
    public Program getVertexProgram() {
        return vertexProgram;
    }

    @Override
    public Program getFragmentProgram() {
        return fragmentProgram;
    }

    @Override
    public void close() {
        ProgramManager.releaseProgram(this);
    }
}

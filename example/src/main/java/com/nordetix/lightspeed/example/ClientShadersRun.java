/*
 * Puts a core shader through the program snapshot twice, against an in-memory resource pack. The
 * first pass digests both sources, compiles and links a program, captures its binary and persists
 * the snapshot file. The second pass builds a program with no compiled stages and restores it from
 * that snapshot. The same vertex digest, fragment digest and vertex format are passed to the
 * capture and to the restore.
 */
package com.nordetix.lightspeed.example;

import com.mojang.blaze3d.shaders.Program;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.shaders.Shader;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.nordetix.lightspeed.client.cache.assets.ShaderProgramSnapshot;
import com.nordetix.lightspeed.client.cache.assets.ShaderSourceIdentity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * The steps ShaderInstanceSnapshotMixin takes for a core shader, on the GL stand-in: the sources'
 * digests, a miss that compiles, links and keeps the program binary, the snapshot written, and a
 * reload that links the program from the binary without compiling.
 */
final class ClientShadersRun {
    private ClientShadersRun() {
    }

    /**
     * The component names match Shader's getters, so the record's accessors implement the
     * interface.
     */
    private record CoreShader(int getId, Program getVertexProgram, Program getFragmentProgram) implements Shader {
    }

    static void run(Path gameDir) throws IOException {
        Map<String, String> files = Map.of(
                "shaders/core/position_color.vsh", "#moj_import <fog.glsl>\nin vec3 Position;\nvoid main() {}\n",
                "shaders/core/position_color.fsh", "#moj_import <fog.glsl>\nout vec4 fragColor;\nvoid main() {}\n",
                "shaders/include/fog.glsl", "float fog(float distance) { return distance; }\n");
        // Lookups use only the location's path, so any namespace matches, and a path not in the
        // map gives an empty Optional.
        ResourceProvider pack = location -> Optional.ofNullable(files.get(location.getPath()))
                .map(text -> new Resource(null, () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
        VertexFormat format = new VertexFormat(List.of("Position", "Color"));
        String vertex = ShaderSourceIdentity.rawDigest(pack, Program.Type.VERTEX, "position_color");
        String fragment = ShaderSourceIdentity.rawDigest(pack, Program.Type.FRAGMENT, "position_color");

        CoreShader first = new CoreShader(ProgramManager.createProgram(),
                compile(pack, Program.Type.VERTEX), compile(pack, Program.Type.FRAGMENT));
        // The restore is tried first: with no snapshot yet on disk it should fail, and the program
        // is then built the slow way.
        boolean firstRestored = ShaderProgramSnapshot.restoreRaw(first, vertex, fragment, format);
        // prepareCapture comes before linkShader and captureRaw after it; the binary is taken from
        // the program this link produced.
        ShaderProgramSnapshot.prepareCapture(first);
        ProgramManager.linkShader(first);
        ShaderProgramSnapshot.captureRaw(first, vertex, fragment, format);
        ShaderProgramSnapshot.persist();
        Path file = gameDir.resolve("lightspeed-cache/shader-programs-v1.bin");
        System.out.printf("Shaders: position_color digests %s.../%s... restored at first: %s; compiled, linked, "
                        + "binary kept; %s written (%d bytes)%n", vertex.substring(0, 12), fragment.substring(0, 12),
                firstRestored, gameDir.relativize(file), Files.size(file));

        // Both stages are null, so a true result can only mean the program was linked from the
        // stored binary.
        CoreShader reload = new CoreShader(ProgramManager.createProgram(), null, null);
        boolean restored = ShaderProgramSnapshot.restoreRaw(reload, vertex, fragment, format);
        System.out.printf("Shaders: on reload the program is linked from the binary, nothing compiled: %s "
                        + "(hits %d, misses %d, failures %d)%n", restored,
                ShaderProgramSnapshot.hits(), ShaderProgramSnapshot.misses(), ShaderProgramSnapshot.failures());
    }

    private static Program compile(ResourceProvider pack, Program.Type type) throws IOException {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
                "minecraft", "shaders/core/position_color" + type.getExtension());
        try (InputStream source = pack.getResource(location).orElseThrow().open()) {
            return Program.compileShader(type, "position_color", source);
        }
    }
}

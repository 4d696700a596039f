/*
 * Exercises ShaderProgramSnapshot, which stores linked program binaries keyed by source digests
 * from ShaderSourceIdentity together with the vertex format or the recorded attribute bindings,
 * and links later programs from that store instead of compiling. Sources come from a
 * ResourceProvider over an in-memory map and pass through rawDigest into captureRaw or restoreRaw.
 * persistAndClear then writes them to lightspeed-cache/shader-programs-v1.bin under the game
 * directory. The hit, miss and failure counters are static and cumulative, so each test compares
 * deltas. The last test repeats the path through ShaderInstance with ShaderInstanceSnapshotMixin
 * applied.
 */
package com.nordetix.lightspeed.client.cache.assets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Program;
import com.mojang.blaze3d.shaders.ProgramManager;
import com.mojang.blaze3d.shaders.Shader;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.nordetix.lightspeed.mixin.client.ShaderInstanceSnapshotMixin;
import com.nordetix.lightspeed.testing.MixinTestLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL41C;

class ShaderProgramSnapshotTest {
    /**
     * Both attribute names are part of what a raw snapshot is matched against; a format with only
     * Position misses below.
     */
    private static final VertexFormat FORMAT = new VertexFormat(List.of("Position", "Color"));
    /**
     * Static, so a single temporary directory serves as the game directory for every test, and the
     * cache file written by one test is still there for the next.
     */
    @TempDir
    static Path gameDir;

    /**
     * Record accessors supply Shader's getters. Shaders linked from a stored binary pass null
     * programs because nothing is compiled for them.
     */
    private record TestShader(int getId, Program getVertexProgram, Program getFragmentProgram) implements Shader {
    }

    @BeforeAll
    static void pointTheGameDirectory() {
        FMLPaths.setGameDirectory(gameDir);
    }

    @Test
    void aSnapshotIsWrittenAndRestoredForTheSameDigestsAndMissedForOthers() throws IOException {
        Map<String, String> files = new HashMap<>();
        // The commented-out import is not followed: gone.glsl does not exist, yet this source
        // still gets a digest, unlike the real missing import in the last test.
        files.put("shaders/core/test.vsh", "#moj_import <light.glsl>\n/* #moj_import <gone.glsl> */\nvoid main() {}\n");
        // A quoted relative import of the same include file the vertex source pulls in with angle
        // brackets.
        files.put("shaders/core/test.fsh", "#moj_import \"../include/light.glsl\"\nvoid main() {}\n");
        files.put("shaders/include/light.glsl", "vec4 light;\n");
        ResourceProvider provider = provider(files);
        String vertex = ShaderSourceIdentity.rawDigest(provider, Program.Type.VERTEX, "test");
        String fragment = ShaderSourceIdentity.rawDigest(provider, Program.Type.FRAGMENT, "test");
        assertNotNull(vertex);
        assertNotNull(fragment);
        // A name with no source file gives a null digest.
        assertNull(ShaderSourceIdentity.rawDigest(provider, Program.Type.VERTEX, "absent"));
        // The counters are cumulative across tests, so they are read first and compared at the
        // end.
        int hits = ShaderProgramSnapshot.hits();
        int misses = ShaderProgramSnapshot.misses();

        // First start: nothing stored, so the programs are compiled and linked, and the binary kept.
        TestShader first = compiled(provider);
        assertFalse(ShaderProgramSnapshot.restoreRaw(first, vertex, fragment, FORMAT));
        // Capture is framed around a real link: prepareCapture goes before linkShader, and
        // captureRaw goes after it with the same digests and format used for lookup.
        ShaderProgramSnapshot.prepareCapture(first);
        ProgramManager.linkShader(first);
        ShaderProgramSnapshot.captureRaw(first, vertex, fragment, FORMAT);
        // Writing the file and clearing memory means the restore below has to be served from disk.
        ShaderProgramSnapshot.persistAndClear();
        assertTrue(Files.size(gameDir.resolve("lightspeed-cache/shader-programs-v1.bin")) > 0);

        // Next start: the same digests link a new program from the file, with nothing compiled.
        TestShader second = new TestShader(ProgramManager.createProgram(), null, null);
        assertTrue(ShaderProgramSnapshot.restoreRaw(second, vertex, fragment, FORMAT));
        // The restored program reports a successful link although it has no compiled stages.
        assertEquals(GL41C.GL_TRUE, GL41C.glGetProgrami(second.getId(), GL41C.GL_LINK_STATUS));

        // A changed import changes the vertex digest; another vertex format is another program too.
        files.put("shaders/include/light.glsl", "vec4 light = vec4(1.0);\n");
        // A fresh provider is needed because provider copies the map when built, so the earlier
        // one still serves the old include.
        String changed = ShaderSourceIdentity.rawDigest(provider(files), Program.Type.VERTEX, "test");
        assertNotEquals(vertex, changed);
        assertFalse(ShaderProgramSnapshot.restoreRaw(new TestShader(ProgramManager.createProgram(), null, null),
                changed, fragment, FORMAT));
        assertFalse(ShaderProgramSnapshot.restoreRaw(new TestShader(ProgramManager.createProgram(), null, null),
                vertex, fragment, new VertexFormat(List.of("Position"))));
        // Trace: the first restoreRaw, the changed digest and the one-attribute format each miss,
        // giving +3. The one restore from the file gives +1 hit.
        assertEquals(hits + 1, ShaderProgramSnapshot.hits());
        assertEquals(misses + 3, ShaderProgramSnapshot.misses());
    }

    @Test
    void attachedProgramsRestoreByTheirSourcesAndAttributesAndRelinkWhenTheDriverRejects() throws IOException {
        ResourceProvider provider = provider(Map.of(
                "shaders/core/other.vsh", "void main() { gl_Position = vec4(0.0); }\n",
                "shaders/core/other.fsh", "void main() {}\n"));
        // A one-element array, so the lambdas can count link calls.
        int[] links = new int[1];
        TestShader first = attached(provider, "Position");
        // With no stored binary for these sources and this attribute, the callback links and
        // links[0] becomes 1.
        ShaderProgramSnapshot.linkOrRestore(first.getId(), () -> link(first, links));
        assertEquals(1, links[0]);

        TestShader same = attached(provider, "Position");
        // Same sources and attribute, so the program is restored from what the previous call
        // stored. The callback is skipped and the count stays 1.
        ShaderProgramSnapshot.linkOrRestore(same.getId(), () -> link(same, links));
        assertEquals(1, links[0]);
        assertEquals(GL41C.GL_TRUE, GL41C.glGetProgrami(same.getId(), GL41C.GL_LINK_STATUS));

        TestShader otherAttribute = attached(provider, "UV0");
        // Only the attribute bound at index 0 differs, which is enough to miss and link again: 2.
        ShaderProgramSnapshot.linkOrRestore(otherAttribute.getId(), () -> link(otherAttribute, links));
        assertEquals(2, links[0]);

        // A stored binary that the driver no longer takes is dropped, and the program is linked again.
        ShaderProgramSnapshot.persistAndClear();
        Path file = gameDir.resolve("lightspeed-cache/shader-programs-v1.bin");
        // ISO-8859-1 maps every byte to one char and back, so the rest of the file survives the
        // round trip. The replacement has the same length, so nothing shifts.
        Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1)
                .replace("stand-in", "tampered").getBytes(StandardCharsets.ISO_8859_1));
        int failures = ShaderProgramSnapshot.failures();
        TestShader afterUpdate = attached(provider, "Position");
        // The stored binary no longer restores, so failures rises by one and the callback links a
        // third time, leaving a linked program.
        ShaderProgramSnapshot.linkOrRestore(afterUpdate.getId(), () -> link(afterUpdate, links));
        assertEquals(3, links[0]);
        assertEquals(failures + 1, ShaderProgramSnapshot.failures());
        assertEquals(GL41C.GL_TRUE, GL41C.glGetProgrami(afterUpdate.getId(), GL41C.GL_LINK_STATUS));
    }

    @Test
    void shaderInstanceDefersCompilationUntilTheLinkAndSkipsItWhenTheProgramIsRestored() throws Throwable {
        // Runs constructThroughTheMixin with ShaderInstanceSnapshotMixin applied, because only
        // then does ShaderInstance carry the lightspeed$ handler methods that construct looks up.
        MixinTestLoader.run(ShaderProgramSnapshotTest.class, "constructThroughTheMixin", ShaderInstanceSnapshotMixin.class);
    }

    private static void constructThroughTheMixin() throws Throwable {
        // A mutable copy, because the fragment source is replaced before the third construction.
        Map<String, String> files = new HashMap<>(Map.of(
                "shaders/core/deferred.vsh", "void main() { gl_Position = vec4(2.0); }\n",
                "shaders/core/deferred.fsh", "void main() { }\n"));
        // Index 0 counts compiles through the wrapped getOrCreate; index 1 counts links.
        int[] compilesAndLinks = new int[2];
        ShaderInstance first = construct(provider(files), compilesAndLinks);
        // First construction: vertex and fragment are compiled once each and linked once, giving
        // {2, 1}.
        assertArrayEquals(new int[] {2, 1}, compilesAndLinks);
        assertNotEquals(-1, first.getVertexProgram().getId());
        // The same sources: linked from the stored binary, nothing compiled.
        ShaderInstance restored = construct(provider(files), compilesAndLinks);
        // Unchanged counts: the stored binary served the whole program, so no compile and no link
        // ran.
        assertArrayEquals(new int[] {2, 1}, compilesAndLinks);
        assertEquals(GL41C.GL_TRUE, GL41C.glGetProgrami(restored.getId(), GL41C.GL_LINK_STATUS));
        // A fragment whose import is gone has no digest: the deferred vertex program is compiled, then linked as usual.
        files.put("shaders/core/deferred.fsh", "#moj_import <gone.glsl>\nvoid main() { }\n");
        ShaderInstance plain = construct(provider(files), compilesAndLinks);
        // With no fragment digest nothing is restored, so both stages compile and one link runs:
        // {2, 1} plus {2, 1} gives {4, 2}.
        assertArrayEquals(new int[] {4, 2}, compilesAndLinks);
        assertNotEquals(-1, plain.getVertexProgram().getId());
    }

    /** The woven constructor's calls, made after the plain constructor: both getOrCreate wrapped, then linkShader. */
    private static ShaderInstance construct(ResourceProvider provider, int[] compilesAndLinks) throws Throwable {
        ShaderInstance shader = new ShaderInstance(provider, ResourceLocation.fromNamespaceAndPath("minecraft", "deferred"), FORMAT);
        Method getOrCreate = ShaderInstance.class.getDeclaredMethod("getOrCreate", ResourceProvider.class, Program.Type.class, String.class);
        Method defer = ShaderInstance.class.getDeclaredMethod("lightspeed$deferShaderCompilation",
                ResourceProvider.class, Program.Type.class, String.class, Operation.class);
        Method restore = ShaderInstance.class.getDeclaredMethod("lightspeed$restoreProgramBinary", Shader.class, Operation.class);
        // getOrCreate is static, so it is invoked with a null receiver and the operation's
        // arguments as they come.
        Operation<Program> compile = args -> {
            compilesAndLinks[0]++;
            try {
                return (Program) getOrCreate.invoke(null, args);
            } catch (ReflectiveOperationException failure) {
                throw new AssertionError(failure);
            }
        };
        try {
            for (Method method : new Method[] {getOrCreate, defer, restore}) {
                method.setAccessible(true);
            }
            for (Program.Type type : Program.Type.values()) {
                // Any type other than VERTEX is written into fragmentProgram.
                Field field = ShaderInstance.class.getDeclaredField(type == Program.Type.VERTEX ? "vertexProgram" : "fragmentProgram");
                field.setAccessible(true);
                // The handler gets the id minecraft:deferred and the counting compile as the
                // operation it may call now, later or not at all.
                field.set(shader, defer.invoke(shader, provider, type, "minecraft:deferred", compile));
            }
            // The shader is both the handler's receiver and its Shader argument. The link
            // operation counts, then links args[0].
            restore.invoke(shader, shader, (Operation<Void>) args -> {
                compilesAndLinks[1]++;
                ProgramManager.linkShader((Shader) args[0]);
                return null;
            });
        } catch (InvocationTargetException failure) {
            // Unwraps the reflection layer so assertion errors and exceptions from the handlers
            // surface as themselves.
            throw failure.getCause();
        }
        return shader;
    }

    /**
     * Counts the call, then links the program by id; it serves as linkOrRestore's fallback.
     */
    private static void link(TestShader shader, int[] links) {
        links[0]++;
        GlStateManager.glLinkProgram(shader.getId());
    }

    /**
     * Each FORMAT attribute is recorded for the snapshot and bound in GL at the same index, so the
     * recorded bindings match the real ones.
     */
    private static TestShader compiled(ResourceProvider provider) throws IOException {
        int program = ProgramManager.createProgram();
        for (int index = 0; index < FORMAT.getElementAttributeNames().size(); index++) {
            ShaderProgramSnapshot.recordBoundAttribute(program, index, FORMAT.getElementAttributeNames().get(index));
            GlStateManager._glBindAttribLocation(program, index, FORMAT.getElementAttributeNames().get(index));
        }
        return new TestShader(program, compile(provider, Program.Type.VERTEX, "test"),
                compile(provider, Program.Type.FRAGMENT, "test"));
    }

    /**
     * One attribute at index 0 is recorded and bound, then both compiled stages are attached so a
     * fallback link has something to link.
     */
    private static TestShader attached(ResourceProvider provider, String attribute) throws IOException {
        int program = ProgramManager.createProgram();
        ShaderProgramSnapshot.recordBoundAttribute(program, 0, attribute);
        GlStateManager._glBindAttribLocation(program, 0, attribute);
        TestShader shader = new TestShader(program, compile(provider, Program.Type.VERTEX, "other"),
                compile(provider, Program.Type.FRAGMENT, "other"));
        shader.attachToProgram();
        return shader;
    }

    /**
     * Reads minecraft:shaders/core/ plus the name and the type's extension; orElseThrow fails with
     * NoSuchElementException when the file is absent.
     */
    private static Program compile(ResourceProvider provider, Program.Type type, String name) throws IOException {
        Resource resource = provider.getResource(
                ResourceLocation.fromNamespaceAndPath("minecraft", "shaders/core/" + name + type.getExtension())).orElseThrow();
        return Program.compileShader(type, name, resource.open());
    }

    private static ResourceProvider provider(Map<String, String> files) {
        // Copied, so later edits to files never reach this provider. Only the minecraft namespace
        // is served, and each open returns a new UTF-8 stream over the text.
        Map<String, String> copy = Map.copyOf(files);
        return location -> Optional.ofNullable(copy.get(location.getPath()))
                .filter(text -> location.getNamespace().equals("minecraft"))
                .map(text -> new Resource(null, () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
    }
}

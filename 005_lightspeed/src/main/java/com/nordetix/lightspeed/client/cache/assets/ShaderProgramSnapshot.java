package com.nordetix.lightspeed.client.cache.assets;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.cache.persistence.AtomicFileWriter;
import com.nordetix.lightspeed.platform.LoaderEnvironment;
import com.mojang.blaze3d.shaders.Program;
import com.mojang.blaze3d.shaders.Shader;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.lwjgl.opengl.GL41C;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * Linked GL programs kept as driver program binaries under the digests of their sources, so that a
 * later start restores a program with glProgramBinary instead of compiling and linking it. Core
 * shaders are keyed by their raw source digests (ShaderSourceIdentity) and vertex format; any other
 * program linked through ProgramManager is keyed by its attached shaders' sources and bound attributes.
 * A binary the driver rejects is dropped and the program is compiled and linked as usual. GL calls
 * happen on the render thread; the file is {@code lightspeed-cache/shader-programs-v1.bin}.
 */
public final class ShaderProgramSnapshot {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Read once. Setting -Dlightspeed.shaderSnapshots=false leaves every program to Vanilla. */
    private static final boolean ENABLED =
            Boolean.parseBoolean(System.getProperty("lightspeed.shaderSnapshots", "true"));
    private static final int MAGIC = 0x4C535331; // "LSS1"
    private static final int VERSION = 1;
    /** A stored binary above this size is taken as a corrupt file. */
    private static final int MAX_BINARY_BYTES = 64 << 20;
    private static final String CACHE_RELATIVE_PATH = "lightspeed-cache/shader-programs-v1.bin";

    private record Binary(int format, byte[] data) {
    }

    private static final Map<String, Binary> ENTRIES = new ConcurrentHashMap<>();
    /** Attribute bindings made on each live program, by index. */
    private static final Map<Integer, Map<Integer, String>> BOUND_ATTRIBUTES = new ConcurrentHashMap<>();
    /** Programs whose binary captureRaw stores, so linkOrRestore only links them. */
    private static final Set<Integer> RAW_CAPTURES = ConcurrentHashMap.newKeySet();
    private static final AtomicBoolean LOADED = new AtomicBoolean();
    private static final AtomicBoolean DIRTY = new AtomicBoolean();
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();
    private static final AtomicInteger HITS = new AtomicInteger();
    private static final AtomicInteger MISSES = new AtomicInteger();
    private static final AtomicInteger FAILURES = new AtomicInteger();
    private static volatile Boolean supported;

    private ShaderProgramSnapshot() {
    }

    public static boolean enabled() {
        return ENABLED;
    }

    /** Enabled, and the driver offers at least one program binary format (asked once, on the render thread). */
    public static boolean supported() {
        if (!ENABLED) return false;
        Boolean known = supported;
        if (known == null) {
            try {
                known = GL41C.glGetInteger(GL41C.GL_NUM_PROGRAM_BINARY_FORMATS) > 0;
            } catch (RuntimeException | LinkageError unavailable) {
                known = false;
            }
            supported = known;
        }
        return known;
    }

    /** Stands in for a program whose compilation is deferred until the link step. */
    public static Program createDummyProgram(Program.Type type, String name) {
        return new Program(type, -1, name);
    }

    /** The program of a restored link: its code lives in the program binary, so it has no GL shader. */
    public static Program createRestoredProgram(Program.Type type, String name) {
        return new Program(type, -1, name);
    }

    /** True when the shader's program was linked from a stored binary for these digests. */
    public static boolean restoreRaw(Shader shader, String vertexDigest, String fragmentDigest, VertexFormat format) {
        return restore(shader.getId(), rawKey(vertexDigest, fragmentDigest, format));
    }

    /** Asks the driver to keep the binary of the program linked next, for captureRaw. */
    public static void prepareCapture(Shader shader) {
        if (!supported()) return;
        GL41C.glProgramParameteri(shader.getId(), GL41C.GL_PROGRAM_BINARY_RETRIEVABLE_HINT, GL41C.GL_TRUE);
        RAW_CAPTURES.add(shader.getId());
    }

    /** Stores the binary of the shader's freshly linked program under these digests. */
    public static void captureRaw(Shader shader, String vertexDigest, String fragmentDigest, VertexFormat format) {
        if (RAW_CAPTURES.remove(shader.getId())) {
            capture(shader.getId(), rawKey(vertexDigest, fragmentDigest, format));
        }
    }

    /**
     * Restores the program from the binary stored for its attached shaders and bound attributes;
     * otherwise runs the link and stores the result.
     */
    public static void linkOrRestore(int programId, Runnable link) {
        if (!supported() || RAW_CAPTURES.contains(programId)) {
            link.run();
            return;
        }
        String key = attachedKey(programId);
        if (key == null) {
            link.run();
            return;
        }
        if (restore(programId, key)) return;
        GL41C.glProgramParameteri(programId, GL41C.GL_PROGRAM_BINARY_RETRIEVABLE_HINT, GL41C.GL_TRUE);
        link.run();
        capture(programId, key);
    }

    public static void recordBoundAttribute(int program, int index, CharSequence name) {
        if (!ENABLED) return;
        BOUND_ATTRIBUTES.computeIfAbsent(program, ignored -> new TreeMap<>()).put(index, name.toString());
    }

    public static void forgetProgram(int program) {
        BOUND_ATTRIBUTES.remove(program);
        RAW_CAPTURES.remove(program);
    }

    public static int hits() {
        return HITS.get();
    }

    public static int misses() {
        return MISSES.get();
    }

    public static int failures() {
        return FAILURES.get();
    }

    /** Writes every stored binary when something changed since the last write. */
    public static void persist() {
        if (!DIRTY.getAndSet(false)) return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                Map<String, Binary> entries = Map.copyOf(ENTRIES);
                out.writeInt(MAGIC);
                out.writeInt(VERSION);
                out.writeInt(entries.size());
                for (Map.Entry<String, Binary> entry : entries.entrySet()) {
                    out.writeUTF(entry.getKey());
                    out.writeInt(entry.getValue().format());
                    out.writeInt(entry.getValue().data().length);
                    out.write(entry.getValue().data());
                }
            }
            AtomicFileWriter.write(cacheFile(), bytes.toByteArray());
        } catch (IOException | RuntimeException exception) {
            FAILURES.incrementAndGet();
            LOGGER.warn("Lightspeed: could not save the shader program snapshot", exception);
        }
    }

    /** Run by GlobalCache when start-up is over: the binaries are saved and dropped from memory. */
    static void persistAndClear() {
        persist();
        ENTRIES.clear();
        LOADED.set(false);
    }

    private static boolean restore(int programId, String key) {
        ensureLoaded();
        Binary binary = ENTRIES.get(key);
        if (binary == null) {
            MISSES.incrementAndGet();
            return false;
        }
        ByteBuffer buffer = MemoryUtil.memAlloc(binary.data().length);
        try {
            buffer.put(binary.data()).flip();
            GL41C.glProgramBinary(programId, binary.format(), buffer);
        } finally {
            MemoryUtil.memFree(buffer);
        }
        if (GL41C.glGetProgrami(programId, GL41C.GL_LINK_STATUS) == GL41C.GL_TRUE) {
            HITS.incrementAndGet();
            return true;
        }
        // The driver rejects it (another driver or version): drop it, and link as usual.
        ENTRIES.remove(key, binary);
        DIRTY.set(true);
        FAILURES.incrementAndGet();
        return false;
    }

    private static void capture(int programId, String key) {
        if (GL41C.glGetProgrami(programId, GL41C.GL_LINK_STATUS) != GL41C.GL_TRUE) return;
        int length = GL41C.glGetProgrami(programId, GL41C.GL_PROGRAM_BINARY_LENGTH);
        if (length <= 0 || length > MAX_BINARY_BYTES) return;
        ByteBuffer buffer = MemoryUtil.memAlloc(length);
        try {
            int[] written = new int[1];
            int[] format = new int[1];
            GL41C.glGetProgramBinary(programId, written, format, buffer);
            byte[] data = new byte[written[0]];
            buffer.get(0, data);
            ensureLoaded();
            ENTRIES.put(key, new Binary(format[0], data));
            DIRTY.set(true);
        } finally {
            MemoryUtil.memFree(buffer);
        }
    }

    private static String rawKey(String vertexDigest, String fragmentDigest, VertexFormat format) {
        return "raw|" + vertexDigest + '|' + fragmentDigest + '|' + String.join(",", format.getElementAttributeNames());
    }

    /** SHA-256 over the attached shaders (type and source, in a fixed order) and the bound attributes. */
    private static String attachedKey(int programId) {
        int[] count = new int[1];
        int[] shaders = new int[8];
        GL41C.glGetAttachedShaders(programId, count, shaders);
        if (count[0] == 0) return null;
        List<String> parts = new ArrayList<>();
        for (int index = 0; index < count[0]; index++) {
            parts.add(GL41C.glGetShaderi(shaders[index], GL41C.GL_SHADER_TYPE) + ":"
                    + GL41C.glGetShaderSource(shaders[index]));
        }
        parts.sort(null);
        parts.add("attributes:" + BOUND_ATTRIBUTES.getOrDefault(programId, Map.of()));
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : parts) {
                byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
                digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
                digest.update(bytes);
            }
            return "attached|" + HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            return null;
        }
    }

    private static void ensureLoaded() {
        if (REGISTERED.compareAndSet(false, true)) {
            GlobalCache.add(ShaderProgramSnapshot::persistAndClear);
        }
        if (!LOADED.compareAndSet(false, true)) return;
        Path file = cacheFile();
        if (!Files.isRegularFile(file)) return;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file)))) {
            if (in.readInt() != MAGIC || in.readInt() != VERSION) return;
            int count = in.readInt();
            for (int index = 0; index < count; index++) {
                String key = in.readUTF();
                int format = in.readInt();
                int length = in.readInt();
                if (length < 0 || length > MAX_BINARY_BYTES) throw new IOException("Corrupt entry " + key);
                byte[] data = in.readNBytes(length);
                if (data.length != length) throw new IOException("Truncated entry " + key);
                ENTRIES.putIfAbsent(key, new Binary(format, data));
            }
        } catch (IOException exception) {
            FAILURES.incrementAndGet();
            LOGGER.warn("Lightspeed: ignoring an unreadable shader program snapshot", exception);
        }
    }

    private static Path cacheFile() {
        return LoaderEnvironment.gameDirectory().resolve(CACHE_RELATIVE_PATH);
    }
}

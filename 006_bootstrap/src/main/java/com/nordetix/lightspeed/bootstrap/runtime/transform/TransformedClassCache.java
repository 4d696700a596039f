package com.nordetix.lightspeed.bootstrap.runtime.transform;

import com.nordetix.lightspeed.bootstrap.runtime.image.StartupResourceImage;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

/**
 * Cache for class bytes after transformation. Lookups and recording are currently disabled.
 *
 * <p>The environment fingerprint changes when any of the following change: JVM version or platform,
 * the Lightspeed jar, jars in the mods folder (content hash only for jars whose names start with
 * lightspeed, size and modification time otherwise), mixin property configs.
 */
public final class TransformedClassCache {
    private static final boolean ENABLED = false;

    private static final int HEADER_BYTES = 13;
    private static final byte KIND_UNCHANGED = 0;
    private static final byte KIND_MODIFIED = 1;
    private static final byte KIND_MODIFIED_WITH_REFS = 2;

    private static final long FNV_OFFSET = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 0x100000001b3L;

    // ASCII needle identifying references to MixinExtras's generated local ref implementations.
    private static final byte[] LOCAL_REF_PREFIX =
            "com/llamalad7/mixinextras/sugar/impl/ref/generated/Local".getBytes(StandardCharsets.US_ASCII);
    private static final String LOCAL_REF_GENERATOR = "com.llamalad7.mixinextras.sugar.impl.ref.LocalRefClassGenerator";
    private static final String LOCAL_REF_DUMMY = "com.llamalad7.mixinextras.sugar.impl.ref.generated.GeneratedImplDummy";
    private static final String LOCAL_REF_CLASS_GEN_UTILS = "com.llamalad7.mixinextras.utils.ClassGenUtils";
    private static final String LOCAL_REF_IMPL_PACKAGE = "com.llamalad7.mixinextras.sugar.impl.ref.generated.Local";
    private static final String LOCAL_REF_IMPL_INTERNAL_PREFIX = "com/llamalad7/mixinextras/sugar/impl/ref/generated/Local";
    private static final String LOCAL_REF_INTERFACE_PREFIX = "com.llamalad7.mixinextras.sugar.ref.Local";
    private static final String LOCAL_REF_CACHE_PREFIX = "__localref__\u0000";

    // Index i is bit i of the local ref masks; LOCAL_REF_TYPE_DESCRIPTORS[i] is the value type
    // of the suffix at the same index.
    private static final String[] LOCAL_REF_SUFFIXES = {
            "RefImpl", "BooleanRefImpl", "ByteRefImpl", "CharRefImpl", "DoubleRefImpl",
            "FloatRefImpl", "IntRefImpl", "LongRefImpl", "ShortRefImpl",
    };
    private static final byte[][] LOCAL_REF_SUFFIX_BYTES = initSuffixBytes();
    private static final String[] LOCAL_REF_TYPE_DESCRIPTORS = {
            "Ljava/lang/Object;", "Z", "B", "C", "D", "F", "I", "J", "S",
    };

    // Per-classloader mask of local ref suffix indices already defined in that loader.
    private static final Map<ClassLoader, AtomicInteger> ENSURED_LOCAL_REFS = new ConcurrentHashMap<>();
    // Per-classloader mask of local ref suffixes already recorded in this run, so we only walk
    // the DEFINITIONS map the first time each (loader, suffix) is observed.
    private static final Map<ClassLoader, AtomicInteger> RECORDED_LOCAL_REFS = new ConcurrentHashMap<>();

    private static final LongAdder HITS = new LongAdder();
    private static final LongAdder MISSES = new LongAdder();

    private TransformedClassCache() {
    }

    public static byte[] get(byte[] inputBytes, String className, String reason) {
        return get(null, inputBytes, className, reason);
    }

    // Always a miss while the cache is disabled.
    public static byte[] get(ClassLoader transformingClassLoader, byte[] inputBytes, String className, String reason) {
        return null;
    }

    public static void record(byte[] resultBytes, byte[] inputBytes, String className, String reason) {
        record(null, resultBytes, inputBytes, className, reason);
    }

    public static void record(ClassLoader transformingClassLoader, byte[] resultBytes, byte[] inputBytes, String className, String reason) {
    }

    /**
     * Fingerprint the environment that affects transformed-class bytes: JVM/platform,
     * the Lightspeed jar that launched this JVM, the hosting instance's mods folder, and
     * hosting instance's mixin property configs. Returns {@code null} when the environment can't be
     * fingerprinted.
     */
    public static String environmentFingerprint() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            updateString(digest, "lightspeed-transformed-class-cache-v3");
            updateString(digest, System.getProperty("java.version", ""));
            updateString(digest, System.getProperty("os.name", ""));
            updateString(digest, System.getProperty("os.arch", ""));

            String owner = System.getProperty("lightspeed.agent.owner");
            Path modsDir = null;
            if (owner != null && !owner.isBlank()) {
                Path ownerPath = Path.of(owner).toAbsolutePath().normalize();
                if (Files.isRegularFile(ownerPath)) {
                    updateString(digest, ownerPath.getFileName().toString());
                    digestFileSha256(digest, ownerPath);
                    Path parent = ownerPath.getParent();
                    if (parent != null && "mods".equalsIgnoreCase(String.valueOf(parent.getFileName()))) {
                        modsDir = parent;
                    }
                }
            }

            Path instanceDir = modsDir != null ? modsDir.getParent()
                    : Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
            if (modsDir == null) {
                modsDir = instanceDir.resolve("mods");
            }

            hashDirectoryEntries(digest,modsDir, ".jar", true);
            hashMixinPropertyConfigs(digest, instanceDir.resolve("config"));
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException | RuntimeException exception) {
            System.err.println("[Lightspeed Agent] transformed class image unavailable: " + exception);
            return null;
        }
    }

    public static long hits() {
        return HITS.sum();
    }

    public static long misses() {
        return MISSES.sum();
    }

    private static boolean isCacheableReason(String reason) {
        return "classloading".equals(reason) || "computing_frames".equals(reason);
    }

    // Keyed by internal class name and reason.
    private static String cacheKey(String className, String reason) {
        String internalName = className.indexOf('.') >= 0 ? className.replace('.', '/') : className;
        return internalName + '\u0000' + reason;
    }

    private static void hashMixinPropertyConfigs(MessageDigest digest, Path configDir) throws IOException {
        updateString(digest, "mixin-props");
        if (!Files.isDirectory(configDir)) return;
        List<Path> entries = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(configDir)) {
            for (Path entry : stream) {
                if (!Files.isRegularFile(entry)) continue;
                String lower = entry.getFileName().toString().toLowerCase(Locale.ROOT);
                if (lower.endsWith("mixins.properties") || lower.endsWith("-mixins.properties")) {
                    entries.add(entry);
                }
            }
        }
        entries.sort(Comparator.comparing(p -> p.getFileName().toString()));
        for (Path entry : entries) {
            updateString(digest, entry.getFileName().toString());
            digestFileSha256(digest, entry);
        }
    }

    // Fingerprints the regular files with the required suffix in sorted name order.
    private static void hashDirectoryEntries(MessageDigest digest, Path dir, String requiredSuffix, boolean isMods ) throws IOException {
        updateString(digest, isMods?"mods":"config");
        if (!Files.isDirectory(dir)) return;
        List<Path> entries = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                if (!Files.isRegularFile(entry)) continue;
                String name = entry.getFileName().toString().toLowerCase(Locale.ROOT);
                if (!requiredSuffix.isEmpty() && !name.endsWith(requiredSuffix)) continue;
                entries.add(entry);
            }
        }
        entries.sort(Comparator.comparing(p -> p.getFileName().toString()));
        for (Path entry : entries) {
            String name = entry.getFileName().toString();
            updateString(digest, name);

            if (isMods && name.toLowerCase(Locale.ROOT).startsWith("lightspeed")) {
                digestFileSha256(digest, entry);
            } else if (!isMods && name.toLowerCase(Locale.ROOT).startsWith("lightspeed")) {
                digestFileSha256(digest, entry);
            }
            else{
                // Other files are tracked by size and modification time.
                updateLong(digest, Files.size(entry));
                updateLong(digest, Files.getLastModifiedTime(entry).toMillis());
            }
        }
    }

    private static void digestFileSha256(MessageDigest digest, Path path) throws IOException {
        try {
            MessageDigest fileDigest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = Files.readAllBytes(path);
            digest.update(fileDigest.digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        }
    }

    private static void updateString(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    private static void updateLong(MessageDigest digest, long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            digest.update((byte) (value >>> shift));
        }
    }


    @SuppressWarnings("unused")
    private static long hash64(byte[] data) {
        long hash = FNV_OFFSET;
        for (byte b : data) {
            hash ^= (b & 0xffL);
            hash *= FNV_PRIME;
        }
        return hash;
    }

    private static void writeLong(byte[] dst, int offset, long value) {
        for (int i = 0; i < 8; i++) dst[offset + i] = (byte) (value >>> (56 - i * 8));
    }

    private static void writeInt(byte[] dst, int offset, int value) {
        dst[offset] = (byte) (value >>> 24);
        dst[offset + 1] = (byte) (value >>> 16);
        dst[offset + 2] = (byte) (value >>> 8);
        dst[offset + 3] = (byte) value;
    }

    @SuppressWarnings("unused")
    private static long readLong(byte[] src, int offset) {
        long value = 0L;
        for (int i = 0; i < 8; i++) value = (value << 8) | (src[offset + i] & 0xffL);
        return value;
    }

    @SuppressWarnings("unused")
    private static int readInt(byte[] src, int offset) {
        return ((src[offset] & 0xff) << 24)
                | ((src[offset + 1] & 0xff) << 16)
                | ((src[offset + 2] & 0xff) << 8)
                | (src[offset + 3] & 0xff);
    }

    private static byte[][] initSuffixBytes() {
        byte[][] result = new byte[LOCAL_REF_SUFFIXES.length][];
        for (int i = 0; i < LOCAL_REF_SUFFIXES.length; i++) {
            result[i] = LOCAL_REF_SUFFIXES[i].getBytes(StandardCharsets.US_ASCII);
        }
        return result;
    }

  // Returns a bitmask of local ref suffixes referenced. Returns 0 when none.
    private static int scanLocalRefMask(byte[] resultBytes) {
        int prefixLen = LOCAL_REF_PREFIX.length;
        if (resultBytes.length < prefixLen + 7) return 0;
        int mask = 0;
        int limit = resultBytes.length - prefixLen - 7;
        for (int i = 0; i <= limit; i++) {
            if (resultBytes[i] != LOCAL_REF_PREFIX[0]) continue;
            if (!matchesAt(resultBytes, i, LOCAL_REF_PREFIX)) continue;
            int suffixPos = i + prefixLen;
            for (int bitIndex = 0; bitIndex < LOCAL_REF_SUFFIX_BYTES.length; bitIndex++) {
                byte[] suffix = LOCAL_REF_SUFFIX_BYTES[bitIndex];
                if (matchesAt(resultBytes, suffixPos, suffix)) {
                    mask |= (1 << bitIndex);
                    break;
                }
            }
        }
        return mask;
    }

    private static boolean matchesAt(byte[] haystack, int offset, byte[] needle) {
        if (offset + needle.length > haystack.length) return false;
        for (int i = 0; i < needle.length; i++) {
            if (haystack[offset + i] != needle[i]) return false;
        }
        return true;
    }

    /**
     * Record MixinExtras's generated local-ref bytecode in the startup resource image. Suffixes
     * whose bytes MixinExtras doesn't hold are skipped.
     */
    @SuppressWarnings("unused")
    private static void captureLocalRefDefinitions(ClassLoader loader, int mask) {
        if (mask == 0) return;
        ClassLoader targetLoader = loader != null ? loader : Thread.currentThread().getContextClassLoader();
        if (targetLoader == null) return;
        AtomicInteger recorded = RECORDED_LOCAL_REFS.computeIfAbsent(targetLoader, unused -> new AtomicInteger());
        if ((recorded.get() & mask) == mask) return;
        synchronized (recorded) {
            int current = recorded.get();
            int pending = mask & ~current;
            if (pending == 0) return;
            try {
                Class<?> classGenUtils = Class.forName(LOCAL_REF_CLASS_GEN_UTILS, false, targetLoader);
                Field defsField = classGenUtils.getDeclaredField("DEFINITIONS");
                defsField.setAccessible(true);
                @SuppressWarnings("unchecked")
                Map<String, byte[]> defs = (Map<String, byte[]>) defsField.get(null);
                if (defs == null) return;
                for (int i = 0; i < LOCAL_REF_SUFFIXES.length; i++) {
                    int bit = 1 << i;
                    if ((pending & bit) == 0) continue;
                    String suffix = LOCAL_REF_SUFFIXES[i];
                    byte[] classBytes = defs.get(LOCAL_REF_IMPL_PACKAGE + suffix);
                    if (classBytes == null || classBytes.length == 0) continue;
                    StartupResourceImage.recordTransformedClass(LOCAL_REF_CACHE_PREFIX + suffix, classBytes);
                    current |= bit;
                    recorded.set(current);
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Capture is best-effort.
            }
        }
    }

    // Makes sure the local ref implementations in mask exist in the loader, defining them from
    // recorded bytes or by running MixinExtras's generator.
    private static void ensureLocalRefs(ClassLoader loader, int mask) {
        if (mask == 0) return;
        ClassLoader targetLoader = loader != null ? loader : Thread.currentThread().getContextClassLoader();
        if (targetLoader == null) {
            return;
        }
        AtomicInteger known = ENSURED_LOCAL_REFS.computeIfAbsent(targetLoader, unused -> new AtomicInteger());
        if ((known.get() & mask) == mask) {
            return;
        }

        synchronized (known) {
            int current = known.get();
            int pending = mask & ~current;
            if (pending == 0) {
                return;
            }
            MethodHandles.Lookup dummyLookup = null;
            Map<Class<?>, String> interfaceToImpl = null;
            Map<String, byte[]> defs = null;
            Method getForType = null;
            Method typeFactory = null;
            for (int i = 0; i < LOCAL_REF_SUFFIXES.length; i++) {
                int bit = 1 << i;
                if ((pending & bit) == 0) {
                    continue;
                }
                String suffix = LOCAL_REF_SUFFIXES[i];
                String implClassName = LOCAL_REF_IMPL_PACKAGE + suffix;
                try {
                    Class.forName(implClassName, false, targetLoader);
                    current |= bit;
                    known.set(current);
                } catch (ClassNotFoundException ignored) {
                    byte[] cachedBytes = StartupResourceImage.transformedClass(LOCAL_REF_CACHE_PREFIX + suffix);
                    if (cachedBytes != null && cachedBytes.length > 0) {
                        try {
                            if (dummyLookup == null) {
                                Class<?> dummyClass = Class.forName(LOCAL_REF_DUMMY, true, targetLoader);
                                dummyLookup = (MethodHandles.Lookup) dummyClass.getMethod("getLookup").invoke(null);
                                Class<?> genClass = Class.forName(LOCAL_REF_GENERATOR, true, targetLoader);
                                Field ifaceMapField = genClass.getDeclaredField("interfaceToImpl");
                                ifaceMapField.setAccessible(true);
                                @SuppressWarnings("unchecked")
                                Map<Class<?>, String> typedIface = (Map<Class<?>, String>) ifaceMapField.get(null);
                                interfaceToImpl = typedIface;
                                Class<?> classGenUtils = Class.forName(LOCAL_REF_CLASS_GEN_UTILS, true, targetLoader);
                                Field defsField = classGenUtils.getDeclaredField("DEFINITIONS");
                                defsField.setAccessible(true);
                                @SuppressWarnings("unchecked")
                                Map<String, byte[]> typedDefs = (Map<String, byte[]>) defsField.get(null);
                                defs = typedDefs;
                            }
                            dummyLookup.defineClass(cachedBytes);
                            if (defs != null) {
                                defs.put(implClassName, cachedBytes);
                            }
                            if (interfaceToImpl != null) {
                                String ifaceName = LOCAL_REF_INTERFACE_PREFIX + suffix.substring(0, suffix.length() - 4);
                                Class<?> ifaceClass = Class.forName(ifaceName, false, targetLoader);
                                interfaceToImpl.put(ifaceClass, LOCAL_REF_IMPL_INTERNAL_PREFIX + suffix);
                            }
                            current |= bit;
                            known.set(current);
                            continue;
                        } catch (ReflectiveOperationException exception) {
                            throw new IllegalStateException("Failed to define cached MixinExtras ref class " + implClassName, exception);
                        }
                    }
                    try {
                        if (getForType == null) {
                            Class<?> generatorClass = Class.forName(LOCAL_REF_GENERATOR, true, targetLoader);
                            for (Method candidate : generatorClass.getMethods()) {
                                if (candidate.getName().equals("getForType") && candidate.getParameterCount() == 1) {
                                    getForType = candidate;
                                    break;
                                }
                            }
                            if (getForType == null) {
                                throw new IllegalStateException("Missing getForType on " + LOCAL_REF_GENERATOR);
                            }
                            Class<?> asmTypeClass = getForType.getParameterTypes()[0];
                            typeFactory = asmTypeClass.getMethod("getType", String.class);
                        }
                        Object asmType = typeFactory.invoke(null, LOCAL_REF_TYPE_DESCRIPTORS[i]);
                        getForType.invoke(null, asmType);
                        current |= bit;
                        known.set(current);
                    } catch (ReflectiveOperationException exception) {
                        throw new IllegalStateException("Failed to synthesize MixinExtras ref class " + implClassName, exception);
                    }
                }
            }
        }
    }
}

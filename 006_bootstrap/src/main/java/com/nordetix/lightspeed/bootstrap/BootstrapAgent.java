package com.nordetix.lightspeed.bootstrap;

import com.nordetix.lightspeed.bootstrap.compat.lightload.RuntimeAgentInstallPatch;
import com.nordetix.lightspeed.bootstrap.runtime.RuntimeModuleAccess;
import com.nordetix.lightspeed.bootstrap.runtime.filesystem.ReadOnlyArchiveOpen;
import com.nordetix.lightspeed.bootstrap.runtime.index.JarIndexSnapshot;
import com.nordetix.lightspeed.bootstrap.runtime.index.ResourceMembershipIndex;
import com.nordetix.lightspeed.bootstrap.transform.patch.BusLockHelperPatch;
import com.nordetix.lightspeed.bootstrap.transform.patch.EarlyDisplayVsyncPatch;
import com.nordetix.lightspeed.bootstrap.transform.patch.ModSchedulePatch;
import com.nordetix.lightspeed.bootstrap.transform.patch.NeoForgeScanPatch;
import com.nordetix.lightspeed.bootstrap.transform.patch.ReadOnlyArchiveOpenPatch;
import com.nordetix.lightspeed.bootstrap.transform.patch.TypeHashPatch;
import com.nordetix.lightspeed.bootstrap.transform.patch.UnionFileSystemRootPatch;
import com.nordetix.lightspeed.bootstrap.transform.patch.UnionFsLockPatch;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

/**
 * The agent's entry (-javaagent, Launcher-Agent-Class or a live attach): marks the agent active,
 * hands the Instrumentation on and registers one transformer that sends each launcher class the
 * patches target to its patches. A class whose shape does not match a patch keeps its bytes.
 */
public final class BootstrapAgent {
    public static final String ACTIVE_PROPERTY = "lightspeed.bootstrapAgent.active";
    private static final String ZIP_FILE_SYSTEM = "jdk/nio/zipfs/ZipFileSystem";
    private static final String AGENT_INSTALL_MARKER = "lightload.runtimeAgent.status";
    private static final Map<String, List<Patch>> PATCHES = Map.of(
            "cpw/mods/niofs/union/UnionFileSystem", List.of(
                    new Patch("union-root-registration", UnionFileSystemRootPatch::apply),
                    new Patch("read-only-archive-open", ReadOnlyArchiveOpenPatch::union)),
            "cpw/mods/niofs/union/UnionFileSystemProvider", List.of(new Patch("union-fs-outside-lock", UnionFsLockPatch::apply)),
            ZIP_FILE_SYSTEM, List.of(new Patch("zip-read-only-check", BootstrapAgent::zipFileSystem)),
            "net/neoforged/fml/loading/modscan/Scanner", List.of(new Patch("scan-replay", NeoForgeScanPatch::apply)),
            "org/objectweb/asm/Type", List.of(new Patch("type-hash-cache", TypeHashPatch::apply)),
            "net/neoforged/bus/LockHelper", List.of(new Patch("bus-lock-free-reads", BusLockHelperPatch::apply)),
            "net/neoforged/fml/ModWorkManager", List.of(new Patch("mod-loading-fifo", ModSchedulePatch::workManagerFifo)),
            "net/neoforged/fml/earlydisplay/DisplayWindow", List.of(new Patch("early-display-vsync-off", EarlyDisplayVsyncPatch::apply)));
    private static final Patch AGENT_INSTALL = new Patch("runtime-agent-in-process", RuntimeAgentInstallPatch::apply);
    private static final Map<String, String> OUTCOMES = new ConcurrentHashMap<>();
    private static boolean started;

    private BootstrapAgent() {
    }

    public static void premain(String arguments, Instrumentation instrumentation) {
        start(instrumentation);
    }

    public static void agentmain(String arguments, Instrumentation instrumentation) {
        start(instrumentation);
    }

    /** Per patched class, "patch: applied" or "patch: left as it was (reason)", one line each. */
    public static Map<String, String> outcomes() {
        return Map.copyOf(OUTCOMES);
    }

    private static synchronized void start(Instrumentation instrumentation) {
        if (started) return;
        started = true;
        System.setProperty(ACTIVE_PROPERTY, "true");
        RuntimeModuleAccess.install(instrumentation);
        ReadOnlyArchiveOpen.installed();
        // Publishes the root source counts for the mod before any root is registered.
        ResourceMembershipIndex.sourceCount(null);
        boolean retransform = instrumentation.isRetransformClassesSupported();
        instrumentation.addTransformer(new Transformer(), retransform);
        Runtime.getRuntime().addShutdownHook(new Thread(JarIndexSnapshot::flushPending, "Lightspeed-JarIndexFlush"));
        if (!retransform) return;
        // Launched late (agentmain, Launcher-Agent-Class): targets already loaded are retransformed,
        // which works for the patches that add no field or method.
        List<Class<?>> loaded = new ArrayList<>();
        for (Class<?> type : instrumentation.getAllLoadedClasses()) {
            if (PATCHES.containsKey(type.getName().replace('.', '/')) && instrumentation.isModifiableClass(type)) loaded.add(type);
        }
        for (Class<?> type : loaded) {
            try {
                instrumentation.retransformClasses(type);
            } catch (Throwable failure) {
                OUTCOMES.merge(type.getName(), "retransform refused (" + failure + ")", (a, b) -> a + "\n" + b);
            }
        }
    }

    /** The patches for one class in turn; a patch that throws on a mismatched shape is skipped. */
    static byte[] patch(String className, byte[] bytes) {
        if (className == null) return null;
        List<Patch> patches = PATCHES.get(className);
        if (patches == null) {
            if (!className.contains("lightload") || !contains(bytes, AGENT_INSTALL_MARKER)) return null;
            patches = List.of(AGENT_INSTALL);
        }
        byte[] current = bytes;
        for (Patch patch : patches) {
            String outcome;
            try {
                byte[] result = patch.transform.apply(current);
                outcome = result == current ? "left as it was (no match)" : "applied";
                current = result;
            } catch (RuntimeException | LinkageError mismatch) {
                outcome = "left as it was (" + mismatch.getMessage() + ")";
            }
            OUTCOMES.merge(className.replace('/', '.'), patch.name + ": " + outcome, (a, b) -> a + "\n" + b);
        }
        return current == bytes ? null : current;
    }

    // Only the JDK's own lambda shape (Boolean.valueOf(Files.isWritable(path))) is rewritten.
    private static byte[] zipFileSystem(byte[] bytes) {
        String expected = ZIP_FILE_SYSTEM + ".lambda$new$1(Ljava/nio/file/Path;)Ljava/lang/Boolean;:4106"
                + "\n25:0\n184:java/nio/file/Files.isWritable(Ljava/nio/file/Path;)Z:false"
                + "\n184:java/lang/Boolean.valueOf(Z)Ljava/lang/Boolean;:false\n176";
        byte[] fingerprint = ReadOnlyArchiveOpenPatch.writableMethodFingerprint(bytes);
        if (!new String(fingerprint, StandardCharsets.UTF_8).equals(expected)) return bytes;
        return ReadOnlyArchiveOpenPatch.zipFileSystem(bytes);
    }

    private static boolean contains(byte[] bytes, String text) {
        byte[] needle = text.getBytes(StandardCharsets.UTF_8);
        outer:
        for (int i = 0; i <= bytes.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (bytes[i + j] != needle[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    private record Patch(String name, UnaryOperator<byte[]> transform) {
    }

    private static final class Transformer implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain,
                byte[] bytes) {
            try {
                return patch(className, bytes);
            } catch (Throwable failure) {
                System.err.println("[Lightspeed Agent] Patch of " + className + " failed: " + failure);
                return null;
            }
        }
    }
}

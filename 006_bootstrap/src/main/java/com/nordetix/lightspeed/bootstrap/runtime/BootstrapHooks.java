package com.nordetix.lightspeed.bootstrap.runtime;

import com.nordetix.lightspeed.bootstrap.runtime.event.ListenerMembership;
import com.nordetix.lightspeed.bootstrap.runtime.filesystem.ReadOnlyArchiveOpen;
import com.nordetix.lightspeed.bootstrap.runtime.index.ResourceMembershipIndex;
import com.nordetix.lightspeed.bootstrap.runtime.scan.ScanMetadataImage;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.jar.JarFile;

/**
 * The public static methods the patched launcher classes call (their names and descriptors are
 * written into bytecode by the patches); each hands on to the runtime class that serves it.
 */
public final class BootstrapHooks {

    private BootstrapHooks() {
    }

    // UnionFileSystemRootPatch, through UnionRootBinding.
    public static void registerResourceRoot(Path root, Path primary, BiPredicate<String, String> filter, Path[] sources) {
        ResourceMembershipIndex.register(root, primary, filter, sources);
    }

    // ReadOnlyArchiveOpenPatch.union: replaces FileSystems.newFileSystem(Path) in UnionFileSystem.openFileSystem.
    public static FileSystem openReadOnlyArchive(Path path) throws IOException {
        return ReadOnlyArchiveOpen.open(path);
    }

    // ReadOnlyArchiveOpenPatch.zipFileSystem: replaces Files.isWritable in the JDK zip file system's constructor.
    public static boolean archiveWritable(Path path) {
        return ReadOnlyArchiveOpen.writable(path);
    }

    // NeoForgeScanPatch.
    public static boolean replayScanMetadata(Object modFile, Object scanData) {
        return ScanMetadataImage.replay(modFile, scanData);
    }

    public static void recordScanMetadata(Object modFile, Object scanData) {
        ScanMetadataImage.record(modFile, scanData);
    }

    // RuntimeAgentInstallPatch: the agent's own Instrumentation loads the helper's agent in this JVM.
    public static boolean hasNativeAgentLoader() {
        return RuntimeModuleAccess.instrumentation() != null;
    }

    /**
     * Loads the jar's Agent-Class into this JVM as Agent_OnAttach would and runs its agentmain with
     * the options; 0 on success, -1 (JNI_ERR, as the JVM's own attach reports) on any failure.
     */
    public static int loadNativeAgent(Path agentJar, String options) {
        Instrumentation instrumentation = RuntimeModuleAccess.instrumentation();
        if (instrumentation == null) return -1;
        try {
            String agentClass;
            try (JarFile jar = new JarFile(agentJar.toFile())) {
                agentClass = jar.getManifest() == null ? null
                        : jar.getManifest().getMainAttributes().getValue("Agent-Class");
                if (agentClass == null) {
                    System.err.println("[Lightspeed Agent] " + agentJar + " names no Agent-Class");
                    return -1;
                }
            }
            instrumentation.appendToSystemClassLoaderSearch(new JarFile(agentJar.toFile()));
            Class<?> type = Class.forName(agentClass.trim(), true, ClassLoader.getSystemClassLoader());
            try {
                Method entry = type.getMethod("agentmain", String.class, Instrumentation.class);
                entry.invoke(null, options, instrumentation);
            } catch (NoSuchMethodException withoutInstrumentation) {
                type.getMethod("agentmain", String.class).invoke(null, options);
            }
            return 0;
        } catch (IOException | ReflectiveOperationException | RuntimeException | LinkageError exception) {
            System.err.println("[Lightspeed Agent] Cannot load agent " + agentJar + ": " + exception);
            return -1;
        }
    }

    // ListenerPresencePatch (Forge event bus; the agent registers it for no class here).
    public static void recordListener(Object owner, Object listener) {
        ListenerMembership.record(owner, listener);
    }

    public static boolean shouldUnregisterListener(Object owner, Object listener, int availablePermits) {
        return ListenerMembership.shouldUnregister(owner, listener, availablePermits);
    }

    public static void reconcileListenerUnregister(Object owner, List<?> priorities, Object listener) {
        ListenerMembership.reconcileAfterUnregister(owner, (List) priorities, listener);
    }

    public static void clearListenerMembership(Object owner) {
        ListenerMembership.dispose(owner);
    }

    public static boolean unregisterKnownListeners(int bus, Object listener) {
        return ListenerMembership.unregisterKnown(bus, listener);
    }
}

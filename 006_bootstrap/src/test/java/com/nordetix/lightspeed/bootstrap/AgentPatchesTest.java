/*
 * Drives the agent's patches end to end: target classes are loaded through PatchingLoader or
 * passed to BootstrapAgent.patch, and each test checks the patched behaviour from outside. Covered
 * are union file system registration with the ResourceMembershipIndex lookups, recording and
 * replaying annotation scans through ScanMetadataImage, the cached ASM Type hash and LockHelper's
 * map, the FIFO mod loading pool and early window vsync, the zip file system writable check,
 * loading a third-party agent, and listener bookkeeping in BootstrapHooks. The jar helper builds
 * input archives in the temp directory, and call reaches members by reflection.
 */
package com.nordetix.lightspeed.bootstrap;

import com.nordetix.lightspeed.bootstrap.internal.asm.ClassReader;
import com.nordetix.lightspeed.bootstrap.internal.asm.Opcodes;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.AbstractInsnNode;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.ClassNode;
import com.nordetix.lightspeed.bootstrap.runtime.BootstrapHooks;
import com.nordetix.lightspeed.bootstrap.runtime.RuntimeModuleAccess;
import com.nordetix.lightspeed.bootstrap.runtime.index.ResourceMembershipIndex;
import com.nordetix.lightspeed.bootstrap.runtime.scan.ScanMetadataImage;
import com.nordetix.lightspeed.bootstrap.transform.patch.AsmPatchSupport;
import com.nordetix.lightspeed.bootstrap.transform.patch.EarlyDisplayVsyncPatch;
import com.nordetix.lightspeed.bootstrap.transform.patch.ReadOnlyArchiveOpenPatch;
import cpw.mods.niofs.union.UnionPathFilter;
import net.neoforged.fml.loading.moddiscovery.ModFile;
import net.neoforged.fml.loading.modscan.ModAnnotation;
import net.neoforged.neoforgespi.language.ModFileScanData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.*;

class AgentPatchesTest {
    /**
     * JUnit gives each test a fresh temp directory, so jars, the union folder and the startup
     * image do not leak between tests.
     */
    @TempDir
    Path dir;

    /**
     * Writes the entries in the map's iteration order. A null manifest selects the constructor
     * without one, so an empty map and no manifest give a jar with no entries at all. Returns the
     * file so calls can be inlined.
     */
    static Path jar(Path file, Manifest manifest, Map<String, byte[]> entries) throws IOException {
        try (JarOutputStream out = manifest == null ? new JarOutputStream(Files.newOutputStream(file))
                : new JarOutputStream(Files.newOutputStream(file), manifest)) {
            for (var entry : entries.entrySet()) {
                out.putNextEntry(new JarEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
        return file;
    }

    /**
     * Picks the first declared method whose name and parameter count match, ignoring parameter
     * types, so inherited methods are never found. A Class target means a static call with a null
     * receiver.
     */
    static Object call(Object target, String name, Object... arguments) throws ReflectiveOperationException {
        Class<?> type = target instanceof Class<?> c ? c : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(target instanceof Class<?> ? null : target, arguments);
                } catch (InvocationTargetException exception) {
                    // Unwrapping a RuntimeException cause lets assertThrows see the patched code's
                    // own exception, as the agent installer test expects for
                    // IllegalStateException.
                    if (exception.getCause() instanceof RuntimeException runtime) throw runtime;
                    throw exception;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    void unionRootIsRegisteredAndCountedAndItsProviderBuildsOutsideTheLock() throws Exception {
        // The root is built over a folder and a jar in that order, with a filter that hides every
        // entry ending in hidden.txt.
        Path folder = Files.createDirectories(dir.resolve("folder/data/x"));
        Files.writeString(folder.resolve("b.json"), "{}");
        Path archive = jar(dir.resolve("mod.jar"), null, Map.of("assets/x/a.txt", new byte[]{1}, "assets/x/hidden.txt", new byte[]{2}));
        ClassLoader loader = new PatchingLoader("cpw.mods.niofs.union.UnionFileSystem", "cpw.mods.niofs.union.UnionFileSystemProvider",
                "cpw.mods.niofs.union.UnionPath");
        Object provider = loader.loadClass("cpw.mods.niofs.union.UnionFileSystemProvider").getConstructor().newInstance();
        UnionPathFilter filter = (entry, base) -> !entry.endsWith("hidden.txt");
        Object fs = call(provider, "newFileSystem", "mod", filter, new Path[]{dir.resolve("folder"), archive});
        Path root = (Path) call(fs, "getPath", "/", new String[0]);

        // getPath registered the root; the mod reads the count through the published property.
        ToIntFunction<Object> counts = (ToIntFunction<Object>) System.getProperties().get(ResourceMembershipIndex.SOURCE_COUNT_PROPERTY);
        // Two sources give a count of 2. A path on the default file system belongs to no
        // registered root and gives -1.
        assertEquals(2, counts.applyAsInt(root));
        assertEquals(-1, counts.applyAsInt(dir));
        // The primary source is the jar, even though the folder is listed first.
        assertEquals(archive, ResourceMembershipIndex.primary(root));
        assertEquals(1, ResourceMembershipIndex.contains(root, "assets/x/a.txt"));
        // The leading slash is stripped before lookup, so this resolves to data/x/b.json inside
        // the folder source.
        assertEquals(1, ResourceMembershipIndex.contains(root, "/data/x/b.json"));
        // The jar holds no entry named assets/x, only files below it, yet the directory name still
        // counts as present.
        assertEquals(1, ResourceMembershipIndex.contains(root, "assets/x"));
        assertEquals(0, ResourceMembershipIndex.contains(root, "assets/x/hidden.txt"), "the root's filter hides it");
        assertEquals(0, ResourceMembershipIndex.contains(root, "assets/y.txt"));
        // The archive was opened through the hook and is served.
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(root.resolve("assets/x/a.txt")));

        // The provider builds the file system before it takes the fileSystems lock.
        ClassNode node = new ClassNode();
        new ClassReader(BootstrapAgent.patch("cpw/mods/niofs/union/UnionFileSystemProvider",
                PatchingLoader.bytes("cpw.mods.niofs.union.UnionFileSystemProvider"))).accept(node, 0);
        List<Integer> order = new ArrayList<>();
        for (AbstractInsnNode insn : AsmPatchSupport.method(node, "newFileSystemInternal",
                "(Ljava/lang/String;Lcpw/mods/niofs/union/UnionPathFilter;[Ljava/nio/file/Path;)Lcpw/mods/niofs/union/UnionFileSystem;").instructions) {
            // Only NEW and MONITORENTER are collected, so the list shows whether the file system
            // object is allocated before the lock is entered.
            if (insn.getOpcode() == Opcodes.NEW || insn.getOpcode() == Opcodes.MONITORENTER) order.add(insn.getOpcode());
        }
        assertEquals(List.of(Opcodes.NEW, Opcodes.MONITORENTER), order);
        // Building outside the lock must still publish the file system under its key "mod" in the
        // provider's map.
        Field fileSystems = provider.getClass().getDeclaredField("fileSystems");
        fileSystems.setAccessible(true);
        assertSame(fs, ((Map<?, ?>) fileSystems.get(provider)).get("mod"));
    }

    /**
     * Runtime retention, an enum value and a string array give the scanner annotation data of two
     * shapes: an enum constant and an array.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Marker {
        ElementType value();
        String[] names() default {};
    }

    @Marker(value = ElementType.FIELD, names = {"a", "b"})
    static class Annotated implements Runnable {
        public void run() {
        }
    }

    @Test
    void scanResultsAreRecordedOnTheFirstScanAndReplayedOnTheNext() throws Exception {
        // Points the startup image at the temp directory so records written here are read back
        // only within this test. It is cleared in finally so other tests see no image directory.
        System.setProperty("lightspeed.startupImage.dir", dir.resolve("image").toString());
        try {
            String name = Annotated.class.getName().replace('.', '/') + ".class";
            Path file = jar(dir.resolve("scanned.jar"), null, Map.of(name, PatchingLoader.bytes(Annotated.class.getName())));
            AtomicInteger walks = new AtomicInteger();
            // The anonymous subclass counts every walk of the jar, which is how the test tells a
            // real scan from a replay.
            ModFile modFile = new ModFile(file) {
                @Override
                public void scanFile(Consumer<Path> pathConsumer) {
                    walks.incrementAndGet();
                    super.scanFile(pathConsumer);
                }
            };
            Class<?> scanner = new PatchingLoader("net.neoforged.fml.loading.modscan.Scanner").loadClass("net.neoforged.fml.loading.modscan.Scanner");
            ModFileScanData first = (ModFileScanData) call(scanner.getConstructor(ModFile.class).newInstance(modFile), "scan");
            ModFileScanData second = (ModFileScanData) call(scanner.getConstructor(ModFile.class).newInstance(modFile), "scan");

            assertEquals(1, walks.get(), "the second scan was replayed, not walked");
            // The counter is static for the whole JVM, so exactly 1 holds only if no other test in
            // this run replays a scan.
            assertEquals(1, ScanMetadataImage.replayed());
            assertEquals(first.getClasses(), second.getClasses());
            assertEquals(first.getAnnotations(), second.getAnnotations());
            Map<String, Object> values = second.getAnnotations().iterator().next().annotationData();
            // The enum value comes back as an EnumHolder of descriptor and constant name, through
            // tag 10 of the image format.
            assertEquals(new ModAnnotation.EnumHolder("Ljava/lang/annotation/ElementType;", "FIELD"), values.get("value"));
            assertEquals(List.of("a", "b"), values.get("names"));

            // A changed mod file is scanned again.
            Files.setLastModifiedTime(file, FileTime.fromMillis(Files.getLastModifiedTime(file).toMillis() - 5000));
            call(scanner.getConstructor(ModFile.class).newInstance(modFile), "scan");
            assertEquals(2, walks.get());
        } finally {
            System.clearProperty("lightspeed.startupImage.dir");
        }
    }

    @Test
    void typeHashIsCachedAndLockHelperReadsWithoutTheLock() throws Exception {
        Class<?> type = new PatchingLoader("org.objectweb.asm.Type").loadClass("org.objectweb.asm.Type");
        Object string = type.getMethod("getType", String.class).invoke(null, "[Ljava/lang/String;");
        // The expected value comes from the unpatched ASM Type on the test's class path, so the
        // patched class must hash the same way.
        int expected = org.objectweb.asm.Type.getType("[Ljava/lang/String;").hashCode();
        assertEquals(expected, string.hashCode());
        // The added field holds the hash after the first hashCode call, and the second call must
        // return the same value.
        Field cached = type.getDeclaredField("lightspeed$cachedHash");
        cached.setAccessible(true);
        assertEquals(expected, cached.getInt(string));
        assertEquals(expected, string.hashCode());

        Class<?> helperType = new PatchingLoader("net.neoforged.bus.LockHelper").loadClass("net.neoforged.bus.LockHelper");
        // withIdentityHashMap is static, so it is called on the Class.
        Object helper = call(helperType, "withIdentityHashMap");
        Object view = call(helper, "getReadMap");
        assertEquals("v", call(helper, "computeIfAbsent", "k", (java.util.function.Function<Object, Object>) k -> "v"));
        assertEquals("v", call(helper, "get", "k"));
        assertEquals(true, call(helper, "containsKey", "k"));
        // getReadMap must return the same view object each time, and that view must reflect both
        // writes and the later clearAll.
        assertSame(view, call(helper, "getReadMap"), "one view, never rebuilt");
        assertEquals(Map.of("k", "v"), view);
        Field backing = helperType.getDeclaredField("backingMap");
        backing.setAccessible(true);
        // The patched helper keeps its entries in a ConcurrentHashMap.
        assertInstanceOf(ConcurrentHashMap.class, backing.get(helper));
        call(helper, "clearAll");
        assertSame(view, call(helper, "getReadMap"));
        assertTrue(((Map<?, ?>) view).isEmpty());
    }

    @Test
    void modLoadingPoolIsFifoAndEarlyWindowVsyncIsOff() throws Exception {
        Class<?> manager = new PatchingLoader("net.neoforged.fml.ModWorkManager").loadClass("net.neoforged.fml.ModWorkManager");
        // Async mode makes the ForkJoinPool run forked tasks that are never joined in FIFO order
        // instead of LIFO.
        assertTrue(((ForkJoinPool) call(manager, "parallelExecutor")).getAsyncMode());

        Class<?> window = new PatchingLoader("net.neoforged.fml.earlydisplay.DisplayWindow").loadClass("net.neoforged.fml.earlydisplay.DisplayWindow");
        // initWindow of the patched class must leave the swap interval at 0.
        call(window.getConstructor().newInstance(), "initWindow");
        assertEquals(0, GLFW.swapInterval());
        // A class without a literal glfwSwapInterval(1) keeps its very bytes.
        byte[] other = PatchingLoader.bytes(Annotated.class.getName());
        assertSame(other, EarlyDisplayVsyncPatch.apply(other));
        // A target whose shape does not match keeps its bytes, and the agent says why.
        assertNull(BootstrapAgent.patch("net/neoforged/fml/ModWorkManager", other));
        assertTrue(BootstrapAgent.outcomes().get("net.neoforged.fml.ModWorkManager").contains("left as it was (missing "));
        // A class defined without a name is left as it is.
        assertNull(BootstrapAgent.patch(null, other));
    }

    @Test
    void zipWritableCheckIsPatchedOnlyInTheJdkShape() throws Exception {
        byte[] zip;
        // Uses the running JDK's own ZipFileSystem bytes, so the test follows whatever shape that
        // JDK ships.
        try (var input = ClassLoader.getSystemResourceAsStream("jdk/nio/zipfs/ZipFileSystem.class")) {
            zip = input.readAllBytes();
        }
        byte[] patched = BootstrapAgent.patch("jdk/nio/zipfs/ZipFileSystem", zip);
        assertNotNull(patched);
        ClassNode node = AsmPatchSupport.read(patched);
        // The writable check lives in a constructor lambda. After patching it must call
        // MethodHandle.invokeExact(Path)Z exactly once and no longer call Files.isWritable, whose
        // absence uniqueInvocation reports as an IllegalStateException.
        var lambda = AsmPatchSupport.method(node, "lambda$new$1", "(Ljava/nio/file/Path;)Ljava/lang/Boolean;");
        AsmPatchSupport.uniqueInvocation(lambda, Opcodes.INVOKEVIRTUAL, "java/lang/invoke/MethodHandle", "invokeExact", "(Ljava/nio/file/Path;)Z");
        assertThrows(IllegalStateException.class, () -> AsmPatchSupport.uniqueInvocation(lambda, Opcodes.INVOKESTATIC,
                "java/nio/file/Files", "isWritable", "(Ljava/nio/file/Path;)Z"));
        // Once patched, the shape no longer matches, so a second pass leaves it as it is.
        assertNull(BootstrapAgent.patch("jdk/nio/zipfs/ZipFileSystem", patched));
        // The fingerprint is taken from the unpatched bytes and must name the call that the patch
        // replaces.
        assertTrue(new String(ReadOnlyArchiveOpenPatch.writableMethodFingerprint(zip), StandardCharsets.UTF_8).contains("Files.isWritable"));
    }

    public static final class HelperAgent {
        /**
         * volatile so the value agentmain writes is visible to the test thread reading it
         * afterwards, whichever thread runs the agent.
         */
        static volatile String options;

        public static void agentmain(String arguments, Instrumentation instrumentation) {
            options = arguments;
        }
    }

    @Test
    void thirdPartyAgentLoadsInProcessAndANativeFailureTakesTheAttachFailedBranch() throws Exception {
        // The jar contains no class files; its manifest only names HelperAgent, a class of this
        // test, as its agent class.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Agent-Class", HelperAgent.class.getName());
        Path good = jar(dir.resolve("helper-agent.jar"), manifest, Map.of());
        Path bad = jar(dir.resolve("no-agent.jar"), null, Map.of());
        // The proxy answers false for every boolean method and null for the rest, which is enough
        // to hand RuntimeModuleAccess an Instrumentation without a real one.
        Instrumentation instrumentation = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Instrumentation.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        Class<?> installer = new PatchingLoader("lightload.RuntimeAgentInstaller").loadClass("lightload.RuntimeAgentInstaller");
        // install sets shared static state, so the finally block resets it with null and clears
        // the jar property for later tests.
        RuntimeModuleAccess.install(instrumentation);
        try {
            System.setProperty("lightload.runtimeAgent.jar", good.toString());
            call(installer, "install", "probe");
            // The installer passes "name=" followed by its argument to agentmain.
            assertEquals("name=probe", HelperAgent.options);
            assertEquals("attached", System.getProperty("lightload.runtimeAgent.status"));

            System.setProperty("lightload.runtimeAgent.jar", bad.toString());
            // The jar without an Agent-Class makes the attach report status -1, which install must
            // turn into an IllegalStateException and an attach-failed status.
            IllegalStateException failure = assertThrows(IllegalStateException.class, () -> call(installer, "install", "x"));
            assertTrue(failure.getMessage().endsWith("Agent_OnAttach returned status -1"), failure.getMessage());
            assertEquals("attach-failed", System.getProperty("lightload.runtimeAgent.status"));
        } finally {
            RuntimeModuleAccess.install(null);
            System.clearProperty("lightload.runtimeAgent.jar");
        }
    }

    @Test
    void anOwnerRecordedAgainAfterItsDisposalMayUnregisterItsListener() {
        // A listener recorded again after clearListenerMembership must count as registered, so
        // shouldUnregisterListener returns true for it.
        Object owner = new Object();
        Object listener = new Object();
        BootstrapHooks.recordListener(owner, listener);
        BootstrapHooks.clearListenerMembership(owner);
        BootstrapHooks.recordListener(owner, listener);
        assertTrue(BootstrapHooks.shouldUnregisterListener(owner, listener, 1));
    }
}

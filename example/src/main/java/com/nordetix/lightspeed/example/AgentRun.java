/*
 * Launches two child JVMs, one after the other, each with the bootstrap agent jar as -javaagent,
 * the same startup-image folder and this process's class path, running Child. The first start
 * writes a jar for the scanner, drives each launcher class the agent patches and prints the
 * agent's outcomes. The second start only scans that same jar again, so its scan results can come
 * from the image the first start wrote. jar builds every test archive Child needs, and HelperAgent
 * is the agent the patched runtime-agent installer loads into the child.
 */
package com.nordetix.lightspeed.example;

import com.nordetix.lightspeed.bootstrap.BootstrapAgent;
import com.nordetix.lightspeed.bootstrap.runtime.index.ResourceMembershipIndex;
import com.nordetix.lightspeed.bootstrap.runtime.scan.ScanMetadataImage;
import com.nordetix.lightspeed.compat.bootstrap.BootstrapAgentBridge;
import cpw.mods.niofs.union.UnionFileSystemProvider;
import cpw.mods.niofs.union.UnionPathFilter;
import lightload.RuntimeAgentInstaller;
import net.neoforged.bus.LockHelper;
import net.neoforged.fml.ModWorkManager;
import net.neoforged.fml.earlydisplay.DisplayWindow;
import net.neoforged.fml.loading.moddiscovery.ModFile;
import net.neoforged.fml.loading.modscan.Scanner;
import net.neoforged.neoforgespi.language.ModFileScanData;
import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.Type;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ForkJoinPool;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Starts JVMs with -javaagent:<agent jar> on the example's class path (as a launcher profile would),
 * loads the launcher classes the agent patches and prints, per patch, that its target was patched and
 * what the patched code did. It runs twice, so the second start replays the first's scan results.
 */
public final class AgentRun {
    private AgentRun() {
    }

    static void run(Path gameDir) throws Exception {
        System.out.println("== Bootstrap agent (006_bootstrap) ==");
        // The agent's code source must be a built jar; a classes folder is not a regular file, so
        // the run stops with a hint.
        Path agentJar = Path.of(BootstrapAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (!Files.isRegularFile(agentJar)) {
            System.out.println("agent jar not built (" + agentJar + "): run `mvn -B -q -DskipTests install` first");
            return;
        }
        Path work = Files.createDirectories(gameDir.resolve("agent-run"));
        // Both starts share the work folder, so the second finds the startup image and the scanned
        // jar left by the first.
        for (int start = 1; start <= 2; start++) {
            // The child uses the java launcher of this same runtime and gets the work folder and
            // the start number as its two arguments.
            List<String> command = List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-javaagent:" + agentJar, "-Dlightspeed.startupImage.dir=" + work.resolve("startup-image"),
                    "-cp", classPath(), Child.class.getName(), work.toString(), Integer.toString(start));
            // waitFor makes the starts strictly sequential, so the first has finished writing the
            // image before the second reads it; inheritIO sends the child's output to this
            // console.
            int exit = new ProcessBuilder(command).inheritIO().start().waitFor();
            // A failed start is reported but does not prevent the second one.
            if (exit != 0) System.out.println("agent JVM " + start + " exited with " + exit);
        }
    }

    private static String classPath() throws URISyntaxException {
        // Under a URLClassLoader context loader, its URLs are the class path the child needs;
        // otherwise the JVM's own class path property is used.
        if (!(Thread.currentThread().getContextClassLoader() instanceof URLClassLoader loader)) {
            return System.getProperty("java.class.path");
        }
        List<String> entries = new ArrayList<>();
        for (var url : loader.getURLs()) entries.add(Path.of(url.toURI()).toString());
        return String.join(File.pathSeparator, entries);
    }

    /**
     * The manifest is written by the stream's constructor before the entries, which follow in the
     * map's iteration order.
     */
    static Path jar(Path file, Manifest manifest, Map<String, byte[]> entries) throws Exception {
        try (var out = new JarOutputStream(Files.newOutputStream(file), manifest)) {
            for (var entry : entries.entrySet()) {
                out.putNextEntry(new JarEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
        return file;
    }

    /** The third-party helper's agent, loaded into the agent JVM by the patched installer. */
    public static final class HelperAgent {
        /**
         * Static, so Child can read what agentmain received after the installer returns.
         */
        static String options;
        static boolean instrumented;

        public static void agentmain(String arguments, Instrumentation instrumentation) {
            options = arguments;
            // True only when the installer passed a real Instrumentation.
            instrumented = instrumentation != null;
        }
    }

    /**
     * This annotation is what the scan finds: Child's own class file is the only entry of the
     * scanned jar, so the scan reports one class and one annotation.
     */
    @Deprecated(since = "example")
    public static final class Child {
        public static void main(String[] args) throws Exception {
            Path work = Path.of(args[0]);
            int start = Integer.parseInt(args[1]);
            System.out.println("-- agent JVM start " + start + ": lightspeed.bootstrapAgent.active="
                    + System.getProperty("lightspeed.bootstrapAgent.active"));
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            Path scanned = work.resolve("scanned-mod.jar");
            // The jar is written only on the first start; the second reuses the same file, so it
            // matches what the first start recorded.
            if (!Files.exists(scanned)) {
                String entry = Child.class.getName().replace('.', '/') + ".class";
                try (var in = Child.class.getClassLoader().getResourceAsStream(entry)) {
                    jar(scanned, manifest, Map.of(entry, in.readAllBytes()));
                }
            }
            // The printed recorded and replayed counts show whether this scan was stored in the
            // image or served from it; next() throws if the scan finds no annotation.
            ModFileScanData scan = new Scanner(new ModFile(scanned)).scan();
            System.out.println("Scanner.scan of " + scanned.getFileName() + ": " + scan.getClasses().size() + " class, "
                    + scan.getAnnotations().size() + " annotation " + scan.getAnnotations().iterator().next().annotationData()
                    + " (recorded " + ScanMetadataImage.recorded() + ", replayed " + ScanMetadataImage.replayed() + ")");
            // The second start stops after the scan; only the first start drives the other
            // patches.
            if (start == 2) return;

            Path folder = Files.createDirectories(work.resolve("folder/data/example"));
            Files.writeString(folder.resolve("b.json"), "{}");
            Path archive = jar(work.resolve("union-mod.jar"), manifest,
                    Map.of("assets/example/a.txt", "from the archive".getBytes(), "assets/example/secret.txt", new byte[1]));
            // Hides every entry whose path ends in secret.txt, so the index should report the
            // archive's secret.txt as absent.
            UnionPathFilter filter = (entry, base) -> !entry.endsWith("secret.txt");
            // The union joins the folder, which holds data/example/b.json, and the archive, which
            // holds the assets.
            var fs = new UnionFileSystemProvider().newFileSystem("example", filter, work.resolve("folder"), archive);
            Path root = fs.getPath("/");
            System.out.println("union root (folder + archive): BootstrapAgentBridge.resourceRootSourceCount = "
                    + BootstrapAgentBridge.resourceRootSourceCount(root) + "; agent index: assets/example/a.txt "
                    + ResourceMembershipIndex.contains(root, "assets/example/a.txt") + ", data/example/b.json "
                    + ResourceMembershipIndex.contains(root, "data/example/b.json") + ", filtered secret.txt "
                    + ResourceMembershipIndex.contains(root, "assets/example/secret.txt"));
            System.out.println("archive opened through BootstrapHooks.openReadOnlyArchive, served: "
                    + Files.readString(root.resolve("assets/example/a.txt")));
            try (FileSystem zip = FileSystems.newFileSystem(archive)) {
                System.out.println("JDK zip file system writability asked of BootstrapHooks.archiveWritable: read-only="
                        + zip.isReadOnly() + " (narrowed to read-only only inside the agent's Windows open scope)");
            }

            Type string = Type.getType("Ljava/lang/String;");
            // The field exists only on the patched Type, so it is read by reflection, once before
            // the first hashCode call and once after it.
            Field cached = Type.class.getDeclaredField("lightspeed$cachedHash");
            cached.setAccessible(true);
            int before = cached.getInt(string);
            int hash = string.hashCode();
            System.out.println("ASM Type.hashCode " + hash + ": lightspeed$cachedHash " + before + " before the first call, "
                    + cached.getInt(string) + " after it");

            LockHelper<String, String> helper = LockHelper.withHashMap();
            var readMap = LockHelper.class.getDeclaredMethod("getReadMap");
            readMap.setAccessible(true);
            // getReadMap is private; it is called twice so its two results can be compared by
            // identity, and the first view is kept to check whether it shows the later write.
            Map<?, ?> view = (Map<?, ?>) readMap.invoke(helper);
            helper.computeIfAbsent("listener", key -> "registered");
            System.out.println("bus LockHelper: get=" + helper.get("listener") + ", one read view reused="
                    + (view == readMap.invoke(helper)) + ", view shows later writes=" + view.containsKey("listener"));

            System.out.println("ModWorkManager.parallelExecutor asyncMode (FIFO) = "
                    + ((ForkJoinPool) ModWorkManager.parallelExecutor()).getAsyncMode());
            new DisplayWindow().initWindow();
            System.out.println("early DisplayWindow swap interval = " + GLFW.swapInterval() + " (vsync off)");

            // Agent-Class is added only now, after the scanned and union jars were written, so
            // only the helper jar carries it.
            manifest.getMainAttributes().putValue("Agent-Class", HelperAgent.class.getName());
            // The helper jar holds only its manifest; HelperAgent itself is already on the class
            // path, and the property tells the installer which jar to load.
            System.setProperty("lightload.runtimeAgent.jar", jar(work.resolve("helper-agent.jar"), manifest, Map.of()).toString());
            RuntimeAgentInstaller.install("example");
            System.out.println("third-party runtime agent: status=" + System.getProperty("lightload.runtimeAgent.status")
                    + ", loaded in this JVM with options " + HelperAgent.options + ", Instrumentation=" + HelperAgent.instrumented);

            // The TreeMap sorts outcomes by target name so the output order is stable, and each
            // outcome's lines are joined with "; ".
            for (var outcome : new TreeMap<>(BootstrapAgent.outcomes()).entrySet()) {
                System.out.println("patched " + outcome.getKey() + ": " + outcome.getValue().replace("\n", "; "));
            }
        }
    }
}

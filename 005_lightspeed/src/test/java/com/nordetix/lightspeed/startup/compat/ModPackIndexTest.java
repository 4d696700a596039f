/*
 * Checks that each mod jar gets a pack index when the mod starts, that the index is saved once the
 * server has started, and that a later launch answers from the saved file. The test method builds
 * two small jars in a temporary instance, registers them as mod files and then runs `Launch.first`
 * and `Launch.second`. Each step runs through `FreshLaunch`, so the second step starts with empty
 * static caches and can only find what the first step wrote to disk. The test polls for the saved
 * file between the two steps, because the second step assumes it exists.
 */
package com.nordetix.lightspeed.startup.compat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordetix.lightspeed.Main;
import com.nordetix.lightspeed.startup.bootstrap.index.EarlyZipResourceIndex;
import com.nordetix.lightspeed.testing.FreshLaunch;

import cpw.mods.niofs.union.UnionFileSystem;
import cpw.mods.niofs.union.UnionFileSystemProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cpw.mods.jarhandling.SecureJar;

import net.minecraft.server.packs.PackType;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.moddiscovery.locators.ModsFolderLocator;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;
import net.neoforged.neoforgespi.locating.ModFileDiscoveryAttributes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModPackIndexTest {
    @TempDir
    Path instance;

    @Test
    void mainPrewarmsEachModJarsIndexServerStartSavesItAndTheNextLaunchAnswersFromIt() throws Throwable {
        Path mods = Files.createDirectories(instance.resolve("mods"));
        // Each entry's content is its own name, which lets the `openEntryStream` checks compare
        // bytes with the name. Under `assets`, the entries include a directory name with a space
        // and a loose file, and `first` expects neither to become a namespace.
        Path jar = jar(mods.resolve("alpha.jar"), "assets/alpha/lang/en_us.json", "assets/alpha/textures/block/stone.png",
                "assets/Bad Name/x.png", "assets/readme.txt", "data/alpha/recipes/plank.json", "pack.mcmeta",
                "alpha/Alpha.class");
        Path beta = jar(mods.resolve("beta.jar"), "assets/beta/models/item/b.json");
        FMLPaths.setGameDirectory(instance);
        // The union file system over the alpha jar supplies the `/assets` and `/data` roots that
        // are used as the two pack roots below.
        UnionFileSystem ufs = new UnionFileSystemProvider().newFileSystem("alpha", null, jar);
        IModFile modFile = modFile("alpha", jar, ufs);
        IModFile betaFile = modFile("beta", beta, new UnionFileSystemProvider().newFileSystem("beta", null, beta));
        // Registering both files lets `Main` find them to prewarm; the last line of the test
        // empties this list again.
        ModList.setModFiles(List.of(() -> modFile, () -> betaFile));
        Map<PackType, Path> roots = Map.of(PackType.CLIENT_RESOURCES, ufs.getPath("/assets"), PackType.SERVER_DATA, ufs.getPath("/data"));

        // Each launch gets its own copy of the mod's classes, as a new game start would.
        String[][] listing = (String[][]) FreshLaunch.run(Launch.class, "first", instance, List.of(jar, beta), modFile, roots);
        // Saving happens after `ServerStartedEvent` and may finish after `first` returns, so the
        // loop polls at most 200 × 50 ms, about 10 s.
        Path saved = instance.resolve("lightspeed-cache/mod-pack-index-v1.bin");
        for (int i = 0; i < 200 && !Files.isRegularFile(saved); i++) Thread.sleep(50);
        assertTrue(Files.isRegularFile(saved));
        // The listing produced in the first launch is passed on so the second launch can compare
        // its index-based listing against it.
        FreshLaunch.run(Launch.class, "second", instance, jar, beta, roots, listing);
        ModList.setModFiles(List.of()); // so no later Main prewarms these jars
    }

    /**
     * Writes a zip holding one entry per name, with the name's bytes as its content, and returns
     * the same path.
     */
    private static Path jar(Path jar, String... names) throws IOException {
        try (OutputStream out = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
                zip.closeEntry();
            }
        }
        return jar;
    }

    /**
     * Builds a minimal mod file: the jar path, one mod info with the given id, mods-folder
     * discovery attributes, and a secure jar that resolves to the union file system's root.
     */
    private static IModFile modFile(String id, Path jar, UnionFileSystem ufs) {
        return new IModFile() {
            public SecureJar getSecureJar() { return ufs::getRoot; }
            public Path getFilePath() { return jar; }
            public List<IModInfo> getModInfos() { return List.of(() -> id); }
            public ModFileDiscoveryAttributes getDiscoveryAttributes() {
                return new ModFileDiscoveryAttributes(null, new ModsFolderLocator());
            }
        };
    }

    public static final class Launch {
        public static String[][] first(Path instance, List<Path> jars, IModFile modFile, Map<PackType, Path> roots) throws Exception {
            // The early index is built and awaited first, so both steps begin with the same early
            // state.
            preindex(instance);
            // Listed from the jar's entries before any index exists.
            String[][] fresh = PackResourcesCacheSupport.tryExtractSingleJarPack(roots);
            // FML constructs the mod once ModList holds the mod files: the mod starts the prewarm of every jar.
            new Main(BusBuilder.builder().build(), new ModContainer("lightspeed"));
            // Waits for the background prewarm so the store lookups below see finished indexes.
            ModPackPrewarmSupport.awaitPrewarm();
            for (Path jar : jars) assertNotNull(ModPackIndexStore.tryGetUnfiltered(jar));
            EarlyModPackIndexEngine.ModPackIndex index = PackResourcesCacheSupport.tryGetModPackIndex(modFile);
            assertEquals(Set.of("alpha"), index.namespaces(PackType.CLIENT_RESOURCES));
            assertEquals(Set.of("alpha"), index.namespaces(PackType.SERVER_DATA));
            assertTrue(index.contains(PackType.CLIENT_RESOURCES, "alpha", "textures/block/stone.png"));
            assertFalse(index.contains(PackType.SERVER_DATA, "alpha", "lang/en_us.json"));
            // `checkRoot` is expected to give 1 for an entry that exists (even under a directory
            // left out of `namespaces`), -1 for a path that is only a directory prefix, and 0 for
            // an absent entry.
            assertEquals(1, index.checkRoot(new String[]{"pack.mcmeta"}));
            assertEquals(1, index.checkRoot(new String[]{"assets", "Bad Name", "x.png"}));
            assertEquals(-1, index.checkRoot(new String[]{"assets", "alpha", "textures"}));
            assertEquals(0, index.checkRoot(new String[]{"assets", "alpha", "missing.png"}));
            // Entries the lock-free reader leaves out (class files) are read through ZipFile.
            for (String name : List.of("pack.mcmeta", "alpha/Alpha.class")) {
                try (InputStream in = index.openEntryStream(name)) {
                    assertEquals(name, new String(in.readAllBytes()));
                }
            }
            // The index now answers the listing: it must list what the jar's entries listed.
            assertListing(fresh, PackResourcesCacheSupport.tryExtractSingleJarPack(roots));
            // Slot 1 holds the data listing, with paths relative to the `/data` root.
            assertArrayEquals(new String[]{"alpha/recipes/plank.json"}, fresh[1]);
            // Posting this event is what starts the save that the outer test polls for.
            NeoForge.EVENT_BUS.post(new ServerStartedEvent());
            return fresh;
        }

        public static void second(Path instance, Path jar, Path beta, Map<PackType, Path> roots, String[][] listing) throws Exception {
            preindex(instance);
            // The classes are fresh here, so any index found must come from the saved file.
            EarlyModPackIndexEngine.ModPackIndex stored = ModPackIndexStore.tryGetUnfiltered(jar);
            assertNotNull(stored);
            assertTrue(stored.contains(PackType.CLIENT_RESOURCES, "alpha", "lang/en_us.json"));
            assertTrue(ModPackIndexStore.tryGetUnfiltered(beta).contains(PackType.CLIENT_RESOURCES, "beta", "models/item/b.json"));
            assertListing(listing, PackResourcesCacheSupport.tryExtractSingleJarPack(roots));
            // Moving the jar's modification time forward by 5 s must make the stored index for
            // that jar unusable.
            Files.setLastModifiedTime(jar, FileTime.fromMillis(Files.getLastModifiedTime(jar).toMillis() + 5000));
            assertNull(ModPackIndexStore.tryGetUnfiltered(jar));
        }

        /** The early index writes its file in the background: it is awaited, so the launch leaves no writer behind. */
        static void preindex(Path instance) throws Exception {
            // The ready future is read from System properties, which every fresh class copy
            // shares; the step waits up to 30 s for it.
            EarlyZipResourceIndex.preindexInstance(instance);
            ((CompletableFuture<?>) System.getProperties().get("lightspeed.earlyZipEntries.ready.v1")).get(30, TimeUnit.SECONDS);
        }

        /**
         * Compares both type slots ignoring order, sorting clones so the caller's arrays stay
         * unchanged.
         */
        static void assertListing(String[][] expected, String[][] actual) {
            for (int type = 0; type < 2; type++) {
                String[] want = expected[type].clone();
                String[] got = actual[type].clone();
                Arrays.sort(want);
                Arrays.sort(got);
                assertArrayEquals(want, got);
            }
        }
    }
}

package com.nordetix.lightspeed.cache.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.nordetix.lightspeed.cache.GlobalCache;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourcePackCachingTest {
    private static final List<String> FILES = List.of("pack.mcmeta", "assets/alpha/textures/a.png",
            "assets/alpha/textures/sub/b.png", "assets/alpha/textures_extra/c.png", "assets/beta/models/m.json",
            "data/alpha/recipes/r.json");

    @TempDir
    Path dir;

    @Test
    void folderPackIsIndexedAndListedUnderWholeFolderNames() throws Exception {
        Path pack = dir.resolve("folder");
        for (String file : FILES) write(pack.resolve(file));
        assertEquals(Set.of("alpha", "beta"), PathResourceCache.scanNamespaces(PackType.CLIENT_RESOURCES,
                parts -> pack.resolve(String.join("/", parts))));

        // Loose folders, as VanillaPackIndex answers them.
        VanillaPackIndex vanilla = new VanillaPackIndex();
        VanillaPackIndex.TypeSnapshot assets = vanilla.getOrBuild(PackType.CLIENT_RESOURCES,
                Map.of(PackType.CLIENT_RESOURCES, List.of(pack.resolve("assets"))));
        List<String> listed = new ArrayList<>();
        assets.listResources("alpha", "textures", (id, stream) -> listed.add(id.toString()));
        assertEquals(List.of("alpha:textures/a.png", "alpha:textures/sub/b.png"), listed);
        assertTrue(assets.contains("alpha", "textures/a.png"));
        assertFalse(assets.contains("alpha", "textures/z.png"));
        assertTrue(assets.hasAnyUnder("alpha", "textures"));
        assertFalse(assets.hasAnyUnder("alpha", "sounds"));
        assertFalse(assets.hasAnyUnder("alpha", "textures/a"));
        assertTrue(vanilla.isValidPath("textures/a.png"));
        assertFalse(vanilla.isValidPath("textures/../a.png"));
        assertFalse(vanilla.isValidPath("textures//a.png"));

        // A path pack, as PathPackIndexMixin answers it: a plain folder has no fingerprint, so a
        // miss stays "unknown" (null) rather than "absent".
        PackPathIndex index = new PackPathIndex("path", List.of(pack));
        Set<String> walked = new TreeSet<>();
        await(() -> index.listResources(PackType.CLIENT_RESOURCES, "alpha", "textures",
                (id, stream) -> walked.add(id.toString()), ResourcePathRules::includeFile) ? true : null);
        assertEquals(new TreeSet<>(listed), walked);
        assertTrue(index.contains("assets", "alpha", "textures/sub"));
        assertTrue(index.hasAnyUnder(PackType.CLIENT_RESOURCES, "alpha", "textures"));
        assertNull(index.contains("assets", "alpha", "textures/z.png"));
        assertNull(index.contains("assets", "alpha", "../beta/models/m.json"));
        assertFalse(index.listResources(PackType.CLIENT_RESOURCES, "alpha", "../beta", (id, stream) -> walked.add("escaped"),
                ResourcePathRules::includeFile));
    }

    @Test
    void zipPackIsIndexedPersistedAndReusedUntilTheZipChanges() throws Exception {
        Path zip = dir.resolve("pack.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (String file : FILES) {
                out.putNextEntry(new ZipEntry(file));
                out.write(file.getBytes());
            }
        }
        Path gameDir = dir.resolve("game");

        Map<String, Object> first = launch(gameDir, zip, true);
        assertNull(first.get("contains before walk"));
        assertEquals(List.of("assets/alpha/textures/a.png", "assets/alpha/textures/sub/b.png"), first.get("listing"));
        assertEquals(List.of("alpha", "beta"), first.get("namespaces"));
        assertEquals(List.of(true, false, true, false, false), first.get("answers"));
        assertEquals(List.of(false), first.get("path pack absent"));
        assertTrue(((List<?>) first.get("files")).containsAll(List.of(
                "pack-namespaces-v1.bin", "pack-resource-lists-v1.bin")), first.get("files").toString());
        assertTrue(((List<?>) first.get("files")).stream().anyMatch(name -> name.toString().startsWith("has-resource-v1/")));

        // A second launch answers from the snapshots before any walk could run.
        Map<String, Object> second = launch(gameDir, zip, false);
        assertEquals(true, second.get("contains before walk"));
        assertEquals(List.of(true, false, true, false, false), second.get("answers"));
        assertEquals(Optional.empty(), second.get("recorded miss"));

        Files.setLastModifiedTime(zip, FileTime.fromMillis(Files.getLastModifiedTime(zip).toMillis() + 5_000));
        Map<String, Object> changed = launch(gameDir, zip, false);
        assertNull(changed.get("contains before walk"));
        assertNull(changed.get("recorded miss"));
    }

    @Test
    void packIdentityFollowsSizeAndTimeAndTheContentHashWhenVerified() throws Exception {
        Path jar = dir.resolve("mod.jar");
        Files.writeString(jar, "first");
        FileTime time = Files.getLastModifiedTime(jar);
        boolean verify = GlobalCache.shouldVerifyJarHash;
        try {
            GlobalCache.shouldVerifyJarHash = false;
            String before = PackPathIndex.identity("path", List.of(jar));
            Files.writeString(jar, "other");
            Files.setLastModifiedTime(jar, time);
            assertEquals(before, PackPathIndex.identity("path", List.of(jar)));
            assertNull(PackPathIndex.identity("path", List.of(dir)));

            GlobalCache.shouldVerifyJarHash = true;
            String hashed = PackPathIndex.identity("path", List.of(jar));
            Files.writeString(jar, "first");
            Files.setLastModifiedTime(jar, time);
            assertFalse(hashed.equals(PackPathIndex.identity("path", List.of(jar))));
        } finally {
            GlobalCache.shouldVerifyJarHash = verify;
        }
    }

    @Test
    void groupedLookupTrustsIndexMissesAndStopsAtFilters() throws Exception {
        PackResources low = folderPack("low", "assets/alpha/a.png", "assets/alpha/b.png");
        PackResources high = folderPack("high", "assets/alpha/a.png");
        ResourceLocation a = ResourceLocation.fromNamespaceAndPath("alpha", "a.png");
        ResourceLocation b = ResourceLocation.fromNamespaceAndPath("alpha", "b.png");
        List<String> reads = new ArrayList<>();
        ResourcePackLookup.GroupedAccess<ResourceLocation> access = new ResourcePackLookup.GroupedAccess<>() {
            public net.minecraft.server.packs.resources.IoSupplier<java.io.InputStream> lightspeed$lookupRead(PackResources pack, ResourceLocation location) {
                reads.add(pack.packId());
                return pack.getResource(PackType.CLIENT_RESOURCES, location);
            }

            public Resource lightspeed$lookupResource(PackResources pack, ResourceLocation location,
                                                      net.minecraft.server.packs.resources.IoSupplier<java.io.InputStream> supplier, int position) {
                return new Resource(pack, supplier);
            }

            public Boolean lightspeed$lookupContains(PackResources pack, ResourceLocation location) {
                // The high pack's index says it lacks everything, even the file it holds.
                return pack == high ? Boolean.FALSE : null;
            }

            public boolean lightspeed$lookupFiltered(ResourcePackEntry entry, ResourceLocation location) {
                return entry.lightspeed$filter() != null && ((Entry) entry).filter().test(location);
            }

            public boolean lightspeed$canGroup(PackResources pack) {
                return true;
            }
        };

        Optional<Resource> found = ResourcePackLookup.grouped(List.of(new Entry("low", low, null), new Entry("high", high, null)), a, access);
        assertEquals("low", found.orElseThrow().source().packId());
        assertEquals(List.of("low"), reads);

        // A filtering entry is never grouped: it is read, and its filter hides the packs below.
        reads.clear();
        Predicate<ResourceLocation> hideB = location -> location.equals(b);
        assertEquals(Optional.empty(), ResourcePackLookup.grouped(List.of(new Entry("low", low, null), new Entry("high", high, hideB)), b, access));
        assertEquals(List.of("high"), reads);
    }

    record Entry(String lightspeed$name, PackResources lightspeed$resources, Predicate<ResourceLocation> filter) implements ResourcePackEntry {
        @Override
        public Predicate<?> lightspeed$filter() {
            return filter;
        }
    }

    private PackResources folderPack(String name, String... files) throws IOException {
        for (String file : files) write(dir.resolve(name).resolve(file));
        return new PathPackResources(name, dir.resolve(name));
    }

    private static void write(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, file.getFileName().toString());
    }

    static <T> T await(Supplier<T> answer) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        T value;
        while ((value = answer.get()) == null) {
            if (System.nanoTime() > deadline) throw new AssertionError("no answer within 10 s");
            Thread.sleep(10);
        }
        return value;
    }

    /** Runs one game launch in a class loader of its own, so the mod's static caches start empty. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> launch(Path gameDir, Path zip, boolean walk) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(Path.of(entry).toUri().toURL());
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            return (Map<String, Object>) loader.loadClass(Launch.class.getName())
                    .getMethod("run", Path.class, Path.class, boolean.class).invoke(null, gameDir, zip, walk);
        }
    }

    public static final class Launch {
        public static Map<String, Object> run(Path gameDir, Path zip, boolean walk) throws Exception {
            FMLPaths.setGameDirectory(gameDir);
            Map<String, Object> results = new LinkedHashMap<>();
            try (ZipFile file = new ZipFile(zip.toFile()); FileSystem jar = FileSystems.newFileSystem(zip)) {
                ZipResourceIndex index = new ZipResourceIndex(file);
                // The mod jar seen as a path pack, as NeoForge hands mod resources over.
                PackPathIndex pathPack = new PackPathIndex("path", List.of(jar.getPath("/")));
                GlobalCache.loadPersistedCachesAsync().join();
                results.put("contains before walk", index.contains("assets/alpha/textures/a.png"));
                if (walk) {
                    results.put("listing", names(await(() -> index.entries(file, "assets/alpha/textures/"))));
                    results.put("namespaces", names(index.entries(file, "assets/")).stream()
                            .map(name -> name.split("/")[1]).distinct().sorted().toList());
                    pathPack.recordPath("assets/alpha/missing.png", null);
                    await(() -> pathPack.index(PackType.CLIENT_RESOURCES, "alpha", 0,
                            () -> ResourceTreeSnapshot.read(jar.getPath("/assets/alpha"), ResourcePathRules::includeFile)));
                    results.put("path pack absent", List.of(pathPack.contains("assets", "alpha", "textures/z.png")));
                } else {
                    long deadline = System.nanoTime() + 2_000_000_000L;
                    Optional<Path> miss;
                    while ((miss = pathPack.cachedPath("assets/alpha/missing.png")) == null && System.nanoTime() < deadline) Thread.sleep(10);
                    results.put("recorded miss", miss);
                }
                List<Boolean> answers = new ArrayList<>();
                answers.add(index.contains("assets/alpha/textures/a.png"));
                answers.add(index.contains("assets/alpha/textures/z.png"));
                answers.add(index.hasAnyUnder("assets/alpha/textures"));
                answers.add(index.hasAnyUnder("assets/alpha/sounds"));
                answers.add(index.hasAnyUnder("assets/alpha/textures/a"));
                results.put("answers", answers);
                if (walk) {
                    GlobalCache.finishStartupCaches();
                    Path cache = gameDir.resolve("lightspeed-cache");
                    try (Stream<Path> files = Files.walk(cache)) {
                        results.put("files", files.filter(Files::isRegularFile)
                                .map(path -> cache.relativize(path).toString().replace(File.separatorChar, '/')).sorted().toList());
                    }
                }
            }
            return results;
        }

        private static List<String> names(Enumeration<? extends ZipEntry> entries) {
            return Collections.list(entries).stream().map(ZipEntry::getName).toList();
        }
    }
}

/*
 * Tests resource-pack indexing: listing and existence answers for folder, zip and path packs,
 * snapshots persisted and reused across launches, pack identity fingerprints, grouped lookups
 * across packs, and the mixin hooks that weave these into the game's pack and manager classes.
 * Tests that need woven mixins pass a static method name and the mixin classes to
 * MixinTestLoader.runWith, and that method then calls injector methods by name with hand-built
 * CallbackInfo objects. Index building finishes asynchronously, so await polls a supplier until it
 * gives a non-null answer. launch runs each simulated game start in a new class loader so that
 * GlobalCache's statics start empty, and Launch.run reports what it saw as a map of named results.
 */
package com.nordetix.lightspeed.cache.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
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
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.interfaces.ICache;
import com.nordetix.lightspeed.interfaces.IndexedPackResources;
import com.nordetix.lightspeed.mixin.resources.FallbackResourceManagerMixin;
import com.nordetix.lightspeed.mixin.resources.FallbackResourceManagerPackEntryAccessor;
import com.nordetix.lightspeed.mixin.resources.FileToIdConverterMixin;
import com.nordetix.lightspeed.mixin.resources.MultiPackResourceManagerMixin;
import com.nordetix.lightspeed.mixin.resources.PathPackIndexMixin;
import com.nordetix.lightspeed.mixin.resources.SharedZipFileAccessAccessor;
import com.nordetix.lightspeed.mixin.resources.SharedZipFileAccessIndexMixin;
import com.nordetix.lightspeed.mixin.resources.ZipPackIndexMixin;
import com.nordetix.lightspeed.testing.MixinTestLoader;

import cpw.mods.niofs.union.UnionFileSystemProvider;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.FallbackResourceManager;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class ResourcePackCachingTest {
    /**
     * textures_extra sits next to textures, so a listing under "textures" must match whole folder
     * names and not string prefixes. The data/ file and the beta namespace give another pack type
     * and another namespace that listings must leave out.
     */
    private static final List<String> FILES = List.of("pack.mcmeta", "assets/alpha/textures/a.png",
            "assets/alpha/textures/sub/b.png", "assets/alpha/textures_extra/c.png", "assets/beta/models/m.json",
            "data/alpha/recipes/r.json");

    @TempDir
    Path dir;

    @Test
    void folderPackIsIndexedAndListedUnderWholeFolderNames() throws Exception {
        Path pack = dir.resolve("folder");
        for (String file : FILES) write(pack.resolve(file));
        // The resolver maps path parts to a Path in the folder. For CLIENT_RESOURCES the expected
        // namespaces are the two folders under assets.
        assertEquals(Set.of("alpha", "beta"), PathResourceCache.scanNamespaces(PackType.CLIENT_RESOURCES,
                parts -> pack.resolve(String.join("/", parts))));

        // Loose folders, as VanillaPackIndex answers them.
        VanillaPackIndex vanilla = new VanillaPackIndex();
        VanillaPackIndex.TypeSnapshot assets = vanilla.getOrBuild(PackType.CLIENT_RESOURCES,
                Map.of(PackType.CLIENT_RESOURCES, List.of(pack.resolve("assets"))));
        List<String> listed = new ArrayList<>();
        // The expected order puts a.png before sub/b.png, and textures_extra/c.png is left out
        // because it lies outside the whole folder "textures".
        assets.listResources("alpha", "textures", (id, stream) -> listed.add(id.toString()));
        assertEquals(List.of("alpha:textures/a.png", "alpha:textures/sub/b.png"), listed);
        assertTrue(assets.contains("alpha", "textures/a.png"));
        assertFalse(assets.contains("alpha", "textures/z.png"));
        assertTrue(assets.hasAnyUnder("alpha", "textures"));
        assertFalse(assets.hasAnyUnder("alpha", "sounds"));
        // "textures/a" is only a prefix of the file a.png and not a folder, so it has nothing
        // under it.
        assertFalse(assets.hasAnyUnder("alpha", "textures/a"));
        assertTrue(vanilla.isValidPath("textures/a.png"));
        // Paths with a ".." segment are refused, and so are paths with an empty segment such as
        // the one in "textures//a.png".
        assertFalse(vanilla.isValidPath("textures/../a.png"));
        assertFalse(vanilla.isValidPath("textures//a.png"));

        // A path pack, as PathPackIndexMixin answers it: a plain folder has no fingerprint, so a
        // miss stays "unknown" (null) rather than "absent".
        PackPathIndex index = new PackPathIndex("path", List.of(pack));
        Set<String> walked = new TreeSet<>();
        // listResources gives false until the asynchronous index is ready. The ternary turns that
        // false into null, so await keeps polling until the index answers.
        await(() -> index.listResources(PackType.CLIENT_RESOURCES, "alpha", "textures",
                (id, stream) -> walked.add(id.toString()), ResourcePathRules::includeFile) ? true : null);
        assertEquals(new TreeSet<>(listed), walked);
        assertTrue(index.contains("assets", "alpha", "textures/sub"));
        assertTrue(index.hasAnyUnder(PackType.CLIENT_RESOURCES, "alpha", "textures"));
        // Both a plain miss and a path that escapes through ".." come back null (unknown) from a
        // folder pack.
        assertNull(index.contains("assets", "alpha", "textures/z.png"));
        assertNull(index.contains("assets", "alpha", "../beta/models/m.json"));
        // The escaping path is refused with false, and the output callback never runs, so
        // "escaped" is never added.
        assertFalse(index.listResources(PackType.CLIENT_RESOURCES, "alpha", "../beta", (id, stream) -> walked.add("escaped"),
                ResourcePathRules::includeFile));

        // A namespace scanned unsorted first, in the zip's walk order, is sorted when asked for sorted.
        try (FileSystem walk = FileSystems.newFileSystem(zip(dir.resolve("walk.zip"), List.of("b.png", "c.png", "a.png")))) {
            PathResourceCache cache = new PathResourceCache();
            // The first discover call, unsorted, caches the zip's walk order b, c, a. The sorted
            // call after it must still return a, b, c.
            cache.discover(PackType.CLIENT_RESOURCES, "alpha", walk.getPath("/"), false);
            assertEquals(List.of("a.png", "b.png", "c.png"), cache.discover(PackType.CLIENT_RESOURCES, "alpha", walk.getPath("/"), true));
            // With an empty list passed in, index answers from what discover already recorded for
            // the namespace.
            assertTrue(cache.index(PackType.CLIENT_RESOURCES, "alpha", List.of()).contains("a.png"));
        }
    }

    @Test
    void zipPackIsIndexedPersistedAndReusedUntilTheZipChanges() throws Exception {
        Path zip = zip(dir.resolve("pack.zip"), FILES);
        Path gameDir = dir.resolve("game");

        // The first launch walks the zip in an empty game directory, so nothing is persisted yet
        // and contains is still null before the walk.
        Map<String, Object> first = launch(gameDir, zip, true);
        assertNull(first.get("contains before walk"));
        assertEquals(List.of("assets/alpha/textures/a.png", "assets/alpha/textures/sub/b.png"), first.get("listing"));
        assertEquals(List.of("alpha", "beta"), first.get("namespaces"));
        // The five answers, in order: a.png present, z.png absent, entries under textures, none
        // under sounds, and nothing under textures/a because a.png is a file and not a folder.
        assertEquals(List.of(true, false, true, false, false), first.get("answers"));
        // The path pack over the jar has a fingerprint, so its miss is a definite false rather
        // than null.
        assertEquals(List.of(false), first.get("path pack absent"));
        // These files are written under lightspeed-cache by finishStartupCaches at the end of the
        // first launch.
        assertTrue(((List<?>) first.get("files")).containsAll(List.of(
                "pack-namespaces-v1.bin", "pack-resource-lists-v1.bin")), first.get("files").toString());
        assertTrue(((List<?>) first.get("files")).stream().anyMatch(name -> name.toString().startsWith("has-resource-v1/")));

        // A second launch answers from the snapshots before any walk could run.
        Map<String, Object> second = launch(gameDir, zip, false);
        // true before any walk means the zip index was restored from the persisted snapshot.
        assertEquals(true, second.get("contains before walk"));
        assertEquals(List.of(true, false, true, false, false), second.get("answers"));
        // Optional.empty here is the miss recorded for missing.png in the first launch, loaded
        // back from disk. Null would mean nothing was loaded within the polling window.
        assertEquals(Optional.empty(), second.get("recorded miss"));

        // Moving the zip's modified time forward by 5 s changes its identity, so the persisted
        // snapshots no longer apply and both answers fall back to null.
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
            // With hashing off, identity follows only size and modified time. "first" and "other"
            // are both 5 bytes and the time is put back, so the identity stays the same.
            GlobalCache.shouldVerifyJarHash = false;
            String before = PackPathIndex.identity("path", List.of(jar));
            Files.writeString(jar, "other");
            Files.setLastModifiedTime(jar, time);
            assertEquals(before, PackPathIndex.identity("path", List.of(jar)));
            // A plain directory has no fingerprint, so its identity is null.
            assertNull(PackPathIndex.identity("path", List.of(dir)));

            // A mod jar's pack root lies on the union file system over the jar: the jar is fingerprinted.
            Path modJar = zip(dir.resolve("union.jar"), FILES);
            // A mod jar is seen through a union file system rooted over it. The identity of that
            // root follows the jar underneath, so changing the jar's time changes the identity.
            Path root = new UnionFileSystemProvider().newFileSystem("mod", null, modJar).getRoot();
            String union = PackPathIndex.identity("mod/examplemod", List.of(root));
            assertNotNull(union);
            assertEquals(union, PackPathIndex.identity("mod/examplemod", List.of(root)));
            Files.setLastModifiedTime(modJar, FileTime.fromMillis(Files.getLastModifiedTime(modJar).toMillis() + 5_000));
            assertNotEquals(union, PackPathIndex.identity("mod/examplemod", List.of(root)));

            // With hash verification on, the content is compared too. Writing "first" back at the
            // same size and time still gives a different identity from the one taken while the
            // file held "other".
            GlobalCache.shouldVerifyJarHash = true;
            String hashed = PackPathIndex.identity("path", List.of(jar));
            Files.writeString(jar, "first");
            Files.setLastModifiedTime(jar, time);
            assertFalse(hashed.equals(PackPathIndex.identity("path", List.of(jar))));
        } finally {
            // The flag is a shared static, so it is restored even when an assertion fails.
            GlobalCache.shouldVerifyJarHash = verify;
        }
    }

    @Test
    void groupedLookupTrustsIndexMissesAndStopsAtFilters() throws Exception {
        // low holds a.png and b.png, while high holds only a.png.
        PackResources low = folderPack("low", "assets/alpha/a.png", "assets/alpha/b.png");
        PackResources high = folderPack("high", "assets/alpha/a.png");
        ResourceLocation a = ResourceLocation.fromNamespaceAndPath("alpha", "a.png");
        ResourceLocation b = ResourceLocation.fromNamespaceAndPath("alpha", "b.png");
        List<String> reads = new ArrayList<>();
        // The stub reads straight from the pack and records each pack it reads. Its contains
        // answer lets the test make high's index deny a file that high really holds.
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

            // An entry filters a location only when it has a filter and that filter's predicate
            // accepts the location.
            public boolean lightspeed$lookupFiltered(ResourcePackEntry entry, ResourceLocation location) {
                return entry.lightspeed$filter() != null && ((Entry) entry).filter().test(location);
            }

            public boolean lightspeed$canGroup(PackResources pack) {
                return true;
            }
        };

        // high is listed after low, yet a.png comes from low. Because high's index answers FALSE,
        // the grouped lookup skips high without reading it, which is why reads holds only "low".
        Optional<Resource> found = ResourcePackLookup.grouped(List.of(new Entry("low", low, null), new Entry("high", high, null)), a, access);
        assertEquals("low", found.orElseThrow().source().packId());
        assertEquals(List.of("low"), reads);

        // A filtering entry is never grouped: it is read, and its filter hides the packs below.
        reads.clear();
        Predicate<ResourceLocation> hideB = location -> location.equals(b);
        // high carries a filter that hides b. It is read, finds no b.png, and its filter then
        // hides low's b.png, so the result is empty and low is never read.
        assertEquals(Optional.empty(), ResourcePackLookup.grouped(List.of(new Entry("low", low, null), new Entry("high", high, hideB)), b, access));
        assertEquals(List.of("high"), reads);
    }

    @Test
    void fallbackManagerSkipsPacksKnownEmptyAndGroupsLookupsWhenParallelLookupIsOn() throws Throwable {
        MixinTestLoader.runWith(dir, ResourcePackCachingTest.class, "fallbackLookups", FallbackResourceManagerMixin.class,
                FallbackResourceManagerPackEntryAccessor.class, PathPackIndexMixin.class);
    }

    static void fallbackLookups(Path dir) throws Throwable {
        try (FileSystem lowJar = FileSystems.newFileSystem(zip(dir.resolve("low.jar"), List.of("assets/alpha/textures/a.png")));
             FileSystem highJar = FileSystems.newFileSystem(zip(dir.resolve("high.jar"), List.of("assets/alpha/models/m.json")))) {
            // Mod jars as path packs: fingerprinted, so their indexes also answer "absent".
            PackResources low = indexedPathPack("low", lowJar.getPath("/"));
            PackResources high = indexedPathPack("high", highJar.getPath("/"));
            // The pack pushed later, high, is the one the manager's plain lookup finds first for
            // a.png further down.
            FallbackResourceManager manager = new FallbackResourceManager(PackType.CLIENT_RESOURCES, "alpha");
            manager.push(low);
            manager.push(high);
            Predicate<ResourceLocation> all = id -> true;
            CallbackInfoReturnable<Map<ResourceLocation, Resource>> sounds = new CallbackInfoReturnable<>("listResources", true);
            // Neither jar has anything under sounds, so the head injector cancels with an empty
            // TreeMap without listing either pack.
            MixinTestLoader.call(manager, "lightspeed$skipEmptyListResources", "sounds", all, sounds);
            assertEquals(new TreeMap<>(), sounds.getReturnValue());
            CallbackInfoReturnable<Map<ResourceLocation, Resource>> models = new CallbackInfoReturnable<>("listResources", true);
            // high has a models folder, so the injector does not cancel and the original listing
            // goes ahead.
            MixinTestLoader.call(manager, "lightspeed$skipEmptyListResources", "models", all, models);
            assertFalse(models.isCancelled());
            List<String> listed = new ArrayList<>();
            // This Operation stands in for the wrapped per-pack listing call and only records
            // which pack reached it.
            Operation<Void> original = args -> {
                listed.add(((PackResources) args[0]).packId());
                return null;
            };
            for (PackResources pack : List.of(low, high)) {
                MixinTestLoader.call(manager, "lightspeed$skipEmptyPackListing", pack, PackType.CLIENT_RESOURCES, "alpha", "models",
                        (PackResources.ResourceOutput) (id, stream) -> { }, original);
            }
            assertEquals(List.of("high"), listed, "the pack known empty under models is not listed");

            // A file added to the high pack after indexing: the grouped lookup trusts the index's "absent".
            Files.createDirectories(highJar.getPath("assets/alpha/textures"));
            Files.writeString(highJar.getPath("assets/alpha/textures/a.png"), "late");
            ResourceLocation a = ResourceLocation.fromNamespaceAndPath("alpha", "textures/a.png");
            // The manager's getResource returns the late file from high. The head injector, called
            // directly, trusts high's index, which was built before the file existed and says
            // absent, so it answers from low.
            assertEquals("high", manager.getResource(a).orElseThrow().sourcePackId());
            CallbackInfoReturnable<Optional<Resource>> grouped = new CallbackInfoReturnable<>("getResource", true);
            MixinTestLoader.call(manager, "getResourceHeadInjected", a, grouped);
            assertEquals("low", grouped.getReturnValue().orElseThrow().sourcePackId());
            // Once the parallel lookup flag is off, the injector leaves the call uncancelled and
            // the original lookup runs.
            GlobalCache.shouldParallelizeResourcePackLookup = false;
            CallbackInfoReturnable<Optional<Resource>> plain = new CallbackInfoReturnable<>("getResource", true);
            MixinTestLoader.call(manager, "getResourceHeadInjected", a, plain);
            assertFalse(plain.isCancelled(), "with parallelResourceLookup off the original lookup runs");
        }
    }

    @Test
    void folderPackAnswersNamespacesListingsAndExistenceFromItsIndex() throws Throwable {
        MixinTestLoader.runWith(dir, ResourcePackCachingTest.class, "folderPackIndex", PathPackIndexMixin.class);
    }

    static void folderPackIndex(Path dir) throws Throwable {
        for (String file : FILES) write(dir.resolve("folder").resolve(file));
        PackResources pack = indexedPathPack("folder", dir.resolve("folder"));
        List<String> listed = new ArrayList<>();
        assertTrue(listIndexed(pack, "textures", listed));
        assertEquals(List.of("alpha:textures/a.png", "alpha:textures/sub/b.png"), listed);
        // "../beta" is refused by the path rules, so the index gives no answer and the call stays
        // uncancelled.
        assertFalse(listIndexed(pack, "../beta", listed), "a path the rules refuse is left to the original listing");
        IndexedPackResources indexed = (IndexedPackResources) pack;
        assertEquals(true, indexed.lightspeed$containsIndexed("assets", "alpha", "textures/a.png"));
        assertEquals(true, indexed.lightspeed$hasAnyUnder(PackType.CLIENT_RESOURCES, "alpha", "textures/sub"));
        assertNull(indexed.lightspeed$containsIndexed("assets", "alpha", "textures/z.png"), "a plain folder's miss stays unknown");

        Set<String> namespaces = pack.getNamespaces(PackType.CLIENT_RESOURCES);
        // Nothing has been recorded yet, so the cached-namespaces head injector does not cancel.
        assertFalse(cachedNamespaces(pack).isCancelled());
        // This stands in for the return injector: the set getNamespaces returned is recorded as
        // the cached answer.
        MixinTestLoader.call(pack, "lightspeed$recordNamespaces", PackType.CLIENT_RESOURCES,
                new CallbackInfoReturnable<>("getNamespaces", true, namespaces));
        // assertSame shows that the cache hands back the recorded set instance itself.
        assertSame(namespaces, cachedNamespaces(pack).getReturnValue());
        ((ICache) pack).lightspeed$persistAndClearCache();
        assertFalse(cachedNamespaces(pack).isCancelled());
    }

    /**
     * Calls the head injector of getNamespaces; it comes back cancelled, with the set as return
     * value, only when a set is cached for the type.
     */
    private static CallbackInfoReturnable<Set<String>> cachedNamespaces(PackResources pack) throws Throwable {
        CallbackInfoReturnable<Set<String>> head = new CallbackInfoReturnable<>("getNamespaces", true);
        MixinTestLoader.call(pack, "lightspeed$cachedNamespaces", PackType.CLIENT_RESOURCES, head);
        return head;
    }

    /** A path pack as PathPackIndexMixin binds it (its field initializers set here), indexed for "alpha". */
    private static PackResources indexedPathPack(String id, Path root) throws Throwable {
        // The pack is built outside woven construction, so the mixin fields it needs are filled
        // here by reflection before bindPath runs.
        PathPackResources pack = new PathPackResources(id, root);
        for (String field : List.of("lightspeed$namespaces", "lightspeed$existence")) {
            Field map = PathPackResources.class.getDeclaredField(field);
            map.setAccessible(true);
            map.set(pack, new ConcurrentHashMap<>());
        }
        Field validation = PathPackResources.class.getDeclaredField("lightspeed$validation");
        validation.setAccessible(true);
        validation.set(pack, new ResourcePathValidationCache());
        // bindPath is invoked the way the constructor's injector would call it. The helper then
        // waits until a "textures" listing is answered, which shows the index has been built.
        MixinTestLoader.call(pack, "lightspeed$bindPath", new CallbackInfo("<init>", false));
        await(() -> listIndexed(pack, "textures", new ArrayList<>()) ? true : null);
        return pack;
    }

    /** listResources as PathPackIndexMixin's HEAD injector weaves it: true when the index answered (cancelled). */
    private static boolean listIndexed(PackResources pack, String path, List<String> listed) {
        // A cancellable CallbackInfo is needed here, because cancellation is how the injector
        // signals that the index answered.
        CallbackInfo info = new CallbackInfo("listResources", true);
        try {
            MixinTestLoader.call(pack, "lightspeed$listIndexed", PackType.CLIENT_RESOURCES, "alpha", path,
                    (PackResources.ResourceOutput) (id, stream) -> listed.add(id.toString()), info);
        } catch (Throwable failure) {
            throw new AssertionError(failure);
        }
        return info.isCancelled();
    }

    @Test
    void zipPackListsFromTheSharedEntryIndexAndReopensAClosedZip() throws Throwable {
        MixinTestLoader.runWith(dir, ResourcePackCachingTest.class, "zipPackIndex", ZipPackIndexMixin.class,
                SharedZipFileAccessIndexMixin.class, SharedZipFileAccessAccessor.class);
    }

    static void zipPackIndex(Path dir) throws Throwable {
        FilePackResources.SharedZipFileAccess access = new FilePackResources.SharedZipFileAccess(zip(dir.resolve("pack.zip"), FILES).toFile());
        FilePackResources pack = new FilePackResources("zip", access, "");
        Operation<ZipFile> open = args -> ((SharedZipFileAccessAccessor) args[0]).lightspeed$getOrCreateZipFile();
        // The shared zip is opened and then closed, so openZip has to detect the closed handle and
        // open a new one.
        ZipFile closed = open.call(access);
        closed.close();
        ZipFile zip = (ZipFile) MixinTestLoader.call(pack, "lightspeed$openZip", access, open);
        assertNotSame(closed, zip);
        // The reopened zip must be usable: all 6 entries written from FILES are there.
        assertEquals(FILES.size(), zip.size());
        IndexedPackResources indexed = (IndexedPackResources) pack;
        assertNull(indexed.lightspeed$containsIndexed("assets", "alpha", "textures/a.png"), "no index before a listing");

        // The original enumeration answers null here, so an answer comes from the index.
        Operation<Enumeration<? extends ZipEntry>> none = args -> null;
        // listDirectory gives null until the shared entry index is built, so await polls for it.
        // The original enumeration is stubbed to null, so any answer must come from the index.
        Enumeration<?> listed = await(() -> {
            try {
                return (Enumeration<?>) MixinTestLoader.call(pack, "lightspeed$listDirectory", zip, none, PackType.CLIENT_RESOURCES, "alpha", "textures");
            } catch (Throwable failure) {
                throw new AssertionError(failure);
            }
        });
        assertEquals(List.of("assets/alpha/textures/a.png", "assets/alpha/textures/sub/b.png"),
                Collections.list(listed).stream().map(entry -> ((ZipEntry) entry).getName()).toList());
        // Zip indexes answer a miss with false, unlike a plain folder's null.
        assertEquals(false, indexed.lightspeed$containsIndexed("assets", "alpha", "textures/z.png"));
        assertEquals(false, indexed.lightspeed$hasAnyUnder(PackType.CLIENT_RESOURCES, "alpha", "sounds"));
        // Another pack over the same shared zip answers from its index at once.
        FilePackResources sibling = new FilePackResources("sibling", access, "");
        MixinTestLoader.call(sibling, "lightspeed$openZip", access, open);
        assertEquals(true, ((IndexedPackResources) sibling).lightspeed$containsIndexed("assets", "alpha", "textures/a.png"));

        pack.close();
        // clearSharedIndex is invoked as the injector on the access's close. After it the pack has
        // no index, so hasAnyUnder is null again.
        MixinTestLoader.call(access, "lightspeed$clearSharedIndex", new CallbackInfo("close", false));
        assertNull(indexed.lightspeed$hasAnyUnder(PackType.CLIENT_RESOURCES, "alpha", "textures"), "closing drops the index");
    }

    @Test
    void reloadListenersShareOneListingUntilTheManagerCloses() throws Throwable {
        MixinTestLoader.runWith(dir, ResourcePackCachingTest.class, "reloadListings", FileToIdConverterMixin.class,
                MultiPackResourceManagerMixin.class);
    }

    @SuppressWarnings("unchecked")
    static void reloadListings(Path dir) throws Throwable {
        for (String file : FILES) write(dir.resolve("folder").resolve(file));
        AtomicInteger walks = new AtomicInteger();
        // The subclass counts each real listResources walk, which shows when a listing was served
        // from the cache.
        PackResources pack = new PathPackResources("folder", dir.resolve("folder")) {
            @Override
            public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
                walks.incrementAndGet();
                super.listResources(type, namespace, path, output);
            }
        };
        MultiPackResourceManager manager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, List.of(pack));
        // These mixin fields are filled in by reflection, as the manager is built without its
        // initializers running.
        for (String field : List.of("lightspeed$listings", "lightspeed$stackListings")) {
            Field cache = MultiPackResourceManager.class.getDeclaredField(field);
            cache.setAccessible(true);
            cache.set(manager, new ConcurrentHashMap<>());
        }
        List<Object> listings = new ArrayList<>();
        // The manager is used twice, each time with a new converter, and then a
        // FallbackResourceManager that has no listing cache, whose expected answer is "original".
        for (ResourceManager resources : List.of(manager, manager, new FallbackResourceManager(PackType.CLIENT_RESOURCES, "beta"))) {
            // Two reload listeners with their own converters, then a manager without a listing cache.
            CallbackInfoReturnable<Map<ResourceLocation, Resource>> info = new CallbackInfoReturnable<>("listMatchingResources", true);
            // The listing holds only beta:models/m.json, the single file under a models folder.
            MixinTestLoader.call(FileToIdConverter.json("models"), "lightspeed$reuseReloadListing", resources, info);
            listings.add(info.isCancelled() ? info.getReturnValue().keySet().toString() : "original");
            // The returned map is cleared after use, yet the second listener still sees the entry,
            // so clearing a map handed out does not empty the shared listing.
            if (info.isCancelled()) info.getReturnValue().clear();
        }
        assertEquals(List.of("[beta:models/m.json]", "[beta:models/m.json]", "original"), listings);
        // The folder has two namespaces under assets, alpha and beta. The first listing walks each
        // once, giving 2, and the second listener adds no walk.
        assertEquals(2, walks.get(), "one walk per namespace");
        // releaseListings is invoked as the injector on the manager's close. Listing again
        // afterwards walks both namespaces once more, 2 + 2 = 4.
        MixinTestLoader.call(manager, "lightspeed$releaseListings", new CallbackInfo("close", false));
        ((ResourceListingCache) manager).lightspeed$listMatchingResources("models", ".json");
        assertEquals(4, walks.get(), "closing the manager drops its listings");

        // Merged listings of several namespaces run in a bulk scope, left again even when the listing fails.
        List<Boolean> bulk = new ArrayList<>();
        // This listing records whether a bulk scope is active and then fails, to check that the
        // scope is left even on error.
        Operation<Map<ResourceLocation, Resource>> listing = args -> {
            bulk.add(ResourceListingScope.bulk());
            throw new IllegalStateException("listing failed");
        };
        MultiPackResourceManager single = new MultiPackResourceManager(PackType.SERVER_DATA, List.of(pack));
        // manager lists client assets in two namespaces and so runs in a bulk scope. single lists
        // server data, where the folder has only data/alpha, so it does not, which gives true then
        // false.
        for (MultiPackResourceManager merged : List.of(manager, single)) {
            assertThrows(IllegalStateException.class, () -> MixinTestLoader.call(merged, "lightspeed$sortMergedListingOnce",
                    null, "models", (Predicate<ResourceLocation>) id -> true, listing));
        }
        assertEquals(List.of(true, false), bulk);
        // No bulk scope is left active after both failures.
        assertFalse(ResourceListingScope.bulk());
    }

    /**
     * A test entry. The filter component keeps the typed predicate so that lookupFiltered can test
     * a ResourceLocation with it.
     */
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

    /**
     * Each entry's content is its own name, written as bytes.
     */
    private static Path zip(Path zip, List<String> files) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (String file : files) {
                out.putNextEntry(new ZipEntry(file));
                out.write(file.getBytes());
            }
        }
        return zip;
    }

    /**
     * Creates the parent folders and writes the file's own name as its content.
     */
    private static void write(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, file.getFileName().toString());
    }

    /**
     * Polls every 10 ms and treats null as "not ready". It fails once 10 s have passed and returns
     * the first non-null value.
     */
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
        // The test's own class path is reloaded from scratch. The platform loader as parent keeps
        // the application's classes, and with them GlobalCache's state, out of the new loader.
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
                // join waits until persisted caches are loaded, so the queries below see any
                // snapshot a previous launch left behind.
                GlobalCache.loadPersistedCachesAsync().join();
                results.put("contains before walk", index.contains("assets/alpha/textures/a.png"));
                if (walk) {
                    // entries gives null until the zip index is built, so the listing is awaited.
                    results.put("listing", names(await(() -> index.entries(file, "assets/alpha/textures/"))));
                    results.put("namespaces", names(index.entries(file, "assets/")).stream()
                            .map(name -> name.split("/")[1]).distinct().sorted().toList());
                    // A null path records missing.png as a known miss, which the second launch
                    // expects to find loaded from disk.
                    pathPack.recordPath("assets/alpha/missing.png", null);
                    // The index call gives null until its snapshot is in place, so it is awaited
                    // before the path pack is asked about z.png.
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
                    // Finishing persists the caches under lightspeed-cache. File names are made
                    // relative and use '/' so that the comparison is the same on every platform.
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

/*
 * Decides whether a mod file or resource root is backed by exactly one jar or zip on the default
 * filesystem, and builds and caches a pack index for such files through EarlyModPackIndexEngine.
 * The single-jar test combines a source count from a bootstrap agent, when one is active, with
 * discovery attributes, the file extension and a comparison of the disk path with the union
 * filesystem's primary path. Results are kept in two static caches: indices per IModFile, and
 * single-jar filesystems mapped to their disk path. clearStartupCaches closes the cached archives
 * and drops both caches.
 */
package com.nordetix.lightspeed.startup.compat;

import com.nordetix.lightspeed.compat.bootstrap.BootstrapAgentBridge;

import cpw.mods.niofs.union.UnionFileSystem;
import cpw.mods.niofs.union.UnionPathFilter;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.server.packs.PackType;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.moddiscovery.locators.ModsFolderLocator;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;
import net.neoforged.neoforgespi.locating.ModFileDiscoveryAttributes;

public final class PackResourcesCacheSupport {
    /**
     * Filled lazily by getSingleJarModFilesystems and reset to null by clearStartupCaches. Threads
     * that race may each build a map; the later write is kept.
     */
    private static volatile Map<FileSystem, Path> singleJarModFilesystems;
    /**
     * Identity map whose values are either a ModPackIndex or the UNSUPPORTED_MOD_PACK sentinel, so
     * negative results are remembered too. The synchronized wrapper makes get and putIfAbsent
     * atomic, but iteration must hold the map's lock.
     */
    private static final Map<IModFile, Object> MOD_PACK_INDEX_CACHE = Collections.synchronizedMap(new IdentityHashMap<>());

    private PackResourcesCacheSupport() {
    }

    /**
     * Compares filesystem instances by reference, so a root counts only if it lives in the very
     * filesystem of the mod's jar root.
     */
    public static boolean sharesModFileSystem(final IModFile modFile, final Path root) {
        return modFile != null
            && modFile.getSecureJar() != null
            && root != null
            && root.getFileSystem() == modFile.getSecureJar().getRootPath().getFileSystem();
    }

    public static boolean isUnionFileSystem(final Path path) {
        return path != null && path.getFileSystem() instanceof UnionFileSystem;
    }

    public static EarlyModPackIndexEngine.ModPackIndex tryGetModPackIndex(final IModFile modFile) {
        if (modFile == null) {
            return null;
        }

        // A cached sentinel answers null without trying to build again.
        final Object cached = MOD_PACK_INDEX_CACHE.get(modFile);
        if (cached != null) {
            return cached == UNSUPPORTED_MOD_PACK ? null : (EarlyModPackIndexEngine.ModPackIndex) cached;
        }

        // A non-null diskPath implies getSecureJar returned non-null, which the condition on the
        // next line relies on.
        final Path diskPath = resolveSingleJarArchive(modFile);
        final EarlyModPackIndexEngine.ModPackIndex built = diskPath != null
            && modFile.getSecureJar().getRootPath().getFileSystem() instanceof final UnionFileSystem ufs
            ? EarlyModPackIndexEngine.buildFromUnionRoot(diskPath, createEntryFilter(ufs, diskPath))
            : null;
        // The index is built outside any lock, so two prewarm threads can build the same file at
        // once. putIfAbsent picks one winner, and a failed build is stored as the sentinel.
        final Object raced = MOD_PACK_INDEX_CACHE.putIfAbsent(modFile, built != null ? built : UNSUPPORTED_MOD_PACK);
        if (raced != null) {
            // Another thread stored its index first: that one is answered and this one closed.
            if (built != null) built.closeArchive();
            return raced == UNSUPPORTED_MOD_PACK ? null : (EarlyModPackIndexEngine.ModPackIndex) raced;
        }
        return built;
    }

    /**
     * Accepts only the root "/" of a single-source union filesystem whose primary path is on the
     * default filesystem. If a loaded mod file owns that filesystem, its cached index is reused.
     * Otherwise an index is built straight from the primary file and is not stored, so each call
     * builds it again.
     */
    public static EarlyModPackIndexEngine.ModPackIndex tryGetModPackIndex(final Path rootPath) {
        if (!isUnionFileSystemRoot(rootPath)) {
            return null;
        }

        final UnionFileSystem ufs = (UnionFileSystem) rootPath.getFileSystem();
        final Path primary = ufs.getPrimaryPath();
        if (primary == null
            || primary.getFileSystem() != FileSystems.getDefault()
            || !isSingleSource(rootPath)) {
            return null;
        }

        final ModList modList = ModList.get();
        if (modList != null) {
            for (final IModFileInfo fileInfo : modList.getModFiles()) {
                final IModFile modFile = fileInfo.getFile();
                if (modFile != null
                    && modFile.getSecureJar() != null
                    && modFile.getSecureJar().getRootPath().getFileSystem() == ufs) {
                    return tryGetModPackIndex(modFile);
                }
            }
        }
        return Files.isRegularFile(primary)
            ? EarlyModPackIndexEngine.buildFromUnionRoot(primary, createEntryFilter(ufs, primary))
            : null;
    }

    /**
     * Returns null for a null or empty map, or as soon as any non-null root is not single-source.
     * Null roots are skipped. Each union filesystem gets an entry filter based on its primary
     * path.
     */
    public static String[][] tryExtractSingleJarPack(final Map<PackType, Path> rootPathsByType) {
        if (rootPathsByType == null || rootPathsByType.isEmpty()) {
            return null;
        }

        for (final Path root : rootPathsByType.values()) {
            if (root != null && !isSingleSource(root)) {
                return null;
            }
        }

        return EarlyModPackIndexEngine.extractSingleJarPack(
            rootPathsByType,
            getSingleJarModFilesystems(),
            ufs -> createEntryFilter(ufs, ufs.getPrimaryPath())
        );
    }

    /**
     * A marker compared by reference that stands for a mod file that cannot be indexed.
     */
    private static final Object UNSUPPORTED_MOD_PACK = new Object();

    private static boolean isUnionFileSystemRoot(final Path path) {
        if (path == null || (!(path.getFileSystem() instanceof UnionFileSystem))) {
            return false;
        }

        // Only the filesystem root normalizes to zero name elements. "/" passes, but "/assets" has
        // a count of 1 and is rejected.
        final Path normalized = path.toAbsolutePath().normalize();
        return normalized.getNameCount() == 0;
    }

    private static boolean isSingleSource(final Path path) {
        if (path == null || !(path.getFileSystem() instanceof final UnionFileSystem ufs)) {
            return false;
        }

        // With the bootstrap agent active, prefer its source count when it reports one.
        if (Boolean.getBoolean("lightspeed.bootstrapAgent.active")) {
            ufs.getPath("/");
            final int agentSources = BootstrapAgentBridge.resourceRootSourceCount(path);
            // -1 means the agent has no count for this path, so the answer falls back to
            // membership in the single-jar filesystem map.
            if (agentSources != -1) {
                return agentSources == 1;
            }
        }
        return getSingleJarModFilesystems().containsKey(ufs);
    }

    private static boolean isSingleSourceModFile(final IModFile modFile, final Path root) {
        // With the bootstrap agent active, prefer its source count when it reports one.
        if (Boolean.getBoolean("lightspeed.bootstrapAgent.active")
            && root.getFileSystem() instanceof final UnionFileSystem ufs) {
            ufs.getPath("/");
            final int agentSources = BootstrapAgentBridge.resourceRootSourceCount(root);
            if (agentSources != -1) {
                return agentSources == 1;
            }
        }

        final ModFileDiscoveryAttributes attrs = modFile.getDiscoveryAttributes();
        // A file with a parent was found inside another mod file, and a file with no locator
        // cannot be classified, so both are treated as not single-source.
        if (attrs == null || attrs.parent() != null || attrs.locator() == null) {
            return false;
        }

        final Class<?> locatorClass = attrs.locator().getClass();
        final String locatorName = locatorClass.getName();
        // FML built-in locators: use class identity (not just name) so a fake
        // package like net.neoforged.fml.loading.evil.ModsFolderLocator is rejected.
        if (locatorName.startsWith("net.neoforged.fml.loading.")) {
            return locatorClass == ModsFolderLocator.class
                || "net.neoforged.fml.loading.moddiscovery.locators.MavenDirectoryLocator".equals(locatorName);
        }
        // Other locators: accept only mod files that are .jar or .zip archives.
        return hasJarExtension(modFile.getFilePath());
    }

    private static boolean hasJarExtension(final Path path) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        // Lowercases with Locale.ROOT, so "Foo.JAR" matches ".jar" whatever the default locale is.
        final String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".jar") || name.endsWith(".zip");
    }

    public static boolean hasSingleJarModRoot(final IModFile modFile) {
        return resolveSingleJarArchive(modFile) != null;
    }

    public static void clearStartupCaches() {
        // Holds the synchronized map's own lock, which iteration over values() requires. Each real
        // index has its archive closed before the map is cleared; the sentinel is skipped by the
        // instanceof test.
        synchronized (MOD_PACK_INDEX_CACHE) {
            for (final Object value : MOD_PACK_INDEX_CACHE.values()) {
                if (value instanceof final EarlyModPackIndexEngine.ModPackIndex index) {
                    index.closeArchive();
                }
            }
            MOD_PACK_INDEX_CACHE.clear();
        }
        // The next call to getSingleJarModFilesystems then rediscovers from ModList.
        singleJarModFilesystems = null;
    }

    private static Predicate<String> createEntryFilter(final UnionFileSystem ufs, final Path basePath) {
        // Returns null when there is no union filesystem or it has no filter. Otherwise each entry
        // name is tested against basePath by the filesystem's filter.
        final UnionPathFilter filter = ufs == null ? null : ufs.getFilesystemFilter();
        if (filter == null) {
            return null;
        }
        return entry -> filter.test(entry, basePath);
    }

    public static void runGenerationTasks(final List<Runnable> tasks) {
        EarlyModPackIndexEngine.runGenerationTasks(tasks);
    }

    private static boolean isCoreUnionModFile(final IModFile modFile) {
        // A file that carries the minecraft, neoforge or forge mod id is never treated as a
        // single-jar mod.
        for (final IModInfo info : modFile.getModInfos()) {
            final String modId = info.getModId();
            if ("minecraft".equals(modId) || "neoforge".equals(modId) || "forge".equals(modId)) {
                return true;
            }
        }
        return false;
    }

    private static Path resolveSingleJarArchive(final IModFile modFile) {
        if (modFile == null || modFile.getSecureJar() == null || isCoreUnionModFile(modFile)) {
            return null;
        }

        final Path root = modFile.getSecureJar().getRootPath();
        final Path diskPath = modFile.getFilePath();
        // Returns the disk path only if every check holds and it equals the union filesystem's
        // primary path after both are made absolute and normalized. For example, mods/foo.jar as
        // both disk path and primary path is returned, while a different primary path gives null.
        return root != null
            && diskPath != null
            && root.getFileSystem() instanceof final UnionFileSystem ufs
            && isSingleSourceModFile(modFile, root)
            && diskPath.getFileSystem() == FileSystems.getDefault()
            && Files.isRegularFile(diskPath)
            && diskPath.toAbsolutePath().normalize().equals(ufs.getPrimaryPath().toAbsolutePath().normalize())
            ? diskPath
            : null;
    }

    private static Map<FileSystem, Path> getSingleJarModFilesystems() {
        Map<FileSystem, Path> cached = singleJarModFilesystems;
        if (cached != null) {
            return cached;
        }

        final ModList modList = ModList.get();
        if (modList == null) {
            // Without a ModList this returns an empty map and caches nothing, so a later call can
            // still discover.
            return Map.of();
        }

        final Map<FileSystem, Path> discovered = new IdentityHashMap<>();
        for (final IModFileInfo fileInfo : modList.getModFiles()) {
            final IModFile modFile = fileInfo.getFile();
            final Path diskPath = resolveSingleJarArchive(modFile);
            if (diskPath != null) {
                // Keyed by the union filesystem instance of the mod's jar root, which
                // isSingleSource looks up by reference.
                discovered.put(modFile.getSecureJar().getRootPath().getFileSystem(), diskPath);
            }
        }
        singleJarModFilesystems = discovered;
        return discovered;
    }
}

/*
 * Narrows the ZIP pack's directory walks to the entries under the requested prefix, using a
 * resource index, instead of enumerating the whole archive. Opening the zip records the access
 * object; when it implements SharedZipIndexHolder, that object owns the index, and otherwise the
 * pack builds its own fallback index on first use. The listing wraps use the index only when
 * caching is on and FusionPackCompat reports no overrides for this pack. The lookup methods only
 * read an index that is already loaded, and they answer null to mean "unknown", so callers take
 * the vanilla route.
 */
package com.nordetix.lightspeed.mixin.resources;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.cache.resource.SharedZipIndexHolder;
import com.nordetix.lightspeed.cache.resource.ZipResourceIndex;
import com.nordetix.lightspeed.compat.FusionPackCompat;
import com.nordetix.lightspeed.interfaces.IndexedPackResources;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Mixin(FilePackResources.class)
public abstract class ZipPackIndexMixin implements IndexedPackResources {
    /**
     * Path of this pack inside the archive; lightspeed$prefix joins it to every index key.
     */
    @Shadow
    @Final
    private String prefix;

    /**
     * Set from the first access object that implements SharedZipIndexHolder. Once set,
     * lightspeed$index and lightspeed$loadedIndex read through it instead of the fallback.
     */
    @Unique
    private volatile SharedZipIndexHolder lightspeed$sharedAccess;

    /**
     * Built lazily only while no holder is recorded. It is volatile so the double-checked build in
     * lightspeed$index publishes a fully constructed index.
     */
    @Unique
    private volatile ZipResourceIndex lightspeed$fallbackIndex;

    @WrapOperation(
            method = "listResources",
            at = @At(value = "INVOKE", target = "Ljava/util/zip/ZipFile;entries()Ljava/util/Enumeration;")
    )
    private Enumeration<? extends ZipEntry> lightspeed$listDirectory(
            ZipFile zip,
            Operation<Enumeration<? extends ZipEntry>> original,
            @Local(argsOnly = true) PackType type,
            @Local(argsOnly = true, ordinal = 0) String namespace,
            @Local(argsOnly = true, ordinal = 1) String directory
    ) {
        // With caching off or overrides reported, the unfiltered vanilla enumeration is returned.
        if (!GlobalCache.isEnabled || !GlobalCache.shouldCacheWalkedPaths || FusionPackCompat.hasOverrides(this)) {
            return original.call(zip);
        }

        // The trailing slash limits the prefix to whole directory names. Example: namespace
        // "minecraft" and directory "textures" give getDirectory() + "/minecraft/textures/". A
        // null or empty directory gives getDirectory() + "/minecraft/".
        String sub = (directory == null || directory.isEmpty())
                ? type.getDirectory() + "/" + namespace + "/"
                : type.getDirectory() + "/" + namespace + "/" + directory + "/";
        // Builds the index on first call if needed, then returns only the entries that start with
        // the prefixed path, or null.
        Enumeration<? extends ZipEntry> selected = lightspeed$index(zip).entries(zip, lightspeed$prefix(sub));

        // Fall back to the vanilla enumeration when the index cannot serve this prefix.
        return selected != null ? selected : original.call(zip);
    }

    @WrapOperation(
            method = "getNamespaces",
            at = @At(value = "INVOKE", target = "Ljava/util/zip/ZipFile;entries()Ljava/util/Enumeration;")
    )
    private Enumeration<? extends ZipEntry> lightspeed$listNamespaces(
            ZipFile zip,
            Operation<Enumeration<? extends ZipEntry>> original,
            @Local(argsOnly = true) PackType type
    ) {
        if (!GlobalCache.isEnabled || !GlobalCache.shouldCacheWalkedPaths || FusionPackCompat.hasOverrides(this)) {
            return original.call(zip);
        }

        // Type directory "assets" gives the prefix "assets/", which matches entries of every
        // namespace below it.
        Enumeration<? extends ZipEntry> selected = lightspeed$index(zip)
                .entries(zip, lightspeed$prefix(type.getDirectory() + "/"));
        return selected != null ? selected : original.call(zip);
    }

    @WrapOperation(
            method = {"getNamespaces", "listResources", "getResource(Ljava/lang/String;)Lnet/minecraft/server/packs/resources/IoSupplier;"},
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/packs/FilePackResources$SharedZipFileAccess;getOrCreateZipFile()Ljava/util/zip/ZipFile;"
            )
    )
    private ZipFile lightspeed$openZip(
            @Coerce Object access,
            Operation<ZipFile> original
    ) {
        // Captured before the original call, so the holder is known even on the first open of the
        // zip.
        if (lightspeed$sharedAccess == null && access instanceof SharedZipIndexHolder holder) {
            lightspeed$sharedAccess = holder;
        }

        ZipFile zip = original.call(access);

        if (GlobalCache.isEnabled && zip != null) {
            try {
                // A closed ZipFile throws here; reset the accessor and reopen it.
                zip.size();
            } catch (IllegalStateException closed) {
                // Closing through the accessor clears the cached ZipFile, so the next getOrCreate
                // opens a fresh one.
                SharedZipFileAccessAccessor lifetime = (SharedZipFileAccessAccessor) access;
                lifetime.lightspeed$close();
                return lifetime.lightspeed$getOrCreateZipFile();
            }
        }
        return zip;
    }

    @Override
    public Boolean lightspeed$containsIndexed(String type, String namespace, String path) {
        // Only plain ZIP packs, not subclasses, are answered from the index.
        if (((Object) this).getClass() != FilePackResources.class) {
            return null;
        }
        // Never builds an index, so this query cannot force a full archive scan; with no index it
        // returns null.
        ZipResourceIndex index = lightspeed$loadedIndex();
        return index == null ? null : index.contains(lightspeed$prefix(type + "/" + namespace + "/" + path));
    }

    @Override
    public Boolean lightspeed$hasAnyUnder(PackType type, String namespace, String path) {
        if (!GlobalCache.isEnabled || !GlobalCache.shouldCacheWalkedPaths || ((Object) this).getClass() != FilePackResources.class
                || FusionPackCompat.hasOverrides(this)) {
            return null;
        }
        ZipResourceIndex index = lightspeed$loadedIndex();
        if (index == null) {
            return null;
        }
        // Example: path "textures" gives "assets/minecraft/textures" for client resources; no
        // slash is appended here.
        String sub = (path == null || path.isEmpty())
                ? type.getDirectory() + "/" + namespace + "/"
                : type.getDirectory() + "/" + namespace + "/" + path;
        return index.hasAnyUnder(lightspeed$prefix(sub));
    }

    @Unique
    private ZipResourceIndex lightspeed$index(ZipFile zip) {
        SharedZipIndexHolder holder = lightspeed$sharedAccess;
        // The holder creates or reuses the index for this zip, so the fallback field is not
        // touched.
        if (holder != null) return holder.lightspeed$getOrCreateZipIndex(zip);

        ZipResourceIndex current = lightspeed$fallbackIndex;
        if (current == null) {
            // The second read inside the lock stops two threads that both saw null from each
            // building an index.
            synchronized (this) {
                current = lightspeed$fallbackIndex;
                if (current == null) {
                    current = new ZipResourceIndex(zip);
                    lightspeed$fallbackIndex = current;
                }
            }
        }
        return current;
    }

    @Unique
    private ZipResourceIndex lightspeed$loadedIndex() {
        SharedZipIndexHolder holder = lightspeed$sharedAccess;
        // Null when no holder is recorded and no fallback index has been built yet.
        return holder != null ? holder.lightspeed$getLoadedZipIndex() : lightspeed$fallbackIndex;
    }

    @Unique
    private String lightspeed$prefix(String path) {
        // Example: prefix "x" and path "assets/" give "x/assets/". An empty prefix
        // leaves the path unchanged.
        return prefix.isEmpty() ? path : prefix + "/" + path;
    }
}

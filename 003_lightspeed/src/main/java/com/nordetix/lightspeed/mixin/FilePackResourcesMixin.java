/*
 * Speeds up resource listing in zip-backed packs by answering getResources from a cached list of
 * entries instead of letting the original method run. When CacheControl.enabled is set, the first
 * call for a pack type collects every non-directory, non-.mcmeta entry of the archive once and
 * stores it in zipEntriesByType. Later calls filter that list by path prefix, depth and the
 * caller's file-name predicate, then cancel the original method with the result. When caching is
 * off, the original method runs unchanged.
 */
package com.nordetix.lightspeed.mixin;

import com.nordetix.lightspeed.cache.CacheControl;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FilePackResources.class)
public abstract class FilePackResourcesMixin {

    @Shadow
    protected abstract ZipFile m_10247_() throws IOException;

    /**
     * Keyed by pack type, filled lazily by the first getResources call for that type and reused by
     * all later calls on this pack.
     */
    private final Map<PackType, List<ZipEntry>> zipEntriesByType = Maps.newConcurrentMap();

    @Inject(method = "getResources", at = @At(value = "HEAD"), cancellable = true)
    public void collectZipResources(PackType packTypeIn, String namespaceIn, String pathIn, int maxDepthIn, Predicate<String> filterIn, CallbackInfoReturnable<Collection<ResourceLocation>> cir) {

        if (!CacheControl.enabled) {
            return;
        }

        ZipFile zipFile;
        try {
            // The shadowed method supplies the open archive; if it throws, the query answers with
            // an empty set instead of propagating the error.
            zipFile = m_10247_();
        } catch (IOException e) {
            cir.setReturnValue(Collections.emptySet());
            return;
        }

        // For namespace "minecraft" and path "textures", pathPrefix becomes the m_10305_ value
        // followed by "/minecraft/textures/".
        String namespacePrefix = packTypeIn.m_10305_() + "/" + namespaceIn + "/";
        String pathPrefix = namespacePrefix + pathIn + "/";

        List<ZipEntry> entries = zipEntriesByType.get(packTypeIn);

        // The cached list holds every file entry of the pack; namespace and path are matched per call
        if (entries == null) {
            entries = zipFile.stream()
                    .filter(zipEntry -> !zipEntry.isDirectory())
                    .filter(zipEntry -> !zipEntry.getName().endsWith(".mcmeta"))
                    .collect(Collectors.toList());

            zipEntriesByType.put(packTypeIn, entries);
        }

        cir.setReturnValue(entries.stream()
                .filter(zipEntry -> zipEntry.getName().startsWith(pathPrefix))
                .map(zipEntry -> {
                    // The namespace prefix is stripped, so an entry ending in
                    // "/minecraft/textures/block/stone.png" yields "textures/block/stone.png",
                    // which splits into 3 parts.
                    String pathName = zipEntry.getName().substring(namespacePrefix.length());
                    String[] splitPathName = pathName.split("/");
                    // With 3 parts, maxDepthIn 2 keeps the entry (3 is not below 3), while
                    // maxDepthIn 3 drops it (3 < 4).
                    if (splitPathName.length < maxDepthIn + 1) {
                        return null;
                    }
                    // Only the last segment, the file name, is passed to the caller's predicate.
                    if (filterIn.test(splitPathName[splitPathName.length - 1])) {
                        return new ResourceLocation(namespaceIn, pathName);
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet())
        );
    }
}

/*
 * Speeds up zip-backed resource packs while GlobalCache is enabled. listResources and
 * getNamespaces get their zip entries from a prefix index instead of scanning the whole archive. A
 * zip that getOrCreateZipFile returns already closed is reopened. Resource suppliers made from an
 * indexed listing can still read after the zip closes. The index is built lazily per ZipFile, is
 * dropped on close and on persistAndClearCache, and backs the nullable lookups
 * lightspeed$containsIndexed and lightspeed$hasAnyUnder. Within one listResources call,
 * lightspeed$listEntries hands a flag to lightspeed$reopenResource through the shared
 * "lightspeed$reopenZip" local.
 */
package com.nordetix.lightspeed.mixin.resources;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.cache.resource.OrderedZipEntryIndex;
import com.nordetix.lightspeed.compat.FusionPackCompat;
import com.nordetix.lightspeed.interfaces.IPackResources;
import com.nordetix.lightspeed.interfaces.IndexedPackResources;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalBooleanRef;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FilePackResources.class)
public abstract class ForgeFilePackResourcesMixin implements IPackResources, IndexedPackResources {

    /**
     * The pack's cached zip. lightspeed$reopenClosedZip writes null here so that the second
     * getOrCreateZipFile call builds a new zip instead of handing back the closed one.
     */
    @Shadow
    @Nullable
    private ZipFile f_10233_;

    @Unique
    private volatile OrderedZipEntryIndex lightspeed$entries;

    /**
     * Registration depends on GlobalCache.isEnabled at construction time, so a pack built while it
     * is off is never added.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    public void initReturnInjected(String name, File file, boolean builtin, CallbackInfo ci) {
        if (GlobalCache.isEnabled) {
            GlobalCache.add(this);
        }
    }

    @WrapOperation(
        method = {"listResources", "getNamespaces"},
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/packs/FilePackResources;getOrCreateZipFile()Ljava/util/zip/ZipFile;"
        )
    )
    private ZipFile lightspeed$reopenClosedZip(FilePackResources resources, Operation<ZipFile> original) {
        ZipFile zipFile = original.call(resources);
        // The closed check runs only when the cache is on and no Fusion overrides exist. Otherwise
        // the original zip, open or not, is returned unchanged.
        if (GlobalCache.isEnabled
            && zipFile != null
            && !lightspeed$isOpen(zipFile)
            && !FusionPackCompat.hasOverrides(this)) {
            this.f_10233_ = null;
            return original.call(resources);
        }
        return zipFile;
    }

    @WrapOperation(
        method = "listResources",
        at = @At(
            value = "INVOKE",
            target = "Ljava/util/zip/ZipFile;entries()Ljava/util/Enumeration;",
            remap = false
        )
    )
    private Enumeration<? extends ZipEntry> lightspeed$listEntries(
        ZipFile zipFile,
        Operation<Enumeration<? extends ZipEntry>> original,
        PackType type,
        String namespace,
        String path,
        PackResources.ResourceOutput output,
        @Share("lightspeed$reopenZip") LocalBooleanRef reopenZip
    ) {
        Enumeration<? extends ZipEntry> entries = original.call(zipFile);
        // Falls back to the full enumeration when the cache is off, when there is no type, or when
        // OrderedZipEntryIndex.supports rejects this zip or enumeration.
        if (!GlobalCache.isEnabled
            || type == null
            || !OrderedZipEntryIndex.supports(zipFile, entries)) {
            return entries;
        }

        // The trailing slash keeps the prefix from matching sibling folders whose names merely
        // start with the same path.
        String prefix = type.m_10305_() + "/" + namespace + "/" + path + "/";
        Enumeration<? extends ZipEntry> selected = lightspeed$getEntries(zipFile).select(prefix, entries);
        // The flag is true only when select returned a new enumeration, meaning the index
        // answered. With the full enumeration, suppliers stay unwrapped.
        reopenZip.set(selected != entries && !FusionPackCompat.hasOverrides(this));
        return selected;
    }

    @WrapOperation(
        method = "getNamespaces",
        at = @At(
            value = "INVOKE",
            target = "Ljava/util/zip/ZipFile;entries()Ljava/util/Enumeration;",
            remap = false
        )
    )
    private Enumeration<? extends ZipEntry> lightspeed$namespaceEntries(
        ZipFile zipFile,
        Operation<Enumeration<? extends ZipEntry>> original,
        PackType type
    ) {
        Enumeration<? extends ZipEntry> entries = original.call(zipFile);
        if (GlobalCache.isEnabled
            && type != null
            && OrderedZipEntryIndex.supports(zipFile, entries)) {
            // The prefix has no namespace, so every entry under the type folder is offered to
            // getNamespaces.
            return lightspeed$getEntries(zipFile).select(type.m_10305_() + "/", entries);
        }
        return entries;
    }

    @WrapOperation(
        method = "listResources",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/packs/resources/IoSupplier;create(Ljava/util/zip/ZipFile;Ljava/util/zip/ZipEntry;)Lnet/minecraft/server/packs/resources/IoSupplier;"
        )
    )
    private IoSupplier<InputStream> lightspeed$reopenResource(
        ZipFile zipFile,
        ZipEntry zipEntry,
        Operation<IoSupplier<InputStream>> original,
        @Share("lightspeed$reopenZip") LocalBooleanRef reopenZip
    ) {
        IoSupplier<InputStream> supplier = original.call(zipFile, zipEntry);
        // A false flag or a null supplier is passed through as is.
        if (!reopenZip.get() || supplier == null) {
            return supplier;
        }
        // The supplier may run after the zip it captured was closed, the pack's close() included.
        // In that case the same entry name is read from a zip the supplier opens for itself and
        // the stream closes, so no handle is left in a closed pack. If the zip cannot be opened or
        // the entry is gone, a FileNotFoundException names the resource.
        return () -> {
            // While the captured zip is still open, the original supplier does the read.
            if (lightspeed$isOpen(zipFile)) {
                return supplier.m_247737_();
            }

            ZipFile reopened;
            try {
                reopened = new ZipFile(zipFile.getName());
            } catch (IOException e) {
                throw lightspeed$missingResource(zipEntry);
            }
            ZipEntry reopenedEntry = reopened.getEntry(zipEntry.getName());
            if (reopenedEntry == null) {
                reopened.close();
                throw lightspeed$missingResource(zipEntry);
            }
            // Closing the returned stream also closes the privately opened zip, even if the inner
            // close throws.
            return new FilterInputStream(reopened.getInputStream(reopenedEntry)) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        reopened.close();
                    }
                }
            };
        };
    }

    /**
     * Clearing at the head stops the lookup methods from answering from the index while the zip is
     * closing.
     */
    @Inject(method = "close", at = @At("HEAD"))
    public void closeHeadInjected(CallbackInfo ci) {
        lightspeed$clearIndex();
    }

    /**
     * Clearing again at return drops any index that a concurrent listing rebuilt during close.
     */
    @Inject(method = "close", at = @At("RETURN"))
    private void lightspeed$closed(CallbackInfo ci) {
        lightspeed$clearIndex();
    }

    @Unique
    private OrderedZipEntryIndex lightspeed$getEntries(ZipFile zipFile) {
        // Double-checked lazy build. matches(zipFile) forces a rebuild when the pack has moved to
        // a reopened ZipFile, so a stale index for the old handle is never reused.
        OrderedZipEntryIndex entries = this.lightspeed$entries;
        if (entries != null && entries.matches(zipFile)) {
            return entries;
        }

        synchronized (this) {
            entries = this.lightspeed$entries;
            if (entries == null || !entries.matches(zipFile)) {
                entries = OrderedZipEntryIndex.create(zipFile);
                this.lightspeed$entries = entries;
            }
            return entries;
        }
    }

    @Unique
    private synchronized void lightspeed$clearIndex() {
        this.lightspeed$entries = null;
    }

    @Unique
    private static boolean lightspeed$isOpen(ZipFile zipFile) {
        try {
            zipFile.size();
            return true;
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    @Unique
    private static FileNotFoundException lightspeed$missingResource(ZipEntry entry) {
        String name = entry.getName();
        int typeEnd = name.indexOf('/');
        int namespaceEnd = name.indexOf('/', typeEnd + 1);
        ResourceLocation location = ResourceLocation.m_214293_(
            name.substring(typeEnd + 1, namespaceEnd),
            name.substring(namespaceEnd + 1)
        );
        return new FileNotFoundException(location.toString());
    }

    @Override
    public Boolean lightspeed$containsIndexed(String typePrefix, String namespace, String normalizedPath) {
        if (!GlobalCache.isEnabled || FusionPackCompat.hasOverrides(this)) {
            return null;
        }
        OrderedZipEntryIndex entries = this.lightspeed$entries;
        return entries == null ? null : entries.contains(typePrefix + "/" + namespace + "/" + normalizedPath);
    }

    @Override
    public Boolean lightspeed$hasAnyUnder(PackType packType, String namespace, String normalizedPathPrefix) {
        if (!GlobalCache.isEnabled || FusionPackCompat.hasOverrides(this)) {
            return null;
        }
        OrderedZipEntryIndex entries = this.lightspeed$entries;
        if (entries == null) {
            return null;
        }
        // A null or empty path prefix leaves no trailing segment, so the check covers the whole
        // namespace folder.
        String prefix = normalizedPathPrefix == null || normalizedPathPrefix.isEmpty()
            ? packType.m_10305_() + "/" + namespace
            : packType.m_10305_() + "/" + namespace + "/" + normalizedPathPrefix;
        return entries.hasAnyUnder(prefix);
    }

    @Override
    public void lightspeed$persistAndClearCache() {
        this.lightspeed$clearIndex();
    }

}

/*
 * Attaches a zip resource index to each shared zip access. The index is built lazily on first
 * request from the given zip file. It is discarded when the access closes, so a later request
 * builds a new one.
 */
package com.nordetix.lightspeed.mixin.resources;

import com.nordetix.lightspeed.cache.resource.SharedZipIndexHolder;
import com.nordetix.lightspeed.cache.resource.ZipResourceIndex;

import java.util.zip.ZipFile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.server.packs.FilePackResources$SharedZipFileAccess")
public abstract class SharedZipFileAccessIndexMixin implements SharedZipIndexHolder {

    /**
     * Volatile so a thread that sees a non-null index also sees it fully built.
     */
    @Unique
    private volatile ZipResourceIndex lightspeed$sharedIndex;

    // Double-checked locking so the index is built once per shared zip
    @Override
    public ZipResourceIndex lightspeed$getOrCreateZipIndex(ZipFile zipFile) {
        ZipResourceIndex index = this.lightspeed$sharedIndex;
        if (index == null) {
            synchronized (this) {
                // Read again under the lock because another thread may have built the index while
                // this one waited.
                index = this.lightspeed$sharedIndex;
                if (index == null) {
                    // The zipFile argument is used only by the call that builds the index, and
                    // later calls ignore it.
                    index = new ZipResourceIndex(zipFile);
                    this.lightspeed$sharedIndex = index;
                }
            }
        }
        return index;
    }

    @Override
    public ZipResourceIndex lightspeed$getLoadedZipIndex() {
        // May return null before the first build or after close.
        return this.lightspeed$sharedIndex;
    }

    @Inject(method = "close", at = @At("TAIL"))
    private void lightspeed$clearSharedIndex(CallbackInfo ci) {
        // Runs at TAIL, after the original close has finished, so the next getOrCreate call
        // rebuilds the index.
        this.lightspeed$sharedIndex = null;
    }
}

/*
 * Exposes the shared zip access's lazy zip opener and its close method, so other code can open or
 * release the archive directly.
 */
package com.nordetix.lightspeed.mixin.resources;

import java.util.zip.ZipFile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(targets = "net.minecraft.server.packs.FilePackResources$SharedZipFileAccess")
public interface SharedZipFileAccessAccessor {

    @Invoker("getOrCreateZipFile")
    ZipFile lightspeed$getOrCreateZipFile();

    @Invoker("close")
    void lightspeed$close();
}

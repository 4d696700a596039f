/*
 * Declares one method that takes a pack type, a namespace and the existing packs, and returns a
 * list of pack resources.
 */
package com.nordetix.lightspeed.interfaces;

import java.util.Collection;
import java.util.List;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public interface NamespaceFilteredPack {
    List<PackResources> lightspeed$candidatesForStack(
            PackType type,
            String namespace,
            Collection<PackResources> existingPacks
    );
}

/*
 * Exposes a pack's name, its resources and a filter through prefixed accessor methods.
 */
package com.nordetix.lightspeed.cache.resource;

import java.util.function.Predicate;

import net.minecraft.server.packs.PackResources;

public interface ResourcePackEntry {
   String lightspeed$name();
   PackResources lightspeed$resources();
   Predicate<?> lightspeed$filter();
}

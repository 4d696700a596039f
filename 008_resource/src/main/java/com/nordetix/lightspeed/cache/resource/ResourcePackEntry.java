package com.nordetix.lightspeed.cache.resource;

import java.util.function.Predicate;

import net.minecraft.class_3262;

/** Accessors for a resource pack entry's name, resources and filter. */
public interface ResourcePackEntry {
	/**
	 * Predicate<?> accepts only null unless callers cast it first.
	 */
	String lightspeed$name(); class_3262 lightspeed$resources(); Predicate<?> lightspeed$filter();
}

package com.nordetix.lightspeed.cache.resource;

import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.IoSupplier;

/** Emits listing results through Minecraft's normal resource callback. */
public final class ResourceOutputEmitter {
	private ResourceOutputEmitter() {}

	/**
	 * Returns false and never calls the output when namespace and path don't form a valid
	 * ResourceLocation (tryBuild gives null).
	 */
	public static boolean emit(String namespace, String path, IoSupplier<InputStream> stream, PackResources.ResourceOutput output) {
		ResourceLocation id = ResourceLocation.tryBuild(namespace, path);
		if (id == null) return false;
		output.accept(id, stream);
		return true;
	}

	/**
	 * Yields null for anything that is not a ResourceLocation, including null.
	 */
	public static String namespace(Object id) {
		return id instanceof ResourceLocation identifier ? identifier.getNamespace() : null;
	}

	public static String path(Object id) {
		return id instanceof ResourceLocation identifier ? identifier.getPath() : null;
	}
}

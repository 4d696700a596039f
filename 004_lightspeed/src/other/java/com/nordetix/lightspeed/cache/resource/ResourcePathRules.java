/*
 * Applies two vanilla rules: whether a resource path decomposes cleanly, and which walked files
 * count as resources.
 */
package com.nordetix.lightspeed.cache.resource;

import com.mojang.serialization.DataResult;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.util.FileUtil;

/** Centralizes Minecraft's resource-path validation and file-admission rules. */
public final class ResourcePathRules {
	private ResourcePathRules() {}

	/**
	 * Gives an empty Optional when the path is valid, otherwise the error message.
	 */
	public static Optional<String> error(String path) {
		return FileUtil.decomposePath(path).error().map(DataResult.Error::message);
	}

	/**
	 * Only regular files pass; ".ds_store" in any letter case is dropped only inside an IDE.
	 */
	public static boolean includeFile(Path file, BasicFileAttributes attributes) {
		return attributes.isRegularFile()
				&& (!SharedConstants.IS_RUNNING_IN_IDE
				|| !file.getFileName().toString().equalsIgnoreCase(".ds_store"));
	}
}

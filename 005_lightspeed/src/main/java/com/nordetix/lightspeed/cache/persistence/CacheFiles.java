package com.nordetix.lightspeed.cache.persistence;

import com.nordetix.lightspeed.platform.LoaderEnvironment;

import java.nio.file.Path;

/** Names of the files GlobalCache persists, under {@code <game dir>/lightspeed-cache}. */
public final class CacheFiles {
    public static final String ROOT_DIR = "lightspeed-cache";
    /** One file per pack identity: which resource paths were found or missed. */
    public static final String HAS_RESOURCE_CACHE_DIR = "has-resource-v1";
    /** The namespaces of every pack identity. */
    public static final String NAMESPACES_FILE = "pack-namespaces-v1.bin";
    /** The walked resource paths of every pack identity. */
    public static final String RESOURCE_LISTS_FILE = "pack-resource-lists-v1.bin";

    private CacheFiles() {
    }

    public static Path root() {
        return LoaderEnvironment.gameDirectory().resolve(ROOT_DIR);
    }
}

package com.nordetix.lightspeed.cache.resource;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Remembers ResourcePathRules.error per path, so a path asked about again is not decomposed again. */
public final class ResourcePathValidationCache {
    private final Map<String, Optional<String>> errors = new ConcurrentHashMap<>();

    public Optional<String> error(String path) {
        return errors.computeIfAbsent(path, ResourcePathRules::error);
    }
}

/*
 * Adapts a namespace and relative path into a class_2960 and passes it, with the stream supplier,
 * to a class_7664 output.
 */
package com.nordetix.lightspeed.cache.resource;

import java.io.InputStream;

import net.minecraft.class_2960;
import net.minecraft.class_3262;
import net.minecraft.class_7367;

public final class ResourceOutputEmitter {

    private ResourceOutputEmitter() {}

    public static boolean emit(
            final String namespace,
            final String path,
            final class_7367<InputStream> stream,
            final class_3262.class_7664 output) {
        // When method_43902 returns null, nothing is emitted and false is returned, which callers
        // can count as an invalid path.
        final class_2960 location = class_2960.method_43902(namespace, path);
        if (location == null) return false;
        output.accept(location, stream);
        return true;
    }
}

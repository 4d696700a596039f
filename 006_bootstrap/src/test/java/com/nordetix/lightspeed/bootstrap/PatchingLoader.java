/*
 * A test class loader that defines a chosen set of classes itself and hands every other name to
 * its own parent loader. Each chosen class is read from the class path and passed through
 * BootstrapAgent.patch before it is defined, so it runs the patched code while all its
 * dependencies come from the parent.
 */
package com.nordetix.lightspeed.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Set;

/** Defines the named classes itself, each through the agent's dispatcher, as the agent's transformer would. */
final class PatchingLoader extends ClassLoader {
    private final Set<String> names;

    PatchingLoader(String... names) {
        super(PatchingLoader.class.getClassLoader());
        this.names = Set.of(names);
    }

    static byte[] bytes(String name) {
        try (InputStream input = PatchingLoader.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return input.readAllBytes();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Names outside the set go to the parent, so only the listed classes are defined here.
        if (!names.contains(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] original = bytes(name);
                byte[] patched = BootstrapAgent.patch(name.replace('.', '/'), original);
                // When patch returns null, the class is defined from its unchanged bytes.
                byte[] used = patched == null ? original : patched;
                type = defineClass(name, used, 0, used.length);
            }
            return type;
        }
    }
}

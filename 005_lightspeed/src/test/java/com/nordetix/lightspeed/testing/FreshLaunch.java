package com.nordetix.lightspeed.testing;

import com.nordetix.lightspeed.cache.GlobalCache;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

/**
 * Runs a static method of a test class in a fresh copy of the mod's classes, as a new game start would see
 * them: the mod's static state (caches finished once, loaded snapshots) starts empty. Host classes are shared.
 */
public final class FreshLaunch {
    private FreshLaunch() {
    }

    public static Object run(Class<?> owner, String method, Object... args) throws Throwable {
        URL[] urls = {GlobalCache.class.getProtectionDomain().getCodeSource().getLocation(),
                owner.getProtectionDomain().getCodeSource().getLocation()};
        try (URLClassLoader loader = new URLClassLoader(urls, owner.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    if (!name.startsWith("com.nordetix.lightspeed.")) return super.loadClass(name, resolve);
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        }) {
            Method step = Arrays.stream(loader.loadClass(owner.getName()).getDeclaredMethods())
                    .filter(candidate -> candidate.getName().equals(method)).findFirst().orElseThrow();
            step.setAccessible(true);
            return step.invoke(null, args);
        } catch (InvocationTargetException failure) {
            throw failure.getCause();
        }
    }
}

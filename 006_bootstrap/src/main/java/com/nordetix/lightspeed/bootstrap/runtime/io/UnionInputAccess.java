/*
 * Opens a read-only input stream for a path of the Union filesystem by calling that filesystem's
 * private findFirstFiltered method to resolve it to a backing path. SELECTORS builds one
 * BiFunction per filesystem class the first time the class is seen: it calls
 * RuntimeModuleAccess.openToAgent, loads UnionPath through the filesystem's class loader, and
 * wraps the private method handle as a BiFunction. open validates the options, checks the path's
 * runtime class name, resolves through the selector, then opens the resolved path with
 * Files.newInputStream.
 */
package com.nordetix.lightspeed.bootstrap.runtime.io;

import com.nordetix.lightspeed.bootstrap.runtime.RuntimeModuleAccess;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.function.BiFunction;

public final class UnionInputAccess {
    /**
     * ClassValue computes once per filesystem class, so same-named classes from different loaders
     * each get their own handle.
     */
    private static final ClassValue<BiFunction<FileSystem, Path, Optional<Path>>> SELECTORS =
            new ClassValue<>() {
                @Override
                protected BiFunction<FileSystem, Path, Optional<Path>> computeValue(Class<?> fileSystemType) {
                    RuntimeModuleAccess.openToAgent(fileSystemType);
                    try {
                        // Loaded without initialisation through the filesystem's own loader, so
                        // the parameter type matches the UnionPath class that filesystem actually
                        // uses.
                        Class<?> pathType = Class.forName(
                                "cpw.mods.niofs.union.UnionPath",
                                false,
                                fileSystemType.getClassLoader());
                        MethodHandle method = MethodHandles.privateLookupIn(fileSystemType, MethodHandles.lookup())
                                .findVirtual(
                                        fileSystemType,
                                        "findFirstFiltered",
                                        MethodType.methodType(Optional.class, pathType));
                        // The proxy's apply(fileSystem, path) calls
                        // fileSystem.findFirstFiltered(path), the first argument becoming the
                        // receiver.
                        return MethodHandleProxies.asInterfaceInstance(BiFunction.class, method);
                    } catch (ReflectiveOperationException exception) {
                        // ClassValue stores nothing when computeValue throws, so this exception
                        // reaches the caller of SELECTORS.get and the next call tries again.
                        throw new IllegalStateException(
                                "Cannot access the running Union filesystem path selector",
                                exception);
                    }
                }
            };

    private UnionInputAccess() {}

    public static InputStream open(Path path, OpenOption[] options) throws IOException {
        // Only READ passes; APPEND and WRITE fail with a message naming the option, any other
        // option without one, and an empty array is accepted.
        for (OpenOption option : options) {
            if (option == StandardOpenOption.APPEND
                    || option == StandardOpenOption.WRITE) {
                throw new UnsupportedOperationException("'" + option + "' not allowed");
            } else if (option != StandardOpenOption.READ) {
                throw new UnsupportedOperationException();
            }
        }

        // Compared by class name because UnionPath is not linked against here.
        if (!path.getClass().getName().equals("cpw.mods.niofs.union.UnionPath")) {
            throw new UnsupportedOperationException();
        }

        FileSystem fileSystem = path.getFileSystem();
        try {
            Path actual = SELECTORS.get(fileSystem.getClass())
                    .apply(fileSystem, path)
                    .orElseThrow(FileNotFoundException::new);
            return Files.newInputStream(actual);
        } catch (UncheckedIOException exception) {
            throw exception.getCause();
        }
    }
}

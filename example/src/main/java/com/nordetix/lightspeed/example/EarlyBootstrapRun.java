/*
 * Runs the launcher's early start-up on a game directory holding two small jars and an old agent
 * payload folder. The lightspeed transformation service is found through ServiceLoader and driven
 * through onLoad, initialize and beginScanning. It then waits on a future the service publishes in
 * the system properties and prints the per-jar entry lists it published there. A second launch
 * after rewriting beta.jar and zeroing alpha.jar shows which records are reused. Last, it checks
 * refusal without fml and calls every mod locator on the class path.
 */
package com.nordetix.lightspeed.example;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.IncompatibleEnvironmentException;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;

/**
 * ModLauncher's and FML's part before the game starts: finds the mod's transformation service and
 * mod locator through their services files and drives them, on a game directory holding two mod
 * jars and a stale agent payload folder.
 */
final class EarlyBootstrapRun {
    private EarlyBootstrapRun() {
    }

    static void run(Path gameDir) throws Exception {
        // Must come first, so anything derived from FMLPaths, such as the cache folder, points
        // into this directory.
        FMLPaths.setGameDirectory(gameDir);
        Path mods = Files.createDirectories(gameDir.resolve("mods"));
        jar(mods.resolve("alpha.jar"), "assets/alpha/lang/en_us.json", "assets/alpha/textures/block/stone.png", "alpha/Alpha.class");
        jar(mods.resolve("beta.jar"), "data/beta/recipes/plank.json", "pack.mcmeta");
        Path payload = Files.createDirectories(gameDir.resolve(".lightspeed/bootstrap/runtime/" + "7f".repeat(32)));
        Files.writeString(payload.resolve("lightspeed-bootstrap-agent.jar"), "old agent");
        // The environment answers only the game-directory key, compared by identity, and returns
        // empty for every other key.
        IEnvironment environment = new IEnvironment() {
            @Override
            public <T> Optional<T> getProperty(TypesafeMap.Key<T> key) {
                return key == Keys.GAMEDIR.get() ? Optional.of(key.type().cast(gameDir)) : Optional.empty();
            }
        };

        ITransformationService service = launch(environment);
        // The check is true when the service deleted the payload folder created above.
        System.out.println("[early] service '" + service.name() + "' ran; stale payload folder gone: " + !Files.exists(payload));
        printIndex(gameDir);

        // The next launch: beta.jar was updated (new mtime). alpha.jar keeps its size and mtime, but its
        // bytes are swapped for zeros, so it can only answer if its record is reused unopened.
        jar(mods.resolve("beta.jar"), "data/beta/recipes/plank.json", "data/beta/recipes/stick.json", "pack.mcmeta");
        // Setting the time 2 s ahead makes the new mtime differ from the recorded one even if the
        // rewrite lands within the file system's timestamp resolution.
        Files.setLastModifiedTime(mods.resolve("beta.jar"), FileTime.fromMillis(System.currentTimeMillis() + 2000));
        Path alpha = mods.resolve("alpha.jar");
        byte[] alphaBytes = Files.readAllBytes(alpha);
        FileTime alphaTime = Files.getLastModifiedTime(alpha);
        // An all-zero array of the old length keeps the size equal; the next line restores the
        // mtime, so only the content differs.
        Files.write(alpha, new byte[alphaBytes.length]);
        Files.setLastModifiedTime(alpha, alphaTime);
        launch(environment);
        System.out.println("[early] second launch: alpha.jar (zeroed, same size and mtime) should answer from its record,"
                + " beta.jar (new mtime) with its new entries:");
        printIndex(gameDir);
        // The real bytes and mtime are put back, so later steps and later runs on this directory
        // find a valid jar.
        Files.write(alpha, alphaBytes);
        Files.setLastModifiedTime(alpha, alphaTime);

        try {
            // The set lacks "fml", and either outcome is printed.
            lightspeedService().onLoad(environment, Set.of("mixin"));
            System.out.println("[early] service accepted an environment without fml");
        } catch (IncompatibleEnvironmentException refused) {
            System.out.println("[early] without the fml service: refused (" + refused.getMessage() + ")");
        }

        for (IModFileCandidateLocator locator : ServiceLoader.load(IModFileCandidateLocator.class)) {
            try {
                // The first argument is null, and the pipeline lambda only prints each candidate's
                // primary path and reporting flag.
                locator.findCandidates(null, (contents, attributes, reporting) -> System.out.println(
                        "[early] " + locator.getClass().getSimpleName() + " hands FML " + contents.getPrimaryPath() + " (" + reporting + ")"));
            } catch (IllegalStateException unpackaged) {
                System.out.println("[early] " + locator.getClass().getSimpleName() + ": " + unpackaged.getMessage());
            }
        }
    }

    /** ModLauncher loads every service on the class path; Mixin's cannot start here and is passed over. */
    private static ITransformationService lightspeedService() {
        // No hasNext check: if no provider is named "lightspeed", next() eventually throws
        // NoSuchElementException, which is not caught here.
        Iterator<ITransformationService> services = ServiceLoader.load(ITransformationService.class).iterator();
        while (true) {
            try {
                ITransformationService service = services.next();
                if ("lightspeed".equals(service.name())) return service;
            } catch (ServiceConfigurationError otherService) {
                System.out.println("[early] (passed over another service: " + otherService.getMessage() + ")");
            }
        }
    }

    private static ITransformationService launch(IEnvironment environment) throws Exception {
        ITransformationService service = lightspeedService();
        // The three calls run in ModLauncher's lifecycle order; beginScanning comes last.
        service.onLoad(environment, Set.of("fml", "mixin"));
        service.initialize(environment);
        service.beginScanning(environment);
        ((CompletableFuture<?>) System.getProperties().get("lightspeed.earlyZipEntries.ready.v1")).join();
        // The property is null unless the service recorded a failure.
        String failure = System.getProperty("lightspeed.bootstrapAgent.failure");
        if (failure != null) System.out.println("[early] bootstrap failure: " + failure);
        return service;
    }

    @SuppressWarnings("unchecked")
    private static void printIndex(Path gameDir) {
        // The file is only checked for existence here; the entry lists come from the
        // system-property map.
        Path file = gameDir.resolve("lightspeed-cache/early-zip-index-v2.bin");
        System.out.println("[early] early index file " + file + " written: " + Files.isRegularFile(file));
        Map<String, CompletableFuture<String[]>> registry =
                (Map<String, CompletableFuture<String[]>>) System.getProperties().get("lightspeed.earlyZipEntries.v1");
        // The map goes from jar path to a future of entry names; copying it into a TreeMap sorts
        // by path for stable output, and join waits for each jar's list.
        new TreeMap<>(registry).forEach((jar, entries) ->
                System.out.println("[early]   " + Path.of(jar).getFileName() + ": " + Arrays.toString(entries.join())));
    }

    /**
     * Overwrites any existing file; each entry's content is its own name in UTF-8, so every entry
     * is non-empty and the jar is valid.
     */
    static void jar(Path file, String... names) throws IOException {
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
    }
}

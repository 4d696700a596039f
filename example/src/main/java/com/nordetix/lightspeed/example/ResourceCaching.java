/*
 * Picks a folder pack and a zip pack and loads persisted caches before any query. It asks the
 * folder pack for namespaces, listings, file checks and path rules through several indexes, with a
 * path-pack index as well. It then asks the zip pack through ZipResourceIndex, first before any
 * walk and then after. Finally it writes the start-up snapshots and lists them. Answers that may
 * not be ready yet are polled through await.
 */
package com.nordetix.lightspeed.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.cache.resource.PackPathIndex;
import com.nordetix.lightspeed.cache.resource.PathResourceCache;
import com.nordetix.lightspeed.cache.resource.ResourcePathRules;
import com.nordetix.lightspeed.cache.resource.VanillaPackIndex;
import com.nordetix.lightspeed.cache.resource.ZipResourceIndex;

import net.minecraft.server.packs.PackType;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The resource managers' part: a folder pack and a zip pack asked for namespaces, a listing and
 * single files, answered by the mod's indexes; at the end of start-up the snapshots are written.
 * The packs are {@code -Dlightspeed.example.folderPack=...} and {@code -Dlightspeed.example.zipPack=...},
 * or samples written once into the game dir. Run again on the same game dir, the zip pack is
 * answered from the snapshots before any walk.
 */
final class ResourceCaching {
    private ResourceCaching() {
    }

    static void run(Path gameDir) throws Exception {
        String givenFolder = System.getProperty("lightspeed.example.folderPack");
        String givenZip = System.getProperty("lightspeed.example.zipPack");
        Path folder = givenFolder != null ? Path.of(givenFolder) : gameDir.resolve("resourcepacks/sample-folder");
        Path zip = givenZip != null ? Path.of(givenZip) : gameDir.resolve("resourcepacks/sample.zip");
        List<String> files = List.of("pack.mcmeta", "assets/alpha/textures/a.png", "assets/alpha/textures/sub/b.png",
                "assets/alpha/textures_extra/c.png", "assets/beta/models/m.json", "data/alpha/recipes/r.json");
        // Samples are written only when no pack is given and the folder does not exist yet. A
        // given pack is never written to, and reruns keep the same files and mtimes.
        if (givenFolder == null && !Files.exists(folder)) {
            for (String file : files) {
                Files.createDirectories(folder.resolve(file).getParent());
                Files.writeString(folder.resolve(file), file);
            }
        }
        if (givenZip == null && !Files.exists(zip)) {
            Files.createDirectories(zip.getParent());
            // Reuses the jar writer, so each zip entry holds its own name.
            EarlyBootstrapRun.jar(zip, files.toArray(String[]::new));
        }
        run(gameDir, folder, zip);
    }

    static void run(Path gameDir, Path folder, Path zip) throws Exception {
        FMLPaths.setGameDirectory(gameDir);
        // The join makes persisted snapshots from an earlier run available before the first query,
        // which is what lets the zip pack answer before its walk.
        GlobalCache.loadPersistedCachesAsync().join();

        System.out.println("[resources] folder pack " + folder);
        // The resolver turns path parts into a path under the folder. The TreeSet sorts
        // namespaces, so with the samples the first is "alpha".
        Set<String> namespaces = new TreeSet<>(PathResourceCache.scanNamespaces(PackType.CLIENT_RESOURCES,
                parts -> folder.resolve(String.join("/", parts))));
        System.out.println("[resources]   namespaces (assets): " + namespaces);
        if (!namespaces.isEmpty()) {
            String namespace = namespaces.iterator().next();
            VanillaPackIndex.TypeSnapshot assets = new VanillaPackIndex().getOrBuild(PackType.CLIENT_RESOURCES,
                    java.util.Map.of(PackType.CLIENT_RESOURCES, List.of(folder.resolve("assets"))));
            List<String> all = new ArrayList<>();
            // An empty directory lists the whole namespace, and only the paths are kept.
            assets.listResources(namespace, "", (id, stream) -> all.add(id.getPath()));
            String file = all.isEmpty() ? "none.png" : all.get(0);
            // The directory is the first path segment: "textures/a.png" gives "textures", a path
            // without "/" gives "". The samples also hold textures_extra, so this listing shows
            // whether a sibling sharing the prefix is left out.
            String directory = file.contains("/") ? file.substring(0, file.indexOf('/')) : "";
            List<String> listed = new ArrayList<>();
            assets.listResources(namespace, directory, (id, stream) -> listed.add(id.toString()));
            System.out.println("[resources]   listing " + namespace + ":" + directory + " -> " + listed);
            System.out.println("[resources]   contains " + namespace + ":" + file + " = " + assets.contains(namespace, file)
                    + ", " + namespace + ":no/such.png = " + assets.contains(namespace, "no/such.png")
                    + "; anything under " + namespace + ":" + directory + " = " + assets.hasAnyUnder(namespace, directory)
                    + ", under " + namespace + ":no/such = " + assets.hasAnyUnder(namespace, "no/such"));
            // error returns a message for a rejected path and is empty for an accepted one, hence
            // orElse("accepted").
            System.out.println("[resources]   path rules: \"" + file + "\" "
                    + ResourcePathRules.error(file).orElse("accepted") + "; \"../" + file + "\" "
                    + ResourcePathRules.error("../" + file).orElse("accepted"));
            PackPathIndex pathPack = new PackPathIndex("path", List.of(folder));
            List<String> walked = new ArrayList<>();
            // listResources returns false while it cannot answer yet; mapping false to null keeps
            // await polling until it returns true or 10 s pass.
            await(() -> pathPack.listResources(PackType.CLIENT_RESOURCES, namespace, directory,
                    (id, stream) -> walked.add(id.toString()), ResourcePathRules::includeFile) ? true : null);
            System.out.println("[resources]   as a path pack: listing " + walked.size() + " files, contains " + file + " = "
                    + pathPack.contains("assets", namespace, file) + ", no/such.png = "
                    + pathPack.contains("assets", namespace, "no/such.png") + " (a plain folder has no fingerprint: unknown)");
        }

        System.out.println("[resources] zip pack " + zip);
        try (ZipFile archive = new ZipFile(zip.toFile())) {
            ZipResourceIndex index = new ZipResourceIndex(archive);
            // Takes the first file entry under assets/, skipping directory entries, or a
            // placeholder path if there is none.
            String first = archive.stream().map(ZipEntry::getName).filter(name -> name.startsWith("assets/") && !name.endsWith("/"))
                    .findFirst().orElse("assets/none/none.png");
            // A null Boolean means unknown: no snapshot could answer before the archive was
            // walked.
            Boolean before = index.contains(first);
            System.out.println("[resources]   before any walk: contains " + first + " = " + before
                    + (before == null ? " (no snapshot yet: unknown)" : " (from the snapshot of an earlier launch)"));
            // entries may return null until the walk is done, so it is awaited here.
            List<String> assetEntries = names(await(() -> index.entries(archive, "assets/")));
            // Only names with more than two segments count; "assets/alpha/textures/a.png" yields
            // "alpha".
            System.out.println("[resources]   namespaces (assets): " + assetEntries.stream()
                    .map(name -> name.split("/")).filter(parts -> parts.length > 2).map(parts -> parts[1])
                    .distinct().sorted().toList());
            // Keeps the trailing slash: "assets/alpha/textures/a.png" gives
            // "assets/alpha/textures/".
            String folderOfFirst = first.substring(0, first.lastIndexOf('/') + 1);
            // Not awaited; names turns a null answer into an empty list.
            System.out.println("[resources]   listing " + folderOfFirst + " -> " + names(index.entries(archive, folderOfFirst)));
            System.out.println("[resources]   contains " + first + " = " + index.contains(first)
                    + ", assets/no/such.png = " + index.contains("assets/no/such.png")
                    + "; anything under " + folderOfFirst + " = " + index.hasAnyUnder(folderOfFirst)
                    + ", under assets/no/such = " + index.hasAnyUnder("assets/no/such"));
        }

        // Start-up is declared over here, so the snapshots listed below exist only after this
        // call.
        GlobalCache.finishStartupCaches();
        Path cache = gameDir.resolve("lightspeed-cache");
        System.out.println("[resources] start-up over, snapshots written under " + cache + ":");
        // Files.walk throws on a missing directory, so the listing is skipped when nothing was
        // written.
        if (Files.isDirectory(cache)) {
            try (Stream<Path> written = Files.walk(cache)) {
                for (Path file : written.filter(Files::isRegularFile).sorted().toList()) {
                    System.out.println("[resources]   " + cache.relativize(file) + " (" + Files.size(file) + " bytes)");
                }
            }
        }
    }

    private static List<String> names(Enumeration<? extends ZipEntry> entries) {
        // A null enumeration becomes an empty list.
        return entries == null ? List.of() : Collections.list(entries).stream().map(ZipEntry::getName).toList();
    }

    private static <T> T await(Supplier<T> answer) throws InterruptedException, IOException {
        // The deadline is 10 s in nanoseconds on the monotonic clock. A non-null first answer
        // returns at once; otherwise the supplier is retried every 10 ms until then, and
        // IOException is thrown after.
        long deadline = System.nanoTime() + 10_000_000_000L;
        T value;
        while ((value = answer.get()) == null) {
            if (System.nanoTime() > deadline) throw new IOException("the index gave no answer within 10 s");
            Thread.sleep(10);
        }
        return value;
    }
}

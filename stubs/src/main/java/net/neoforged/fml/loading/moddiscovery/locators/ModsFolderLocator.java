// Stand-in for the host (NeoForge FML), not its code: the locator that offers the jars of the mods folder.
package net.neoforged.fml.loading.moddiscovery.locators;

import cpw.mods.jarhandling.JarContents;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.ILaunchContext;
import net.neoforged.neoforgespi.locating.IDiscoveryPipeline;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;
import net.neoforged.neoforgespi.locating.IncompatibleFileReporting;
import net.neoforged.neoforgespi.locating.ModFileDiscoveryAttributes;

public class ModsFolderLocator implements IModFileCandidateLocator {
    @Override
    public void findCandidates(ILaunchContext context, IDiscoveryPipeline pipeline) {
        Path mods = FMLPaths.MODSDIR.get();
        if (!Files.isDirectory(mods)) return;
        try (Stream<Path> files = Files.list(mods)) {
            for (Path jar : files.filter(file -> file.toString().endsWith(".jar")).sorted().toList()) {
                pipeline.addJarContent(JarContents.of(jar), new ModFileDiscoveryAttributes(null, this), IncompatibleFileReporting.ERROR);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}

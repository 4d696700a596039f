/*
 * Checks the early bootstrap's ModLauncher transformation service and its NeoForge mod locator as
 * ServiceLoader discovers them. The service test walks the lifecycle in ModLauncher's order:
 * onLoad, then initialize, then beginScanning. It uses an IEnvironment that answers only the game
 * directory. It checks what each step accepts or refuses, and what beginScanning removes from the
 * runtime folder. The locator test checks that the locator is registered and that findCandidates
 * refuses before handing anything to the pipeline.
 */
package com.nordetix.lightspeed.startup.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.IncompatibleEnvironmentException;

import com.nordetix.lightspeed.startup.bootstrap.index.EarlyZipResourceIndex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.locating.IDiscoveryPipeline;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EarlyBootstrapServiceTest {
    @TempDir
    Path gameDir;

    static IEnvironment environment(Path gameDir) {
        return new IEnvironment() {
            @Override
            public <T> Optional<T> getProperty(TypesafeMap.Key<T> key) {
                // Only the GAMEDIR key is answered; any other property reads as absent.
                return key == Keys.GAMEDIR.get() ? Optional.of(key.type().cast(gameDir)) : Optional.empty();
            }
        };
    }

    @Test
    void serviceRunsTheEarlyBootstrapOnlyUnderFmlAndForItsOwnInstance() throws Exception {
        FMLPaths.setGameDirectory(gameDir);
        // Found as ModLauncher finds it, through its services file.
        ITransformationService service = ServiceLoader.load(ITransformationService.class).stream()
                .map(ServiceLoader.Provider::get).filter(BootstrapTransformationService.class::isInstance)
                .findFirst().orElseThrow();
        // onLoad refuses unless fml is among the other service names.
        assertThrows(IncompatibleEnvironmentException.class, () -> service.onLoad(environment(gameDir), Set.of("mixin")));
        service.onLoad(environment(gameDir), Set.of("fml", "mixin"));
        // initialize compares the environment's game directory with the one set in FMLPaths. A
        // different folder is refused, while gameDir/. is accepted, so the two paths are compared
        // after normalizing.
        assertThrows(IllegalStateException.class, () -> service.initialize(environment(gameDir.resolve("other"))));
        service.initialize(environment(gameDir.resolve(".")));

        Path runtime = gameDir.resolve(".lightspeed/bootstrap/runtime");
        // A folder with a 64-character hex name holding the agent jar is treated as an old
        // payload; a folder with any other name is not.
        Path stale = Files.createDirectories(runtime.resolve("ab".repeat(32)));
        Files.writeString(stale.resolve("lightspeed-bootstrap-agent.jar"), "payload");
        Path foreign = Files.createDirectories(runtime.resolve("not-a-payload"));
        // beginScanning offers no resources, deletes the old payload folder and leaves the foreign
        // one. It records the instance directory as the absolute, normalized game directory.
        assertEquals(List.of(), service.beginScanning(environment(gameDir)));
        assertFalse(Files.exists(stale));
        assertTrue(Files.isDirectory(foreign));
        assertEquals(gameDir.toAbsolutePath().normalize(), EarlyZipResourceIndex.instanceDirectory());
    }

    @Test
    void locatorRefusesAnUnpackagedMod() {
        assertTrue(ServiceLoader.load(IModFileCandidateLocator.class).stream().anyMatch(p -> p.type() == BootstrapModLocator.class));
        List<Object> handed = new ArrayList<>();
        IDiscoveryPipeline pipeline = (contents, attributes, reporting) -> handed.add(contents);
        // With null as the first argument the locator throws before calling the pipeline, so
        // nothing is recorded.
        assertThrows(IllegalStateException.class, () -> new BootstrapModLocator().findCandidates(null, pipeline));
        assertTrue(handed.isEmpty());
    }
}

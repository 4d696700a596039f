// Stand-in for the host (ModLauncher 11 API), not its code: a service that ModLauncher finds through ServiceLoader and asks for transformers.
package cpw.mods.modlauncher.api;

import java.util.List;
import java.util.Set;

public interface ITransformationService {
    String name();

    void initialize(IEnvironment environment);

    void onLoad(IEnvironment environment, Set<String> otherServices) throws IncompatibleEnvironmentException;

    default List<Resource> beginScanning(IEnvironment environment) {
        return List.of();
    }

    List<? extends ITransformer<?>> transformers();

    /** Extra classes or resources a service contributes to a layer. */
    record Resource(String layer, List<Object> resources) {
    }
}

// Stand-in for the host (ModLauncher 11 API), not its code: typed launcher properties.
package cpw.mods.modlauncher.api;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

public interface IEnvironment {
    <T> Optional<T> getProperty(TypesafeMap.Key<T> key);

    final class Keys {
        public static final Supplier<TypesafeMap.Key<Path>> GAMEDIR = () -> TypesafeMap.Key.GAMEDIR;

        private Keys() {
        }
    }

    /** A property map keyed by typed keys. */
    final class TypesafeMap {
        public record Key<T>(String name, Class<T> type) {
            static final Key<Path> GAMEDIR = new Key<>("gamedir", Path.class);

            public Key {
                Objects.requireNonNull(name);
            }
        }
    }
}

// Stand-in for the host (ModLauncher 11 API), not its code: thrown by a service that cannot run in this environment.
package cpw.mods.modlauncher.api;

public class IncompatibleEnvironmentException extends Exception {
    public IncompatibleEnvironmentException(String message) {
        super(message);
    }
}

// Stand-in for a third-party loader helper (lightload), not its code: attaches its runtime agent to this
// JVM by launching a helper JVM (the shape RuntimeAgentInstallPatch matches: locals 0 String, 1-3 Path,
// 4 String, one ProcessBuilder, the helper's exitValue checked by IFEQ, the attach-failed branch using
// local 7).
package lightload;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class RuntimeAgentInstaller {
    private RuntimeAgentInstaller() {
    }

    /** The agent jar is the lightload.runtimeAgent.jar property; its agentmain gets "name=" + the name. */
    public static void install(String name) throws IOException, InterruptedException {
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        Path agent = Path.of(System.getProperty("lightload.runtimeAgent.jar"));
        Path helper = agent.resolveSibling("lightload-attach-helper.jar");
        String options = "name=" + name;
        ProcessBuilder builder = new ProcessBuilder(java.toString(), "-jar", helper.toString(),
                Long.toString(ProcessHandle.current().pid()), agent.toString(), options);
        builder.redirectErrorStream(true);
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        if (process.exitValue() != 0) {
            System.setProperty("lightload.runtimeAgent.status", "attach-failed");
            throw new IllegalStateException("Runtime agent attach failed: " + output);
        }
        System.setProperty("lightload.runtimeAgent.status", "attached");
    }
}

package com.nordetix.lightspeed.startup.bootstrap;

import com.nordetix.lightspeed.startup.bootstrap.path.WindowsPayloadPath;
import com.sun.jna.Function;
import com.sun.jna.FunctionMapper;
import com.sun.jna.JNIEnv;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Loads an agent payload through the JVM's native instrumentation entry points.
 */
final class NativeAgentLoader {
    /**
     * The function mapper in instrumentationLibrary() returns this symbol for every method, so JNA
     * binds Entry.loadAgent to this JNI function.
     */
    private static final String ENTRY = "Java_sun_instrument_InstrumentationImpl_loadAgent0";
    private static NativeLibrary instrumentationLibrary;
    private static boolean executableEntryRegistered;
    private static Pointer virtualMachine;
    private static Function attachEntry;

    private NativeAgentLoader() {
    }

    /** Loads the payload as an installed agent. */
    static synchronized void load(Path payload) throws IOException {
        if (!executableEntryRegistered) {
            // Native methods of Entry are bound once per class; the flag, read under the class
            // lock, keeps registration to a single call.
            Native.register(Entry.class, instrumentationLibrary());
            executableEntryRegistered = true;
        }
        Path absolute = payload.toAbsolutePath().normalize();
        String key = "lightspeed.bootstrapAgent.loaderArchive";
        String previous = System.getProperty(key);
        // The property holds the payload's absolute path only while loadAgent runs; the finally
        // block restores the earlier value, or clears it if there was none.
        System.setProperty(key, absolute.toString());
        try {
            // On Windows, a path with any non-ASCII character is loaded through an alias from
            // WindowsPayloadPath instead of the real path.
            if (Platform.isWindows() && absolute.toString().chars().anyMatch(character -> character > 127)) {
                try (WindowsPayloadPath alias = WindowsPayloadPath.open(absolute)) {
                    // The alias is kept for the process only if loadAgent returns normally; an
                    // exception closes it without retaining.
                    Entry.loadAgent(JNIEnv.CURRENT, null, alias.path());
                    alias.retainForProcess();
                }
            } else {
                Entry.loadAgent(JNIEnv.CURRENT, null, absolute.toString());
            }
        } finally {
            if (previous == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, previous);
            }
        }
    }

    private static final class Entry {
        private static native void loadAgent(JNIEnv env, Class<?> clazz, Object path);
    }

    private static NativeLibrary instrumentationLibrary() throws IOException {
        if (instrumentationLibrary == null) {
            Path library = Path.of(System.getProperty("java.home"))
                    .resolve(Platform.isWindows() ? "bin" : "lib")
                    .resolve(System.mapLibraryName("instrument"));
            if (!Files.isRegularFile(library)) {
                throw new IOException("The current Java runtime does not provide its instrumentation library: " + library);
            }
            // OPTION_ALLOW_OBJECTS lets the path be passed as a Java object. 32-bit Windows on x86
            // uses the alternate (stdcall) convention; everything else uses C.
            instrumentationLibrary = NativeLibrary.getInstance(library.toString(), Map.of(
                    Library.OPTION_ALLOW_OBJECTS, true,
                    Library.OPTION_FUNCTION_MAPPER, (FunctionMapper) (ignored, method) -> ENTRY,
                    Library.OPTION_CALLING_CONVENTION,
                    Platform.isWindows() && Platform.isIntel() && !Platform.is64Bit()
                            ? Function.ALT_CONVENTION : Function.C_CONVENTION));
        }
        return instrumentationLibrary;
    }

    /** Attaches the payload through the live JVM's Agent_OnAttach entry. */
    static synchronized int loadAttached(Path payload, String options) throws IOException {
        if (attachEntry == null) {
            Path javaHome = Path.of(System.getProperty("java.home"));
            Path vmFile = javaHome.resolve(Platform.isWindows() ? "bin" : "lib")
                    .resolve("server").resolve(System.mapLibraryName("jvm"));
            if (!Files.isRegularFile(vmFile)) {
                throw new IOException("The current runtime has no shared JVM library: " + vmFile);
            }
            int convention = Platform.isWindows() && Platform.isIntel() && !Platform.is64Bit()
                    ? Function.ALT_CONVENTION : Function.C_CONVENTION;
            NativeLibrary vmLibrary = NativeLibrary.getInstance(vmFile.toString());
            PointerByReference vm = new PointerByReference();
            IntByReference count = new IntByReference();
            int status = vmLibrary.getFunction("JNI_GetCreatedJavaVMs", convention)
                    .invokeInt(new Object[]{vm, 1, count});
            // Exactly one created VM is required; zero or several fails here.
            if (status != 0 || count.getValue() != 1 || vm.getValue() == null) {
                throw new IOException("Cannot identify the current JVM: status=" + status
                        + ", count=" + count.getValue());
            }
            // Agent_OnAttach is called as (vm, options string, reserved), with null for the
            // reserved argument.
            Function entry = instrumentationLibrary().getFunction("Agent_OnAttach", convention);
            // Both fields are set only after every lookup succeeds, so a failure leaves
            // attachEntry null and the next call retries.
            virtualMachine = vm.getValue();
            attachEntry = entry;
        }

        Path absolute = payload.toAbsolutePath().normalize();
        if (Platform.isWindows() && absolute.toString().chars().anyMatch(character -> character > 127)) {
            try (WindowsPayloadPath alias = WindowsPayloadPath.open(absolute)) {
                int status = attach(alias.path(), options);
                // The alias is retained only when the status is 0; otherwise it is closed.
                if (status == 0) {
                    alias.retainForProcess();
                }
                return status;
            }
        }
        return attach(absolute.toString(), options);
    }

    private static int attach(String path, String options) {
        // The format is "path=options", for example "/x/agent.jar=debug"; null options pass the
        // bare path.
        String arguments = options == null ? path : path + "=" + options;
        return attachEntry.invokeInt(new Object[]{virtualMachine, arguments, null});
    }
}

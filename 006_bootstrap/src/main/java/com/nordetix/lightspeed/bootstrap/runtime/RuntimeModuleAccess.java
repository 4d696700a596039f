package com.nordetix.lightspeed.bootstrap.runtime;

import java.lang.instrument.Instrumentation;
import java.util.Map;
import java.util.Set;

/** Holds the agent's Instrumentation and opens the packages of other modules to the agent's own module. */
public final class RuntimeModuleAccess {
    private static volatile Instrumentation instrumentation;

    private RuntimeModuleAccess() {
    }

    public static void install(Instrumentation value) {
        instrumentation = value;
    }

    public static Instrumentation instrumentation() {
        return instrumentation;
    }

    /**
     * Opens the package of the given class to this class's module, so deep reflection into it works.
     * Without an Instrumentation, or for an unmodifiable module, the package stays as it is and
     * callers check Module.isOpen themselves.
     */
    public static void openToAgent(Class<?> type) {
        Instrumentation current = instrumentation;
        Module target = type.getModule();
        Module agent = RuntimeModuleAccess.class.getModule();
        String packageName = type.getPackageName();
        if (current == null || !target.isNamed() || target.isOpen(packageName, agent)
                || !current.isModifiableModule(target)) {
            return;
        }
        current.redefineModule(target, Set.of(), Map.of(), Map.of(packageName, Set.of(agent)), Set.of(), Map.of());
    }
}

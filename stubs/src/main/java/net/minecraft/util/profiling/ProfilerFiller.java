// Stand-in for the host (Minecraft), not its code: the profiler the reload stages report to.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    /** A profiler that records nothing. */
    ProfilerFiller INACTIVE = new ProfilerFiller() {
    };

    default void startTick() {
    }

    default void endTick() {
    }

    default void push(String name) {
    }

    default void pop() {
    }
}

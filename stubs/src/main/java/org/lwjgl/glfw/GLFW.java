// Stand-in for LWJGL's GLFW binding (the window engine, not reachable without natives), not its code: keeps
// the current context and its swap interval, as the window the early display opens would.
package org.lwjgl.glfw;

public class GLFW {
    private static long currentContext;
    private static int swapInterval = -1;

    public static void glfwMakeContextCurrent(long window) {
        currentContext = window;
    }

    public static void glfwSwapInterval(int interval) {
        if (currentContext == 0L) throw new IllegalStateException("glfwSwapInterval without a current context");
        swapInterval = interval;
    }

    /** The stand-in window's swap interval (-1 before any was set). */
    public static int swapInterval() {
        return swapInterval;
    }
}

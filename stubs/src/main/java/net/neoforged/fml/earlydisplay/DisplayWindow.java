// Stand-in for the host (NeoForge FML early display), not its code: the early loading window, which turns
// vsync on for its context (the shape EarlyDisplayVsyncPatch matches: glfwSwapInterval(1)).
package net.neoforged.fml.earlydisplay;

import org.lwjgl.glfw.GLFW;

public class DisplayWindow {
    public void initWindow() {
        GLFW.glfwMakeContextCurrent(1L);
        GLFW.glfwSwapInterval(1);
    }
}

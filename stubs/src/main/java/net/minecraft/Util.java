// Stand-in for the host (Minecraft), not its code: the platform's way to open a file or folder.
package net.minecraft;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {
    }

    public static OS getPlatform() {
        return PLATFORM;
    }

    public static final class OS {
        /** Opens it with the desktop; fails where there is no desktop. */
        public void openFile(File file) {
            if (!Desktop.isDesktopSupported()) {
                throw new UnsupportedOperationException("No desktop to open " + file);
            }
            try {
                Desktop.getDesktop().open(file);
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}

// Stand-in for the host (NeoForge), not its code: the branding lines of the title screen's corner (the
// Minecraft version and the loader), handed out with their index.
package net.neoforged.neoforge.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.SharedConstants;

public final class BrandingControl {
    private BrandingControl() {
    }

    public static void forEachLine(boolean includeMC, boolean reverse, BiConsumer<Integer, String> lineConsumer) {
        List<String> lines = new ArrayList<>();
        if (includeMC) {
            lines.add("Minecraft " + SharedConstants.getCurrentVersion().getId());
        }
        lines.add("NeoForge");
        if (reverse) {
            Collections.reverse(lines);
        }
        for (int i = 0; i < lines.size(); i++) {
            lineConsumer.accept(i, lines.get(i));
        }
    }
}

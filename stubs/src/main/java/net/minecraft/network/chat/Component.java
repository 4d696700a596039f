// Stand-in for the host (Minecraft), not its code: a text, literal or translated through Language with
// %s-style arguments.
package net.minecraft.network.chat;

import java.util.Arrays;

import net.minecraft.locale.Language;

public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }

    static Component translatable(String key, Object... args) {
        return () -> String.format(Language.getInstance().getOrDefault(key), Arrays.stream(args)
                .map(arg -> arg instanceof Component component ? component.getString() : arg).toArray());
    }
}

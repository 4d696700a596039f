// Stand-in for the host (Minecraft), not its code: a language a pack declares.
package net.minecraft.client.resources.language;

public record LanguageInfo(String region, String name, boolean bidirectional) {
}

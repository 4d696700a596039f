// Stand-in for the host (NeoForge FML), not its code: holder of an enum constant met as an annotation value.
package net.neoforged.fml.loading.modscan;

public class ModAnnotation {
    public record EnumHolder(String desc, String value) {
    }
}

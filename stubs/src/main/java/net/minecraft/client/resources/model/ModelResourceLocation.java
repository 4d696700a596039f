// Stand-in for the host (Minecraft), not its code: a model id, a resource id plus a variant ("facing=north", "inventory").
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record ModelResourceLocation(ResourceLocation id, String variant) {
    @Override
    public String toString() {
        return id + "#" + variant;
    }
}

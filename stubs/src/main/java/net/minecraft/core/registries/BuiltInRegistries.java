// Stand-in for the host (Minecraft), not its code: the game's built-in registries.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(key("block"), true);
    public static final Registry<Item> ITEM = new Registry<>(key("item"), true);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(key("block_entity_type"), true);
    /** The registries above, by their names. */
    public static final Registry<Registry<?>> REGISTRY = new Registry<>(key("root"), false);

    static {
        // Only these three are registered here; Minecraft's root registry holds every built-in
        // registry.
        for (Registry<?> registry : List.of(BLOCK, ITEM, BLOCK_ENTITY_TYPE)) {
            REGISTRY.register(registry.key().location(), registry);
        }
    }

    private static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", name));
    }

    private BuiltInRegistries() {
    }
}

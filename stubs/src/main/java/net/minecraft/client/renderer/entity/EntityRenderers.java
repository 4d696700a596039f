// Stand-in for the host (Minecraft), not its code: the registered entity renderer providers, built into
// renderers on each resource reload.
package net.minecraft.client.renderer.entity;

import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;

public final class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    private EntityRenderers() {
    }

    public static Map<EntityType<?>, EntityRenderer<?>> createEntityRenderers(EntityRendererProvider.Context context) {
        ImmutableMap.Builder<EntityType<?>, EntityRenderer<?>> builder = ImmutableMap.builder();
        PROVIDERS.forEach((type, provider) -> builder.put(type, provider.create(context)));
        return builder.build();
    }
}

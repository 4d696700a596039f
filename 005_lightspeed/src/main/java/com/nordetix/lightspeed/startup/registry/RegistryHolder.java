/*
 * Declares one method returning a registry name as a ResourceLocation.
 */
package com.nordetix.lightspeed.startup.registry;

import net.minecraft.resources.ResourceLocation;

public interface RegistryHolder {
    ResourceLocation lightspeed$validatedRegistryName();
}

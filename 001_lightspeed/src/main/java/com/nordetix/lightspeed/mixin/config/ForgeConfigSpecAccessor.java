/*
 * Mixin accessor that exposes ForgeConfigSpec's private childConfig field for reading and writing.
 * ForgeConfigValueMixin casts a spec to this interface to read that config and build a cache id
 * from its text.
 */
package com.nordetix.lightspeed.mixin.config;

import com.electronwill.nightconfig.core.Config;

import net.minecraftforge.common.ForgeConfigSpec;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * 访问器接口，用于访问 ForgeConfigSpec 的私有字段
 */
@Mixin(value = ForgeConfigSpec.class, remap = false)
public interface ForgeConfigSpecAccessor {
    @Accessor(value = "childConfig", remap = false)
    Config getChildConfig();
    
    @Accessor(value = "childConfig", remap = false)
    void setChildConfig(Config config);
}

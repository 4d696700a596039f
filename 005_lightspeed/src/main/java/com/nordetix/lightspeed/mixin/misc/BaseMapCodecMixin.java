/*
 * An empty mixin interface applied to BaseMapCodec that adds no members or injections.
 */
package com.nordetix.lightspeed.mixin.misc;

import com.mojang.serialization.codecs.BaseMapCodec;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = BaseMapCodec.class, remap = false)
public interface BaseMapCodecMixin {}

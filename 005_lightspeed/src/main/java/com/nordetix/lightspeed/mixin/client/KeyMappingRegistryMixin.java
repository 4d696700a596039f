/*
 * Runs once, after KeyMapping's static initializer returns, and swaps its three static collections
 * for concurrent copies so several threads can register and read key mappings. The entries added
 * during class initialization are carried over.
 */
package com.nordetix.lightspeed.mixin.client;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyMapping.class)
public abstract class KeyMappingRegistryMixin {

    @Shadow
    @Mutable
    @Final
    private static Map<String, KeyMapping> f_90809_;

    @Shadow
    @Mutable
    @Final
    private static Set<String> f_90811_;

    @Shadow
    @Mutable
    @Final
    private static Map<String, Integer> f_90812_;

    @Inject(method = "<clinit>", at = @At("RETURN"))
    private static void lightspeed$allowConcurrentRegistration(CallbackInfo callback) {
        // @Mutable is what allows these final fields to be reassigned. ConcurrentHashMap rejects
        // null keys and values, so this copy throws if the original map holds any.
        f_90809_ = new ConcurrentHashMap<>(f_90809_);
        f_90812_ = new ConcurrentHashMap<>(f_90812_);
        // CopyOnWriteArraySet copies its backing array on every add. Reads are cheap, but each
        // write costs time proportional to the set's size.
        f_90811_ = new CopyOnWriteArraySet<>(f_90811_);
    }
}

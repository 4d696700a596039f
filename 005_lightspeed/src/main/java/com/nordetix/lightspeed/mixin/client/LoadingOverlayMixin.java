package com.nordetix.lightspeed.mixin.client;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.startup.metrics.StartupMetrics;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4011;
import net.minecraft.class_425;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_425.class)
public abstract class LoadingOverlayMixin {

    @Shadow @Final private class_310 field_18217;

    @Shadow @Final private class_4011 field_17767;

    @Shadow private long field_17771;
    @Unique private boolean lightspeed$completed;

    @WrapOperation(method = "render", at = @At(value = "INVOKE", target = "Ljava/util/function/Consumer;accept(Ljava/lang/Object;)V"))
    private void lightspeed$recordCompletion(Consumer<Object> callback, Object result, Operation<Void> original) {
        original.call(callback, result);
        // Completion is inferred from the callback receiving an empty Optional. A non-empty result
        // leaves the flag false.
        lightspeed$completed = ((Optional<?>) result).isEmpty();
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void lightspeed$finishInitialFade(class_332 graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Remove the overlay early only when all of these hold: caching is on, the callback
        // reported completion, field_17771 is non-negative, field_17767 reports done, this overlay
        // is still the active one, the screen is a class_442, and startup metrics have both
        // loading milestones.
        if (!GlobalCache.isEnabled || !lightspeed$completed || field_17771 < 0L || !field_17767.method_18787()
                || field_18217.method_18506() != (Object) this || !(field_18217.field_1755 instanceof class_442)
                || !StartupMetrics.hasRecorded("mod-loading-complete") || !StartupMetrics.isInitialReloadComplete()) {
            return;
        }

        field_18217.method_18502(null);
        StartupMetrics.mark("loading-overlay-removed");
    }
}

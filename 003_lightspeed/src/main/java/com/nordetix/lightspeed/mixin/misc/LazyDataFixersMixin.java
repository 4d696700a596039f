/*
 * Defers building the game's data fixer from class initialization to the first getDataFixer call.
 * The static initializer's call that builds the fixer is redirected to return null, leaving the
 * shadowed field f_216514_ empty. The head injection on getDataFixer then builds the fixer once
 * under a lock and returns it in place of the original method body.
 */
package com.nordetix.lightspeed.mixin.misc;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.datafixers.DataFixerBuilder;
import com.mojang.logging.LogUtils;

import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.Util;
import net.minecraft.util.datafix.DataFixers;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DataFixers.class)
public abstract class LazyDataFixersMixin {

    @Unique
    private static final Logger LOGGER = LogUtils.getLogger();

    @Shadow
    @Final
    @Mutable
    private static DataFixer f_216514_;

    /**
     * Set before the build starts so that at most one build is attempted, even by threads queued
     * on the lock.
     */
    @Unique
    private static volatile boolean lightspeed$initialized = false;

    @Unique
    private static final Object lightspeed$lock = new Object();

    @Shadow
    private static void m_14513_(DataFixerBuilder builder) {
    }

    @Redirect(
            method = "<clinit>",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/util/datafix/DataFixers;createFixerUpper(Ljava/util/Set;)Lcom/mojang/datafixers/DataFixer;"
            )
    )
    private static DataFixer lightspeed$skipEagerBuild(Set<DSL.TypeReference> types) {
        // Returning null here is what leaves f_216514_ unset after class initialization;
        // getDataFixerLazy relies on that null to detect the first access.
        return null;
    }

    @Inject(
            method = "getDataFixer",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void getDataFixerLazy(CallbackInfoReturnable<DataFixer> cir) {
        // Fast path once the fixer exists, taking no lock.
        if (f_216514_ != null) {
            cir.setReturnValue(f_216514_);
            return;
        }

        synchronized (lightspeed$lock) {
            // Checked again inside the lock because another thread may have finished the build
            // while this one waited.
            if (f_216514_ == null && !lightspeed$initialized) {
                lightspeed$initialized = true;
                LOGGER.debug("[Lightspeed] Lazy initializing DataFixer on first access...");

                long startTime = System.currentTimeMillis();
                f_216514_ = lightspeed$createDataFixer();
                long elapsed = System.currentTimeMillis() - startTime;

                LOGGER.debug("[Lightspeed] DataFixer initialized in {} ms", elapsed);
            }
        }

        cir.setReturnValue(f_216514_);
    }

    @Unique
    private static DataFixer lightspeed$createDataFixer() {
        DataFixerBuilder builder = new DataFixerBuilder(3465);
        m_14513_(builder);
        return builder.buildOptimized(SharedConstants.f_273866_, Util.m_183991_());
    }
}

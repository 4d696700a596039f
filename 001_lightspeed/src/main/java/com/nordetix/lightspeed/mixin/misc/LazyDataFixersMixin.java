/*
 * The static-init hook and the getter hook share f_216514_ and the lightspeed$initialized flag.
 * The first hook leaves the field null, and the second fills it once under lightspeed$lock; later
 * reads return it without locking. The getter hook builds whenever the field is null, even with
 * the switch off, so a switch turned off after class init still gets a fixer.
 */
package com.nordetix.lightspeed.mixin.misc;

import com.nordetix.lightspeed.config.LightspeedConfig;
import com.mojang.datafixers.DataFixer;
import com.mojang.datafixers.DataFixerBuilder;
import com.mojang.logging.LogUtils;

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
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * LazyDataFixers: 围绕官方 DataFixerBuilder 的延迟初始化包装。
 *
 * - 拦截 net.minecraft.util.datafix.DataFixers 的入口 getDataFixer()，
 *   在第一次使用时才调用 DataFixerBuilder.buildOptimized(...) 创建 DataFixer 并缓存。
 * - 构建时使用原版的 schema 注册方法 m_14513_。
 * - 懒加载配置关闭时走原始逻辑。
 */
@Mixin(DataFixers.class)
public abstract class LazyDataFixersMixin {

    @Unique private static final Logger LOGGER = LogUtils.getLogger();

    @Shadow
    @Final
    @Mutable
    private static DataFixer f_216514_;

    /**
     * Read only inside the lock and reset by the static-init hook; together with a null field it
     * decides whether a build starts.
     */
    @Unique
    private static volatile boolean lightspeed$initialized = false;

    /**
     * Guards the one-time build, so concurrent first callers build once.
     */
    @Unique
    private static final Object lightspeed$lock = new Object();

    // ========== 静态初始化拦截 ==========

    /**
     * 在 DataFixers 类的静态初始化结束后将 f_216514_ 设为 null，表示“尚未初始化”。
     */
    @SuppressWarnings("unused")
    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void onClinit(CallbackInfo ci) {
        // Read at the end of class init; with the switch off, the field keeps whatever the
        // initializer assigned.
        if (lightspeed$isLazyEnabled()) {
            // 在静态初始化完成后，将字段设为 null，表示尚未加载
            f_216514_ = null;
            lightspeed$initialized = false;
        }
    }

    // ========== 懒初始化拦截 ==========

    /**
     * 在 getDataFixer 入口创建/返回 DataFixer。
     * 如果启用了懒加载并且尚未构建，则在此处同步构建一次并缓存。
     */
    @SuppressWarnings({"deprecation", "unused"})
    @Inject(method = "getDataFixer", at = @At("HEAD"), cancellable = true)
    private static void getDataFixerLazy(CallbackInfoReturnable<DataFixer> cir) {
        // With lazy loading off, the original getter runs, unless the static initializer already
        // cleared the field; then it is built here as well.
        if (!lightspeed$isLazyEnabled() && f_216514_ != null) {
            return; // 不启用懒加载，走原始逻辑
        }

        // 快速路径：已经初始化
        if (f_216514_ != null) {
            cir.setReturnValue(f_216514_);
            return;
        }

        // 慢速路径：进行一次性构建
        synchronized (lightspeed$lock) {
            // Checked again inside the lock, so a thread that waited behind the builder reuses its
            // result instead of building again.
            if (f_216514_ == null && !lightspeed$initialized) {
                // The flag is set before building, so if the build throws, later calls skip the
                // build under the lock and return a null field.
                lightspeed$initialized = true;
                LOGGER.info("[Lightspeed] Lazy initializing DataFixer on first access...");
                long startTime = System.currentTimeMillis();
                f_216514_ = lightspeed$createDataFixer();
                long elapsed = System.currentTimeMillis() - startTime;
                LOGGER.info("[Lightspeed] DataFixer initialized in {} ms", elapsed);
            }
        }

        cir.setReturnValue(f_216514_);
    }

    @Unique
    private static boolean lightspeed$isLazyEnabled() {
        try {
            return LightspeedConfig.CLIENT.enableLazyDFU.get();
        } catch (Exception e) {
            // 配置无法读取时默认启用懒加载
            return true;
        }
    }

    // ========== 构建 DataFixer ==========

    /**
     * 原版注册所有 schemas/data-fixes 的方法。
     */
    @Shadow
    private static void m_14513_(DataFixerBuilder builder) {
        // 影子方法实现由 Minecraft 提供（注册所有 schemas/fixers）
    }

    @Unique
    private static DataFixer lightspeed$createDataFixer() {
        // 3465 为数据版本号
        DataFixerBuilder builder = new DataFixerBuilder(3465);
        // Every schema and fix is registered into the builder before buildOptimized runs on it.
        m_14513_(builder);
        LOGGER.info("Building optimized datafixer");
        return builder.buildOptimized(SharedConstants.f_273866_, Util.m_183991_());
    }
}

/*
 * Short-circuits ForgeConfigSpec.isCorrect with a cache of earlier passing results. The head hook
 * looks up a key made of a per-spec id plus the checked config's hash, and on a hit returns true
 * without running the check. The return hook stores that key only when the real check returned
 * true. Both hooks do nothing unless GlobalCache.isEnabled and ForgeConfigCache.enableConfigCache
 * are both set. The id is derived once per spec instance, from the text of the first config passed
 * in, and both hooks reuse it.
 */
package com.nordetix.lightspeed.mixin.config;

import com.nordetix.lightspeed.cache.ForgeConfigCache;
import com.nordetix.lightspeed.cache.GlobalCache;
import com.electronwill.nightconfig.core.CommentedConfig;

import java.util.Objects;

import net.minecraftforge.common.ForgeConfigSpec;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ForgeConfigSpec.class, remap = false)
public class ForgeConfigSpecMixin {

    /**
     * Per-instance id shared by both hooks; null means no id could be derived, and then nothing is
     * cached.
     */
    @Unique
    private String lightspeed$configId = null;
    
    /**
     * Set on the first lookup even when that lookup yields null, so id derivation runs at most
     * once per spec.
     */
    @Unique
    private boolean lightspeed$idInitialized = false;

    @Inject(method = "isCorrect(Lcom/electronwill/nightconfig/core/CommentedConfig;)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private void onIsCorrectHead(CommentedConfig config, CallbackInfoReturnable<Boolean> cir) {
        if (!GlobalCache.isEnabled || !ForgeConfigCache.enableConfigCache) return;
        
        // 获取或生成配置ID
        String configId = lightspeed$getConfigId(config);
        // Without an id there is no key, so the original check runs uncached.
        if (configId == null) return;
        
        // 检查缓存
        if (ForgeConfigCache.getCachedCorrectionResult(lightspeed$correctionKey(configId, config))) {
            // Setting the return value cancels the original isCorrect, so a hit skips the full
            // check; a miss falls through to it.
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "isCorrect(Lcom/electronwill/nightconfig/core/CommentedConfig;)Z", at = @At("RETURN"), remap = false)
    private void onIsCorrectReturn(CommentedConfig config, CallbackInfoReturnable<Boolean> cir) {
        if (!GlobalCache.isEnabled || !ForgeConfigCache.enableConfigCache) return;
        
        // The id is computed once per spec instance, on the first isCorrect call; the key adds a
        // hash of the config checked now, so an edited file is checked again.
        String configId = lightspeed$getConfigId(config);
        if (configId == null) return;
        
        boolean isCorrect = cir.getReturnValueZ();
        // Only passing results are written here; a false result adds no entry, so the next call
        // with that config runs the check again.
        if (isCorrect) {
            ForgeConfigCache.cacheCorrectionResult(lightspeed$correctionKey(configId, config), true);
        }
    }

    /**
     * Example: id "client" and a config whose hash is -42 give "client-42"; a null config hashes
     * to 0 and gives "client-0".
     */
    @Unique
    private static String lightspeed$correctionKey(String configId, CommentedConfig config) {
        // A config's hash follows its contents, so the same spec id with other contents misses.
        return configId + "-" + Math.abs(Objects.hashCode(config));
    }

    @Unique
    private String lightspeed$getConfigId(CommentedConfig config) {
        // Later calls return this id whatever config they pass, so the id reflects only the first
        // config seen.
        if (lightspeed$idInitialized) {
            return lightspeed$configId;
        }
        lightspeed$idInitialized = true;
        
        // The flag is already set, so a null config on the first call fixes the id at null and
        // leaves this spec uncached.
        if (config == null) return null;
        
        // 从配置对象中提取有意义的标识符
        String configStr = config.toString();
        
        // 检查是否包含 client-config 或 server-config
        if (configStr.contains("client-config")) {
            lightspeed$configId = "client";
        } else if (configStr.contains("server-config")) {
            lightspeed$configId = "server";
        } else if (configStr.contains("common-config")) {
            lightspeed$configId = "common";
        } else {
            // 尝试提取 mod ID
            if (configStr.contains("forge")) {
                // Reached only when none of the three section markers matched; the first matching
                // word wins, so text naming both "forge" and "minecraft" gives "forge".
                lightspeed$configId = "forge";
            } else if (configStr.contains("minecraft")) {
                lightspeed$configId = "minecraft";
            } else if (configStr.contains("lightspeed")) {
                lightspeed$configId = "lightspeed";
            } else {
                // 尝试从配置文件名或路径中提取标识符
                // 例如 config/modid-client.toml 或 config/modid-server.toml
                lightspeed$configId = extractModIdFromPath(configStr);
            }
        }
        
        // May be null when the path fallback finds an empty file name.
        return lightspeed$configId;
    }
    
    /**
     * 从配置路径字符串中提取 modid
     * 处理 config/modid-client.toml 或 config/modid-server.toml 这类路径
     */
    @Unique
    private String extractModIdFromPath(String configStr) {
        if (configStr == null || configStr.isEmpty()) {
            return null;
        }
        
        // 查找 .toml 文件名
        int tomlIndex = configStr.indexOf(".toml");
        // Without ".toml" after position 0 the id is "config_" plus abs(hashCode % 10000), a value
        // from 0 to 9999; a hash of -123456 gives "config_3456".
        if (tomlIndex > 0) {
            // 向前查找最后一个路径分隔符
            int startIndex = configStr.lastIndexOf('/', tomlIndex);
            // The backslash is searched only when no forward slash comes before ".toml".
            if (startIndex < 0) {
                startIndex = configStr.lastIndexOf('\\', tomlIndex);
            }
            
            // Example: "config/mymod-client.toml" has ".toml" at 19 and '/' at 6, so the name is
            // taken from 7 to 19 as "mymod-client" and reduced to "mymod"; the replacements remove
            // these parts anywhere in the name, so "a-client-b" becomes "a-b".
            if (startIndex >= 0) {
                startIndex++; // 跳过分隔符
            } else {
                startIndex = 0;
            }
            
            // 提取文件名（不含 .toml）
            String fileName = configStr.substring(startIndex, tomlIndex);
            
            // 移除 -client、-server 或 -common 后缀
            fileName = fileName.replace("-client", "").replace("-server", "").replace("-common", "");
            
            // 如果还有内容，返回作为 modid，否则返回 null
            return fileName.isEmpty() ? null : fileName;
        }
        
        // 没有 .toml 时，使用哈希码作为后备方案
        return "config_" + Math.abs(configStr.hashCode() % 10000);
    }
}

/*
 * Caches the values returned by ForgeConfigSpec.ConfigValue.get in ForgeConfigCache. On each get,
 * the head hook builds this value's key once: a copy of its path plus an id taken from the owning
 * spec's child config. When the store holds a non-null value for that key, the hook returns it in
 * place of the original getter. The return hook stores any non-null result under the same key. The
 * id is a coarse name picked by keyword matching on the config's text, followed by the absolute
 * hash of that text. Both hooks do nothing unless GlobalCache.isEnabled and
 * ForgeConfigCache.enableConfigCache are set.
 */
package com.nordetix.lightspeed.mixin.config;

import com.nordetix.lightspeed.cache.ForgeConfigCache;
import com.nordetix.lightspeed.cache.GlobalCache;
import com.electronwill.nightconfig.core.Config;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ForgeConfigSpec.ConfigValue.class, remap = false)
public class ForgeConfigValueMixin<T> {

    /**
     * The value's key path within its spec; it is copied to form the cache path.
     */
    @Shadow
    @Final
    private List<String> path;
    
    /**
     * Owning spec, read through ForgeConfigSpecAccessor to reach its child config; when it is null
     * no key is built.
     */
    @Shadow(remap = false)
    private ForgeConfigSpec spec;
    
    @Shadow(remap = false)
    private T cachedValue;

    /**
     * Coarse name plus "-" and a text hash, or "unknown" if reading the config threw; it stays
     * null when there was no child config.
     */
    @Unique
    private String lightspeed$configId = null;
    
    /**
     * A copy of path, so the stored key does not share the shadowed list.
     */
    @Unique
    private List<String> lightspeed$fullPath = null;
    
    /**
     * Set before any work, so key derivation runs at most once per value, even when it produced no
     * key.
     */
    @Unique
    private boolean lightspeed$cacheInitialized = false;

    @Inject(method = "get", at = @At("HEAD"), cancellable = true, remap = false)
    private void onGetHead(CallbackInfoReturnable<T> cir) {
        if (!GlobalCache.isEnabled || !ForgeConfigCache.enableConfigCache) return;
        
        lightspeed$ensureCacheKey();
        // Without both parts of the key the original getter runs uncached.
        if (lightspeed$fullPath == null || lightspeed$configId == null) return;
        
        // 检查缓存
        T cachedFromStore = ForgeConfigCache.getCachedConfigValue(lightspeed$configId, lightspeed$fullPath);
        // Cached values are keyed by config id plus path; the id carries a hash of the config's
        // contents, so two configs sharing a coarse name do not answer each other's values.
        if (cachedFromStore != null) {
            // A hit cancels the original get and returns the stored value; a miss lets the getter
            // run.
            cir.setReturnValue(cachedFromStore);
        }
    }

    @Inject(method = "get", at = @At("RETURN"), remap = false)
    private void onGetReturn(CallbackInfoReturnable<T> cir) {
        if (!GlobalCache.isEnabled || !ForgeConfigCache.enableConfigCache) return;
        
        // After the first call the flag makes this return at once.
        lightspeed$ensureCacheKey();
        if (lightspeed$fullPath == null || lightspeed$configId == null) return;
        
        T value = cir.getReturnValue();
        // Null results are not stored, so a getter that returns null runs in full on every call.
        if (value != null) {
            ForgeConfigCache.cacheConfigValue(lightspeed$configId, lightspeed$fullPath, value);
        }
    }

    @Unique
    private void lightspeed$ensureCacheKey() {
        if (lightspeed$cacheInitialized) return;
        lightspeed$cacheInitialized = true;
        
        // With no spec or path both key parts stay null, and because the flag is set they stay
        // null for this value.
        if (spec == null || path == null) return;
        
        // 复制路径列表
        lightspeed$fullPath = new ArrayList<>(path);
        
        // 尝试获取配置 ID
        try {
            // Any exception from here on sets the id to "unknown" with no hash, so all such values
            // share that id and differ only by path.
            Config childConfig = ((ForgeConfigSpecAccessor) spec).getChildConfig();
            // With no child config yet the id stays null, and since the flag is already set, this
            // value is never cached.
            if (childConfig != null) {
                String configStr = childConfig.toString();
                
                // 尝试从配置字符串中提取 mod ID
                if (configStr.contains("client-config")) {
                    lightspeed$configId = "client";
                } else if (configStr.contains("server-config")) {
                    lightspeed$configId = "server";
                } else if (configStr.contains("common-config")) {
                    lightspeed$configId = "common";
                } else {
                    // Reached only after the three section markers fail; the first match wins, so
                    // text naming both "forge" and "lightspeed" gives "forge".
                    if (configStr.contains("forge")) {
                        lightspeed$configId = "forge";
                    } else if (configStr.contains("minecraft")) {
                        lightspeed$configId = "minecraft";
                    } else if (configStr.contains("lightspeed")) {
                        lightspeed$configId = "lightspeed";
                    } else {
                        // 尝试从配置文件名或路径中提取标识符
                        lightspeed$configId = extractModId(configStr);
                    }
                }
                // Example: name "forge" and a text hash of -7 give "forge-7".
                lightspeed$configId += "-" + Math.abs(configStr.hashCode());
            }
        } catch (Exception e) {
            // 如果获取失败，使用默认值
            lightspeed$configId = "unknown";
        }
    }
    
    /**
     * 从配置字符串中提取 modid
     * 处理 config/modid-client.toml 或 config/modid-server.toml 这类路径
     */
    @Unique
    private String extractModId(String configStr) {
        // This helper never returns null: empty input gives "unknown", and every other path ends
        // in a name or a hash.
        if (configStr == null || configStr.isEmpty()) {
            return "unknown";
        }
        
        // 查找 .toml 文件名
        int tomlIndex = configStr.indexOf(".toml");
        // If ".toml" is absent or at position 0, the search moves on to the "config" fallback.
        if (tomlIndex > 0) {
            // 向前查找最后一个路径分隔符
            int startIndex = configStr.lastIndexOf('/', tomlIndex);
            if (startIndex < 0) {
                startIndex = configStr.lastIndexOf('\\', tomlIndex);
            }
            
            // Example: "x config/mymod-server.toml" has ".toml" at 21 and '/' at 8, so the name
            // runs from 9 to 21, "mymod-server", which becomes "mymod".
            if (startIndex >= 0) {
                startIndex++; // 跳过分隔符
            } else {
                startIndex = 0;
            }
            
            // 提取文件名（不含 .toml）
            String fileName = configStr.substring(startIndex, tomlIndex);
            
            // 移除 -client、-server 或 -common 后缀
            fileName = fileName.replace("-client", "").replace("-server", "").replace("-common", "");
            
            // 如果还有内容，返回作为 modid
            if (!fileName.isEmpty()) {
                return fileName;
            }
        }
        
        // 如果无法提取，尝试从 "config/" 路径中提取
        int configIndex = configStr.indexOf("config");
        // Reached when no usable name came from ".toml", for example "-client.toml", whose name is
        // empty after the replacements. Example: "config/mymod/extra" gives the remainder
        // "mymod/extra", which ends at 5 and yields "mymod".
        if (configIndex >= 0) {
            String afterConfig = configStr.substring(configIndex + 6); // "config".length()
            // 查找下一个路径分隔符或 .toml
            int slashIndex = afterConfig.indexOf('/');
            if (slashIndex >= 0) {
                String remainder = afterConfig.substring(slashIndex + 1);
                int nextSlash = remainder.indexOf('/');
                int dotToml = remainder.indexOf(".toml");
                // Ends at the next slash, else at ".toml", else at the end of the remainder; an
                // end of 0, as with a doubled slash, skips this fallback.
                int endIndex = nextSlash >= 0 ? nextSlash : (dotToml >= 0 ? dotToml : remainder.length());
                if (endIndex > 0) {
                    String potentialId = remainder.substring(0, endIndex);
                    // 清理 -client, -server 等后缀
                    potentialId = potentialId.replace("-client", "").replace("-server", "").replace("-common", "");
                    // The id must start with a letter and hold only letters, digits, underscores
                    // and hyphens; otherwise "config-" plus the absolute text hash is returned.
                    if (!potentialId.isEmpty() && potentialId.matches("[a-zA-Z][a-zA-Z0-9_-]*")) {
                        return potentialId;
                    }
                }
            }
        }
        
        // 如果以上都失败，使用哈希码作为后备
        return "config-" + Math.abs(configStr.hashCode());
    }
}

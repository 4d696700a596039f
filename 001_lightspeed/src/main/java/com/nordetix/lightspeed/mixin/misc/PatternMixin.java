/*
 * Memoizes Pattern.compile results in a shared Guava cache with at most 1,024 entries. Each of the
 * two compile overloads has a head hook and a return hook. The head hook returns a cached Pattern
 * for the same key and so cancels compilation. The return hook stores the freshly compiled result.
 * Keys are the regex string, or a PatternKey of regex and flags when flags are nonzero, and no
 * hook does anything while GlobalCache.isEnabled is false.
 */
package com.nordetix.lightspeed.mixin.misc;

import com.nordetix.lightspeed.cache.GlobalCache;
import com.nordetix.lightspeed.cache.PatternKey;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.regex.Pattern;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Pattern.class, remap = false)
public class PatternMixin {

    /**
     * Guava evicts entries beyond 1,024, and concurrencyLevel 4 is a hint for concurrent writers;
     * sharing one Pattern among callers is possible because Pattern instances are immutable.
     */
    @Unique
    private static final Cache<Object, Pattern> PATTERN_CACHE = CacheBuilder
            .newBuilder()
            .maximumSize(1_024)
            .concurrencyLevel(4)
            .build();

    // 单参数版本：compile(String regex)
    @Inject(method = "compile(Ljava/lang/String;)Ljava/util/regex/Pattern;", at = @At("HEAD"), cancellable = true, remap = false)
    private static void cachePatternCompile(String regex, CallbackInfoReturnable<Pattern> cir) {
        if (!GlobalCache.isEnabled) return;
        
        // Lookup only; on a miss the original compile runs and the return hook stores its result.
        Pattern cached = PATTERN_CACHE.getIfPresent(regex);
        if (cached != null) {
            cir.setReturnValue(cached);
        }
    }

    @Inject(method = "compile(Ljava/lang/String;)Ljava/util/regex/Pattern;", at = @At("RETURN"), remap = false)
    private static void savePatternCompile(String regex, CallbackInfoReturnable<Pattern> cir) {
        if (!GlobalCache.isEnabled) return;
        
        Pattern result = cir.getReturnValue();
        if (result != null) {
            PATTERN_CACHE.put(regex, result);
        }
    }

    // 双参数版本：compile(String regex, int flags)
    @Inject(method = "compile(Ljava/lang/String;I)Ljava/util/regex/Pattern;", at = @At("HEAD"), cancellable = true, remap = false)
    private static void cachePatternCompileFlags(String regex, int flags, CallbackInfoReturnable<Pattern> cir) {
        if (!GlobalCache.isEnabled) return;
        
        // For patterns without flags, use string as key
        Object key = flags == 0 ? regex : new PatternKey(regex, flags);
        Pattern cached = PATTERN_CACHE.getIfPresent(key);
        if (cached != null) {
            cir.setReturnValue(cached);
        }
    }

    @Inject(method = "compile(Ljava/lang/String;I)Ljava/util/regex/Pattern;", at = @At("RETURN"), remap = false)
    private static void savePatternCompileFlags(String regex, int flags, CallbackInfoReturnable<Pattern> cir) {
        if (!GlobalCache.isEnabled) return;
        
        Pattern result = cir.getReturnValue();
        if (result != null) {
            // The key must be built exactly as in the head hook, or stored entries would never be
            // found.
            Object key = flags == 0 ? regex : new PatternKey(regex, flags);
            PATTERN_CACHE.put(key, result);
        }
    }
}

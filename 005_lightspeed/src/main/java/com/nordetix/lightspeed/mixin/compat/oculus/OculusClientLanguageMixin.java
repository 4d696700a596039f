/*
 * After ClientLanguage.loadFrom returns, stores on the new instance an immutable copy of its
 * language list in reverse order. A helper returns that stored list. If the list was never set,
 * the helper instead returns an immutable copy of the list it is given, made while holding the
 * ClientLanguage class lock.
 */
package com.nordetix.lightspeed.mixin.compat.oculus;

import com.google.common.collect.Lists;

import java.util.List;

import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLanguage.class)
public abstract class OculusClientLanguageMixin {
    @Unique
    private List<String> lightspeed$shaderLanguageOrder;

    @Inject(
            method = "loadFrom",
            require = 1,
            at = @At("RETURN")
    )
    private static void lightspeed$bindShaderLanguageOrder(
            ResourceManager resources,
            List<String> definitions,
            boolean bidirectional,
            CallbackInfoReturnable<ClientLanguage> result
    ) {
        OculusClientLanguageMixin dictionary = (OculusClientLanguageMixin) (Object) result.getReturnValue();
        // Lists.reverse only returns a view, so List.copyOf freezes it; for example ["en_us",
        // "de_de"] becomes ["de_de", "en_us"]. copyOf throws if any element is null.
        dictionary.lightspeed$shaderLanguageOrder = List.copyOf(Lists.reverse(definitions));
    }

    @Unique
    private List<String> lightspeed$shaderLanguageOrder(List<String> legacyOrder) {
        if (lightspeed$shaderLanguageOrder != null) {
            return lightspeed$shaderLanguageOrder;
        }

        // Copying under the class lock keeps the copy from overlapping other code that
        // synchronizes on ClientLanguage.class.
        synchronized (ClientLanguage.class) {
            return List.copyOf(legacyOrder);
        }
    }
}

/*
 * Decides for each mixin class whether Mixin should apply it, by reading the bytecode of other
 * mods and of Forge through Mixin's bytecode provider instead of loading those classes. Three
 * groups get special handling: the Oculus language mixin, which is gated on a loaded mod file; the
 * EMF compat mixins, where at most one of two variants is chosen by a field's type descriptor; and
 * the legacy registry holder mixins, which apply only when RegistryObject still has its old
 * boolean field. Probe results are cached in instance fields on first use. postApply runs an extra
 * bytecode patch once the Oculus mixin has been applied.
 */
package com.nordetix.lightspeed.mixin.registry;

import com.nordetix.lightspeed.compat.oculus.OculusShaderLanguagePatch;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/**
 * Loader-aware dispatch for mutually exclusive startup behavior.
 *
 * <p>Legacy RegistryObject handling is retained only when Forge still lacks the newer per-registry
 * holder API. The Oculus language mixin applies only when Oculus is loaded, and the EMF mixin is
 * chosen by the type of EMF's model selector field.
 */
public final class RegistryMixinPlugin implements IMixinConfigPlugin {
    private static final String OCULUS_LANGUAGE_MIXIN =
            "com.nordetix.lightspeed.mixin.compat.oculus.OculusClientLanguageMixin";
    /**
     * Mixins that apply only when legacy dispatch is detected; a mixin outside these and the
     * Oculus and EMF groups always gets true.
     */
    private static final Set<String> LEGACY_HOLDER_MIXINS = Set.of(
            "com.nordetix.lightspeed.mixin.registry.RegistryObjectAccessor",
            "com.nordetix.lightspeed.mixin.registry.RegistryObjectHolderMixin",
            "com.nordetix.lightspeed.mixin.registry.ObjectHolderRegistryMixin");

    /**
     * Null until the first probe, so a boxed Boolean can tell "not yet computed" apart from false.
     */
    private Boolean legacyHolderDispatch;
    /**
     * Descriptor of EMF's selector field, taken from the first successful probe and then shared by
     * every EMF mixin check, whatever its target class.
     */
    private String emfModelSelector;

    @Override public void onLoad(String mixinPackage) {}
    /**
     * Returning null lets Mixin use the config's default refmap.
     */
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    /**
     * Null adds no mixins beyond those listed in the config.
     */
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        if (OCULUS_LANGUAGE_MIXIN.equals(mixinClassName)) {
            // Applies only when a mod file with id "iris" (the shader mod on NeoForge) is in the loading list.
            return FMLLoader.getLoadingModList().getModFileById("iris") != null;
        }
        if (mixinClassName.startsWith("com.nordetix.lightspeed.mixin.compat.emf.")) {
            // Only ClassNotFoundException and IOException are caught, so a class that lacks the
            // selector field escapes as IllegalStateException and stops startup.
            if (emfModelSelector == null) try {
                var emf = MixinService.getService().getBytecodeProvider().getClassNode(targetClassName);
                emfModelSelector = emf.fields.stream()
                        .filter(f -> f.name.equals("currentSpecifiedModelLoading"))
                        .map(f -> f.desc).findFirst()
                        .orElseThrow(() -> new IllegalStateException("EMF model selector is missing"));
            } catch (ClassNotFoundException absent) {
                // EMF is absent, so the mixin is skipped; nothing is cached, so the next EMF mixin
                // probes again.
                return false;
            } catch (IOException invalidJar) {
                throw new IllegalStateException("Cannot read EMF's model selector ABI", invalidJar);
            }
            // Example: a String field lets only the mixin ending in .EmfModelLoadingContextMixin
            // apply, and every other EMF mixin gets false; any descriptor other than String or
            // ThreadLocal stops startup.
            return switch (emfModelSelector) {
                case "Ljava/lang/String;" ->
                        mixinClassName.endsWith(".EmfModelLoadingContextMixin");
                case "Ljava/lang/ThreadLocal;" ->
                        mixinClassName.endsWith(".EmfThreadLocalModelLoadingContextMixin");
                default -> throw new IllegalStateException(
                        "Unsupported EMF model selector " + emfModelSelector);
            };
        }
        if (!LEGACY_HOLDER_MIXINS.contains(mixinClassName)) return true;
        if (legacyHolderDispatch == null) try {
            var bytecode = MixinService.getService().getBytecodeProvider();
            var registryObject = bytecode.getClassNode("net.minecraftforge.registries.RegistryObject");
            // Legacy Forge is recognised by a field named optionalRegistry with descriptor Z, a
            // boolean, on RegistryObject.
            legacyHolderDispatch = registryObject.fields.stream()
                    .anyMatch(f -> f.name.equals("optionalRegistry") && f.desc.equals("Z"));
            // Without the legacy field, the native addHandler(ResourceLocation, Runnable) method
            // must exist; if neither form is found, startup fails instead of applying neither
            // mechanism.
            if (!legacyHolderDispatch) {
                var holders = bytecode.getClassNode("net.minecraftforge.registries.ObjectHolderRegistry");
                if (holders.methods.stream().noneMatch(m -> m.name.equals("addHandler")
                        && m.desc.equals("(Lnet/minecraft/resources/ResourceLocation;Ljava/lang/Runnable;)V"))) {
                    throw new IllegalStateException(
                            "Forge provides neither legacy nor native per-registry holder dispatch");
                }
            }
        } catch (ClassNotFoundException | IOException corrupt) {
            throw new IllegalStateException("Cannot read Forge's registry holder dispatch ABI", corrupt);
        }
        return legacyHolderDispatch;
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {
        // The Oculus mixin gets a second bytecode pass over the target ClassNode after it has been
        // merged.
        if (OCULUS_LANGUAGE_MIXIN.equals(mixinClassName)) {
            OculusShaderLanguagePatch.apply(targetClass);
        }
    }
}

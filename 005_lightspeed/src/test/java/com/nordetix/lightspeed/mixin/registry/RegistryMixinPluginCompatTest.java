/*
 * Tests RegistryMixinPlugin's choices for three compatibility mixins, and its postApply rewrite of
 * methods merged from the shader mod. The tests control what the plugin can see. useBytecode
 * replaces Mixin's bytecode provider with one backed by a map of hand-built ClassNodes, and
 * FMLLoader's loading mod list decides which mods count as present. reset puts both back after
 * each test. The EMF test varies the type of one field on a fake EMF class and checks which of the
 * two EMF mixins is chosen. The shader test builds a ClientLanguage node with methods marked as
 * merged and inspects their instructions after postApply.
 */
package com.nordetix.lightspeed.mixin.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.LoadingModList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.MixinService;

/** The plugin's choices for the shader mod's language mixin and the two EMF mixins. */
class RegistryMixinPluginCompatTest {
    private static final String EMF = "traben.entity_model_features.EMFManager";
    /**
     * Two alternatives for the same target; in every case below at most one of them is chosen, by
     * the declared type of EMF's selector field.
     */
    private static final String EMF_STRING = "com.nordetix.lightspeed.mixin.compat.emf.EmfModelLoadingContextMixin";
    private static final String EMF_THREAD_LOCAL = "com.nordetix.lightspeed.mixin.compat.emf.EmfThreadLocalModelLoadingContextMixin";
    private static final String OCULUS = "com.nordetix.lightspeed.mixin.compat.oculus.OculusClientLanguageMixin";
    private static final String CLIENT_LANGUAGE = "net.minecraft.client.resources.language.ClientLanguage";

    @AfterEach
    void reset() throws Exception {
        // Restores an empty mod list and an empty class map, so Iris presence or a fake EMF class
        // set by one test cannot reach the next.
        FMLLoader.setLoadingModList(new LoadingModList());
        useBytecode(Map.of());
    }

    /** Mixin's service as the host provides it, reading class nodes from the given classes only. */
    private static void useBytecode(Map<String, ClassNode> classes) throws Exception {
        // Whatever provider method is called, the handler treats its first argument as the class
        // name and returns the mapped node, or throws ClassNotFoundException when the class is not
        // in the map.
        IClassBytecodeProvider bytecode = (IClassBytecodeProvider) Proxy.newProxyInstance(IClassBytecodeProvider.class.getClassLoader(),
                new Class<?>[] {IClassBytecodeProvider.class}, (proxy, method, args) -> {
                    ClassNode node = classes.get((String) args[0]);
                    if (node == null) throw new ClassNotFoundException((String) args[0]);
                    return node;
                });
        // Only getBytecodeProvider answers; every other service method returns null.
        IMixinService service = (IMixinService) Proxy.newProxyInstance(IMixinService.class.getClassLoader(),
                new Class<?>[] {IMixinService.class},
                (proxy, method, args) -> method.getName().equals("getBytecodeProvider") ? bytecode : null);
        // MixinService is reached through a private getInstance, and its service field is
        // overwritten in place for the whole JVM, which is why reset must undo it.
        Method instance = MixinService.class.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        Field field = MixinService.class.getDeclaredField("service");
        field.setAccessible(true);
        field.set(instance.invoke(null), service);
    }

    private static ClassNode emfWithSelector(String descriptor) {
        ClassNode emf = new ClassNode();
        // ClassNode names are internal names, so the dots become slashes.
        emf.name = EMF.replace('.', '/');
        // The field's descriptor is the only thing the EMF cases vary.
        emf.fields.add(new FieldNode(Opcodes.ACC_PUBLIC, "currentSpecifiedModelLoading", descriptor, null, null));
        return emf;
    }

    @Test
    void emfMixinIsChosenByTheSelectorFieldTypeAndSkippedWithoutEmf() throws Exception {
        useBytecode(Map.of());
        RegistryMixinPlugin plugin = new RegistryMixinPlugin();
        // With no EMF class both EMF mixins are skipped, while a mixin on an unrelated target
        // still applies.
        assertFalse(plugin.shouldApplyMixin(EMF, EMF_STRING));
        assertFalse(plugin.shouldApplyMixin(EMF, EMF_THREAD_LOCAL));
        assertTrue(plugin.shouldApplyMixin("net.minecraft.client.renderer.entity.EntityRenderers",
                "com.nordetix.lightspeed.mixin.renderer.EntityRenderersMixin"));

        useBytecode(Map.of(EMF, emfWithSelector("Ljava/lang/String;")));
        // A fresh plugin follows each class layout change, so no decision kept by an earlier
        // instance can carry over.
        plugin = new RegistryMixinPlugin();
        assertTrue(plugin.shouldApplyMixin(EMF, EMF_STRING));
        assertFalse(plugin.shouldApplyMixin(EMF, EMF_THREAD_LOCAL));

        useBytecode(Map.of(EMF, emfWithSelector("Ljava/lang/ThreadLocal;")));
        plugin = new RegistryMixinPlugin();
        assertFalse(plugin.shouldApplyMixin(EMF, EMF_STRING));
        assertTrue(plugin.shouldApplyMixin(EMF, EMF_THREAD_LOCAL));

        useBytecode(Map.of(EMF, emfWithSelector("Ljava/util/function/Supplier;")));
        RegistryMixinPlugin unknown = new RegistryMixinPlugin();
        // A selector type that is neither String nor ThreadLocal makes the plugin throw rather
        // than pick one, and so does a class without the field at all.
        assertThrows(IllegalStateException.class, () -> unknown.shouldApplyMixin(EMF, EMF_STRING));
        // An empty node has no fields, so the selector field cannot be found.
        useBytecode(Map.of(EMF, new ClassNode()));
        RegistryMixinPlugin missing = new RegistryMixinPlugin();
        assertThrows(IllegalStateException.class, () -> missing.shouldApplyMixin(EMF, EMF_THREAD_LOCAL));
    }

    private static MethodNode mergedFromShaderMod(int access, String name, String descriptor, String owner) {
        MethodNode method = new MethodNode(access, name, descriptor, null, null);
        // ASM stores annotation values as alternating names and values, so this marks the method
        // as merged from the shader mod's MixinClientLanguage.
        AnnotationNode merged = new AnnotationNode(Type.getDescriptor(MixinMerged.class));
        merged.values = List.of("mixin", "net.irisshaders.iris.mixin.MixinClientLanguage");
        method.visibleAnnotations = List.of(merged);
        // The body is one GETSTATIC of languageCodes followed by ARETURN: two instructions and one
        // stack slot, which the size checks below count on.
        method.instructions.add(new FieldInsnNode(Opcodes.GETSTATIC, owner, "languageCodes", "Ljava/util/List;"));
        method.instructions.add(new InsnNode(Opcodes.ARETURN));
        method.maxStack = 1;
        return method;
    }

    @Test
    void shaderLanguageMixinAppliesOnlyWithIrisAndItsPostApplyPatchesTheMergedLookup() {
        RegistryMixinPlugin plugin = new RegistryMixinPlugin();
        // Without iris in the loading mod list the language mixin is refused; the same plugin
        // instance accepts it once iris is listed.
        assertFalse(plugin.shouldApplyMixin(CLIENT_LANGUAGE, OCULUS));
        FMLLoader.setLoadingModList(new LoadingModList("iris"));
        assertTrue(plugin.shouldApplyMixin(CLIENT_LANGUAGE, OCULUS));

        ClassNode language = new ClassNode();
        language.name = CLIENT_LANGUAGE.replace('.', '/');
        // An unmarked method placed alongside the two merged ones.
        MethodNode plain = new MethodNode(Opcodes.ACC_PUBLIC, "getOrDefault", "(Ljava/lang/String;)Ljava/lang/String;", null, null);
        plain.instructions.add(new InsnNode(Opcodes.ACONST_NULL));
        MethodNode lookup = mergedFromShaderMod(Opcodes.ACC_PRIVATE, "iris$lookupOverriddenEntry",
                "(Ljava/lang/String;)Ljava/lang/String;", language.name);
        MethodNode writer = mergedFromShaderMod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC, "iris$loadLanguages",
                "(Lnet/minecraft/server/packs/resources/ResourceManager;Ljava/util/List;ZLorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;)V",
                language.name);
        language.methods.addAll(List.of(plain, lookup, writer));

        // Another mixin's merge leaves the class alone.
        plugin.postApply(CLIENT_LANGUAGE, language, EMF_STRING, null);
        assertEquals(2, lookup.instructions.size());

        // Once the language mixin is named, the static loader becomes synchronized. The lookup's
        // field load is wrapped as ALOAD 0, then the original GETSTATIC, then an INVOKESPECIAL of
        // lightspeed$shaderLanguageOrder. That call takes both this and the list, hence a max
        // stack of 2.
        plugin.postApply(CLIENT_LANGUAGE, language, OCULUS, null);
        assertTrue((writer.access & Opcodes.ACC_SYNCHRONIZED) != 0);
        AbstractInsnNode[] code = lookup.instructions.toArray();
        assertEquals(Opcodes.ALOAD, code[0].getOpcode());
        assertEquals(0, ((VarInsnNode) code[0]).var);
        assertEquals(Opcodes.GETSTATIC, code[1].getOpcode());
        MethodInsnNode order = (MethodInsnNode) code[2];
        assertEquals("lightspeed$shaderLanguageOrder", order.name);
        assertEquals(Opcodes.INVOKESPECIAL, order.getOpcode());
        assertEquals(2, lookup.maxStack);

        // Without the static load callback nothing is patched.
        ClassNode partial = new ClassNode();
        partial.name = language.name;
        MethodNode lonely = mergedFromShaderMod(Opcodes.ACC_PRIVATE, "iris$lookupOverriddenEntry",
                "(Ljava/lang/String;)Ljava/lang/String;", partial.name);
        partial.methods.add(lonely);
        plugin.postApply(CLIENT_LANGUAGE, partial, OCULUS, null);
        assertEquals(2, lonely.instructions.size());
    }
}

/*
 * Replaces the body of the static getStates(StateDefinition, String) method in the targeted state
 * class with a call to the support class's getStates, which has the same descriptor, and returns
 * that DataResult directly. Only the first method matching static access, name and descriptor is
 * rewritten. All other methods are left as they are.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform.compat;

import com.nordetix.lightspeed.startup.bootstrap.transform.CompatClassTransformer;

import cpw.mods.modlauncher.api.ITransformerVotingContext;

import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class StateVariantTransformer extends CompatClassTransformer {
    private static final String TARGET = "com.teamresourceful.resourcefullib.client.highlights.state.StateVariant";
    private static final String SUPPORT = "com/nordetix/lightspeed/startup/compat/StateVariantSupport";
    private static final String DESC =
        "(Lnet/minecraft/world/level/block/state/StateDefinition;Ljava/lang/String;)"
            + "Lcom/mojang/serialization/DataResult;";

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        for (MethodNode method : input.methods) {
            if ((method.access & Opcodes.ACC_STATIC) == 0
                || !"getStates".equals(method.name)
                || !DESC.equals(method.desc)) {
                continue;
            }
            // The old body is cleared together with its try-catch blocks and local variable
            // entries, because those refer to labels of the removed instructions.
            method.instructions.clear();
            method.tryCatchBlocks.clear();
            if (method.localVariables != null) {
                method.localVariables.clear();
            }
            // In this static method, slots 0 and 1 are the two parameters and are passed on in
            // order. Both maxStack and maxLocals are 2 for these two references.
            method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 1));
            method.instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, SUPPORT, "getStates", DESC, false));
            method.instructions.add(new InsnNode(Opcodes.ARETURN));
            method.maxStack = 2;
            method.maxLocals = 2;
            break;
        }
        return input;
    }

    @Override
    protected Set<String> targetClassNames() {
        return Set.of(TARGET);
    }
}

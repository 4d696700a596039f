/*
 * Rewrites the resource-pack cache engine class so that its cache-generation step first tries a
 * single-pass path. transform finds doGenerateCache and swaps the run of instructions from the
 * task-list read up to the stopwatch stop for a call to an added private method. Only after that
 * patch succeeds does it add the two helper methods. The added generator asks the support class
 * for pre-extracted asset and data path arrays and feeds each one to the populate helper, which
 * builds the engine's node tree one segment at a time. When no arrays come back, it hands the
 * original task list to the support class to run. If any match fails, the class is returned
 * unchanged.
 */
package com.nordetix.lightspeed.startup.bootstrap.transform.compat;

import com.nordetix.lightspeed.startup.bootstrap.transform.CompatClassTransformer;
import com.nordetix.lightspeed.startup.bootstrap.transform.TransformAsmHelper;

import cpw.mods.modlauncher.api.ITransformerVotingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class PackResourcesCacheEngineTransformer extends CompatClassTransformer {
    private static final String ENGINE = "org/embeddedt/modernfix/resources/PackResourcesCacheEngine";
    private static final String NODE = "org/embeddedt/modernfix/resources/PackResourcesCacheEngine$Node";
    private static final String SUPPORT = "com/nordetix/lightspeed/startup/compat/PackResourcesCacheSupport";
    /**
     * Internal names use slashes, as ASM expects. The two method names are checked before adding,
     * so a class that already has them is not given a duplicate name and descriptor.
     */
    private static final String FAST_GENERATE = "lightspeed$generateCache";
    private static final String POPULATE_ARRAY = "lightspeed$populateFromArray";

    @Override
    public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
        // Without doGenerateCache()V there is nothing to redirect, so the class is returned
        // untouched.
        final MethodNode doGenerate = findMethod(input, "doGenerateCache", "()V");
        if (doGenerate == null) {
            return input;
        }
        // Helpers are added only once the patch has succeeded, so a failed match adds no methods.
        // The presence checks stop a second pass over an already transformed class from adding the
        // same methods twice.
        if (!patchDoGenerateCache(doGenerate)) {
            return input;
        }
        if (findMethod(input, POPULATE_ARRAY, "(Ljava/lang/String;[Ljava/lang/String;)V") == null) {
            input.methods.add(createPopulateFromArrayMethod());
        }
        if (findMethod(input, FAST_GENERATE, "()V") == null) {
            input.methods.add(createFastGenerateMethod());
        }
        return input;
    }

    @Override
    protected Set<String> targetClassNames() {
        return Set.of("org.embeddedt.modernfix.resources.PackResourcesCacheEngine");
    }

    /**
     * Matches both name and descriptor, because overloads share a name. Returns the first match,
     * or null when none matches.
     */
    private static MethodNode findMethod(ClassNode input, String name, String desc) {
        for (MethodNode method : input.methods) {
            if (name.equals(method.name) && desc.equals(method.desc)) {
                return method;
            }
        }
        return null;
    }

    /**
     * Returns false and leaves the method unchanged when the expected shape is not found. A true
     * result means the body has been edited in place.
     */
    private static boolean patchDoGenerateCache(MethodNode method) {
        FieldInsnNode tasksField = null;
        MethodInsnNode stopwatchStop = null;

        // Two-phase scan. It first finds the earliest GETFIELD of cacheGenerationTasks on the
        // engine, then the first Stopwatch.stop call after it. The break stops a later stop call
        // from being picked.
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (tasksField == null
                && insn instanceof FieldInsnNode field
                && field.getOpcode() == Opcodes.GETFIELD
                && ENGINE.equals(field.owner)
                && "cacheGenerationTasks".equals(field.name)) {
                tasksField = field;
                continue;
            }
            if (tasksField != null
                && insn instanceof MethodInsnNode call
                && "com/google/common/base/Stopwatch".equals(call.owner)
                && "stop".equals(call.name)) {
                stopwatchStop = call;
                break;
            }
        }
        if (tasksField == null || stopwatchStop == null) {
            return false;
        }

        // Each anchor must be directly preceded by the load of its receiver: this (slot 0) for the
        // field read, and any object local for the stopwatch. These loads bound the span, so the
        // stopwatch load and its stop call stay in place and still run.
        final AbstractInsnNode tasksOwnerLoad = TransformAsmHelper.previousRealInsn(tasksField);
        final AbstractInsnNode stopReceiverLoad = TransformAsmHelper.previousRealInsn(stopwatchStop);
        if (!(tasksOwnerLoad instanceof VarInsnNode ownerLoad)
            || ownerLoad.getOpcode() != Opcodes.ALOAD
            || ownerLoad.var != 0
            || !(stopReceiverLoad instanceof VarInsnNode receiverLoad)
            || receiverLoad.getOpcode() != Opcodes.ALOAD) {
            return false;
        }

        // The span runs from the this-load up to, but not including, the stopwatch load. It is
        // empty only when both anchors share one load instruction.
        final List<AbstractInsnNode> span = new ArrayList<>();
        for (AbstractInsnNode cur = tasksOwnerLoad; cur != null && cur != stopReceiverLoad; cur = cur.getNext()) {
            span.add(cur);
        }
        if (span.isEmpty()) {
            return false;
        }

        // The new call is inserted while the span's first node is still in the list and can serve
        // as the anchor. After removal, the call sits where the removed code began.
        final InsnList call = new InsnList();
        call.add(new VarInsnNode(Opcodes.ALOAD, 0));
        call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, ENGINE, FAST_GENERATE, "()V", false));
        method.instructions.insertBefore(tasksOwnerLoad, call);
        // Labels and line-number nodes are kept, because jumps, try-catch ranges or debug entries
        // elsewhere may still point at them. Frame nodes and real instructions inside the span are
        // removed.
        for (AbstractInsnNode node : span) {
            if (node.getType() != AbstractInsnNode.LABEL && node.getType() != AbstractInsnNode.LINE) {
                method.instructions.remove(node);
            }
        }
        // The local variable table is debug data. Entries for locals whose stores were just
        // removed would no longer describe the code, so the whole table is dropped.
        if (method.localVariables != null) {
            method.localVariables.clear();
        }
        return true;
    }

    /**
     * Builds private void lightspeed$generateCache(). If the support call returns an array of two
     * String arrays, element 0 fills the assets subtree, element 1 fills the data subtree, and
     * then the root is optimized. A null result jumps straight to the fallback.
     */
    private static MethodNode createFastGenerateMethod() {
        final MethodNode method = new MethodNode(Opcodes.ACC_PRIVATE, FAST_GENERATE, "()V", null, null);
        final LabelNode fallback = new LabelNode();
        final InsnList insns = method.instructions;

        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insns.add(new FieldInsnNode(Opcodes.GETFIELD, ENGINE, "rootPathsByType", "Ljava/util/Map;"));
        insns.add(new MethodInsnNode(
            Opcodes.INVOKESTATIC,
            SUPPORT,
            "tryExtractSingleJarPack",
            "(Ljava/util/Map;)[[Ljava/lang/String;",
            false
        ));
        // Slot 1 holds the String[][] result so it can be tested once and then indexed twice.
        insns.add(new VarInsnNode(Opcodes.ASTORE, 1));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 1));
        insns.add(new JumpInsnNode(Opcodes.IFNULL, fallback));

        // The stack for each populate call is this, the prefix literal and array[index]. The
        // assets call uses index 0 and the data call below uses index 1.
        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insns.add(new LdcInsnNode("assets"));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 1));
        insns.add(new InsnNode(Opcodes.ICONST_0));
        insns.add(new InsnNode(Opcodes.AALOAD));
        insns.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, ENGINE, POPULATE_ARRAY, "(Ljava/lang/String;[Ljava/lang/String;)V", false));

        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insns.add(new LdcInsnNode("data"));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 1));
        insns.add(new InsnNode(Opcodes.ICONST_1));
        insns.add(new InsnNode(Opcodes.AALOAD));
        insns.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, ENGINE, POPULATE_ARRAY, "(Ljava/lang/String;[Ljava/lang/String;)V", false));

        // root.optimize() runs only on the fast path. Returning here keeps the fallback code from
        // also running.
        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insns.add(new FieldInsnNode(Opcodes.GETFIELD, ENGINE, "root", "L" + NODE + ";"));
        insns.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, NODE, "optimize", "()V", false));
        insns.add(new InsnNode(Opcodes.RETURN));

        // The full frame at the jump target declares this and the String[][] as locals with an
        // empty stack, matching the state at the IFNULL.
        insns.add(fallback);
        insns.add(new FrameNode(Opcodes.F_FULL, 2, new Object[]{ENGINE, "[[Ljava/lang/String;"}, 0, new Object[0]));
        // The fallback passes the engine's own task list to the support class in place of the
        // removed inline code.
        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insns.add(new FieldInsnNode(Opcodes.GETFIELD, ENGINE, "cacheGenerationTasks", "Ljava/util/List;"));
        insns.add(new MethodInsnNode(Opcodes.INVOKESTATIC, SUPPORT, "runGenerationTasks", "(Ljava/util/List;)V", false));
        insns.add(new InsnNode(Opcodes.RETURN));

        // The deepest point is four slots: this, prefix, array and index, just before AALOAD. The
        // two locals are this and the array.
        method.maxStack = 4;
        method.maxLocals = 2;
        return method;
    }

    // Populates the live tree below `this.root.children.get(prefix)`; does nothing if that node is missing.
    private static MethodNode createPopulateFromArrayMethod() {
        // Generates private void lightspeed$populateFromArray(String prefix, String[]
        // pathElements). Each element is a slash-separated path walked down from the prefix node,
        // creating child maps and nodes as needed. Example: "textures/block/stone.png" yields the
        // chain textures, block, stone.png; the first two components are interned and the last is
        // not.
        final MethodNode method = new MethodNode(Opcodes.ACC_PRIVATE, POPULATE_ARRAY, "(Ljava/lang/String;[Ljava/lang/String;)V", null, null);
        final LabelNode done = new LabelNode();
        final LabelNode outerLoop = new LabelNode();
        final LabelNode outerDone = new LabelNode();
        final LabelNode segLoop = new LabelNode();
        final LabelNode isLastBranch = new LabelNode();
        final LabelNode putIntern = new LabelNode();
        final LabelNode afterIntern = new LabelNode();
        final LabelNode haveChildren = new LabelNode();
        final LabelNode haveNext = new LabelNode();
        final LabelNode segDone = new LabelNode();

        // There is one frame array per branch target. Each lists, in slot order, only the locals
        // set on every path into that label, and leaves out later slots that may be unset. Slot 12
        // holds the interner's String result but never appears in a frame with that type. It shows
        // up only from haveChildren on, typed Map, after it is overwritten with the children map.
        final Object[] fullOuter = {ENGINE, "java/lang/String", "[Ljava/lang/String;", NODE, Opcodes.INTEGER, Opcodes.INTEGER};
        final Object[] fullSeg = {ENGINE, "java/lang/String", "[Ljava/lang/String;", NODE, Opcodes.INTEGER, Opcodes.INTEGER, "java/lang/String", NODE, Opcodes.INTEGER, Opcodes.INTEGER};
        final Object[] fullSlash = {ENGINE, "java/lang/String", "[Ljava/lang/String;", NODE, Opcodes.INTEGER, Opcodes.INTEGER, "java/lang/String", NODE, Opcodes.INTEGER, Opcodes.INTEGER, Opcodes.INTEGER};
        final Object[] fullPutIntern = {ENGINE, "java/lang/String", "[Ljava/lang/String;", NODE, Opcodes.INTEGER, Opcodes.INTEGER, "java/lang/String", NODE, Opcodes.INTEGER, Opcodes.INTEGER, Opcodes.INTEGER, "java/lang/String"};
        final Object[] fullHaveChildren = {ENGINE, "java/lang/String", "[Ljava/lang/String;", NODE, Opcodes.INTEGER, Opcodes.INTEGER, "java/lang/String", NODE, Opcodes.INTEGER, Opcodes.INTEGER, Opcodes.INTEGER, "java/lang/String", "java/util/Map"};
        final Object[] fullHaveNext = {ENGINE, "java/lang/String", "[Ljava/lang/String;", NODE, Opcodes.INTEGER, Opcodes.INTEGER, "java/lang/String", NODE, Opcodes.INTEGER, Opcodes.INTEGER, Opcodes.INTEGER, "java/lang/String", "java/util/Map", NODE};

        final InsnList insns = method.instructions;
        // local map: 0=this, 1=prefix, 2=pathElements, 3=cursor Node, 4=len, 5=i, 6=segment,
        // 7=childCursor, 8=start, 9=end, 10=slash, 11=interned, 12=interner result/children map, 13=next Node

        insns.add(new VarInsnNode(Opcodes.ALOAD, 2));
        insns.add(new JumpInsnNode(Opcodes.IFNULL, done));

        // Node cursor = this.root;
        insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        insns.add(new FieldInsnNode(Opcodes.GETFIELD, ENGINE, "root", "L" + NODE + ";"));
        // if ((cursor = cursor.children.get(prefix)) == null) return;
        insns.add(new FieldInsnNode(Opcodes.GETFIELD, NODE, "children", "Ljava/util/Map;"));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 1));
        insns.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Map", "get", "(Ljava/lang/Object;)Ljava/lang/Object;", true));
        insns.add(new TypeInsnNode(Opcodes.CHECKCAST, NODE));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 3));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 3));
        insns.add(new JumpInsnNode(Opcodes.IFNULL, done));

        // len (slot 4) is read once, and i (slot 5) counts through the array in the outer loop.
        insns.add(new VarInsnNode(Opcodes.ALOAD, 2));
        insns.add(new InsnNode(Opcodes.ARRAYLENGTH));
        insns.add(new VarInsnNode(Opcodes.ISTORE, 4));
        insns.add(new InsnNode(Opcodes.ICONST_0));
        insns.add(new VarInsnNode(Opcodes.ISTORE, 5));

        insns.add(outerLoop);
        insns.add(new FrameNode(Opcodes.F_FULL, fullOuter.length, fullOuter, 0, new Object[0]));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 5));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 4));
        insns.add(new JumpInsnNode(Opcodes.IF_ICMPGE, outerDone));

        // Each element restarts from the prefix node: childCursor (slot 7) is reset to cursor
        // (slot 3), start to 0, and end to the element's length. A null element would throw on
        // length().
        insns.add(new VarInsnNode(Opcodes.ALOAD, 2));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 5));
        insns.add(new InsnNode(Opcodes.AALOAD));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 6));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 3));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 7));
        insns.add(new InsnNode(Opcodes.ICONST_0));
        insns.add(new VarInsnNode(Opcodes.ISTORE, 8));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 6));
        insns.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/String", "length", "()I", false));
        insns.add(new VarInsnNode(Opcodes.ISTORE, 9));

        insns.add(segLoop);
        insns.add(new FrameNode(Opcodes.F_FULL, fullSeg.length, fullSeg, 0, new Object[0]));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 8));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 9));
        // An empty element has start equal to end, so no node is added for it.
        insns.add(new JumpInsnNode(Opcodes.IF_ICMPGE, segDone));

        insns.add(new VarInsnNode(Opcodes.ALOAD, 6));
        // 47 is the character code of '/', so indexOf(int, int) finds the next separator at or
        // after start. A negative result means the rest of the element is the last component.
        insns.add(new IntInsnNode(Opcodes.BIPUSH, 47));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 8));
        insns.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/String", "indexOf", "(II)I", false));
        insns.add(new VarInsnNode(Opcodes.ISTORE, 10));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 10));
        insns.add(new JumpInsnNode(Opcodes.IFLT, isLastBranch));

        // interned = intern(sub(seg, start, slash))
        insns.add(new VarInsnNode(Opcodes.ALOAD, 6));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 8));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 10));
        insns.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/String", "substring", "(II)Ljava/lang/String;", false));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 11));
        // A string already present in PATH_COMPONENT_INTERNER replaces the fresh substring.
        // Otherwise putIfAbsent stores the substring. If an entry appeared between the get and the
        // putIfAbsent, the returned value is used instead, so equal components end up sharing one
        // stored instance.
        insns.add(new FieldInsnNode(Opcodes.GETSTATIC, ENGINE, "PATH_COMPONENT_INTERNER", "Ljava/util/concurrent/ConcurrentHashMap;"));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 11));
        insns.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/util/concurrent/ConcurrentHashMap", "get", "(Ljava/lang/Object;)Ljava/lang/Object;", false));
        insns.add(new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/String"));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 12));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 12));
        insns.add(new JumpInsnNode(Opcodes.IFNULL, putIntern));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 12));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 11));
        insns.add(new JumpInsnNode(Opcodes.GOTO, afterIntern));
        insns.add(putIntern);
        insns.add(new FrameNode(Opcodes.F_FULL, fullPutIntern.length, fullPutIntern, 0, new Object[0]));
        insns.add(new FieldInsnNode(Opcodes.GETSTATIC, ENGINE, "PATH_COMPONENT_INTERNER", "Ljava/util/concurrent/ConcurrentHashMap;"));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 11));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 11));
        insns.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/util/concurrent/ConcurrentHashMap", "putIfAbsent", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false));
        insns.add(new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/String"));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 12));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 12));
        insns.add(new JumpInsnNode(Opcodes.IFNULL, afterIntern));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 12));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 11));
        insns.add(new JumpInsnNode(Opcodes.GOTO, afterIntern));

        insns.add(isLastBranch);
        insns.add(new FrameNode(Opcodes.F_FULL, fullSlash.length, fullSlash, 0, new Object[0]));
        // The last component, meaning the text after the final slash or the whole element when
        // there is none, is used as is and never interned.
        insns.add(new VarInsnNode(Opcodes.ALOAD, 6));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 8));
        insns.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/String", "substring", "(I)Ljava/lang/String;", false));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 11));

        insns.add(afterIntern);
        // Both branches meet here with the chosen component in slot 11.
        insns.add(new FrameNode(Opcodes.F_FULL, fullPutIntern.length, fullPutIntern, 0, new Object[0]));
        // existing = childCursor.children ; if null create
        insns.add(new VarInsnNode(Opcodes.ALOAD, 7));
        insns.add(new FieldInsnNode(Opcodes.GETFIELD, NODE, "children", "Ljava/util/Map;"));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 12));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 12));
        insns.add(new JumpInsnNode(Opcodes.IFNONNULL, haveChildren));
        // A node whose children field is null gets a new fastutil Object2ObjectOpenHashMap, which
        // is written back into the node before use.
        insns.add(new TypeInsnNode(Opcodes.NEW, "it/unimi/dsi/fastutil/objects/Object2ObjectOpenHashMap"));
        insns.add(new InsnNode(Opcodes.DUP));
        insns.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, "it/unimi/dsi/fastutil/objects/Object2ObjectOpenHashMap", "<init>", "()V", false));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 12));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 7));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 12));
        insns.add(new FieldInsnNode(Opcodes.PUTFIELD, NODE, "children", "Ljava/util/Map;"));

        insns.add(haveChildren);
        insns.add(new FrameNode(Opcodes.F_FULL, fullHaveChildren.length, fullHaveChildren, 0, new Object[0]));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 12));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 11));
        // Existing children are reused, so shared prefixes across elements, and duplicate paths,
        // map onto the same nodes. A missing child is created and put; put's return value is
        // popped.
        insns.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Map", "get", "(Ljava/lang/Object;)Ljava/lang/Object;", true));
        insns.add(new TypeInsnNode(Opcodes.CHECKCAST, NODE));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 13));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 13));
        insns.add(new JumpInsnNode(Opcodes.IFNONNULL, haveNext));
        insns.add(new TypeInsnNode(Opcodes.NEW, NODE));
        insns.add(new InsnNode(Opcodes.DUP));
        insns.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, NODE, "<init>", "()V", false));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 13));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 12));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 11));
        insns.add(new VarInsnNode(Opcodes.ALOAD, 13));
        insns.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Map", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", true));
        insns.add(new InsnNode(Opcodes.POP));

        insns.add(haveNext);
        insns.add(new FrameNode(Opcodes.F_FULL, fullHaveNext.length, fullHaveNext, 0, new Object[0]));
        // Descends: the child becomes the cursor for the next component.
        insns.add(new VarInsnNode(Opcodes.ALOAD, 13));
        insns.add(new VarInsnNode(Opcodes.ASTORE, 7));

        // Slot 10 still holds the indexOf result. A negative value means the component just added
        // was the last one; otherwise scanning resumes just after the slash. Example "a//b": the
        // slash at 1 gives "a", start 2 finds a slash at 2 and adds an empty component, then "b"
        // follows. For "a/", start becomes 2, which equals end, so no empty last node is added.
        insns.add(new VarInsnNode(Opcodes.ILOAD, 10));
        insns.add(new JumpInsnNode(Opcodes.IFLT, segDone));
        insns.add(new VarInsnNode(Opcodes.ILOAD, 10));
        insns.add(new InsnNode(Opcodes.ICONST_1));
        insns.add(new InsnNode(Opcodes.IADD));
        insns.add(new VarInsnNode(Opcodes.ISTORE, 8));
        insns.add(new JumpInsnNode(Opcodes.GOTO, segLoop));

        insns.add(segDone);
        insns.add(new FrameNode(Opcodes.F_FULL, fullOuter.length, fullOuter, 0, new Object[0]));
        // Moves to the next element. Slot 3 is never changed inside the loop, so every element
        // starts from the same prefix node.
        insns.add(new IincInsnNode(5, 1));
        insns.add(new JumpInsnNode(Opcodes.GOTO, outerLoop));

        insns.add(outerDone);
        insns.add(new FrameNode(Opcodes.F_FULL, fullOuter.length, fullOuter, 0, new Object[0]));
        insns.add(new InsnNode(Opcodes.RETURN));

        insns.add(done);
        insns.add(new FrameNode(Opcodes.F_FULL, 3, new Object[]{ENGINE, "java/lang/String", "[Ljava/lang/String;"}, 0, new Object[0]));
        insns.add(new InsnNode(Opcodes.RETURN));

        // maxLocals of 14 covers slots 0 through 13 of the local map above. Four stack slots is
        // enough for the deepest push, which is the three-argument put.
        method.maxStack = 4;
        method.maxLocals = 14;
        return method;
    }
}

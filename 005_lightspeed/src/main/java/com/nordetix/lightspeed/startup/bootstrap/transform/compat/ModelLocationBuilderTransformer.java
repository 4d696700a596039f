package com.nordetix.lightspeed.startup.bootstrap.transform.compat;

import com.nordetix.lightspeed.startup.bootstrap.transform.CompatClassTransformer;

import cpw.mods.modlauncher.api.ITransformerVotingContext;

import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Replaces the body of {@code ModelLocationBuilder.generateForBlock()}.
 *
 * <p>Blocks without properties get the default {@code ModelResourceLocation}
 * variant. Single-property blocks are handled inline by reading the
 * {@code "name=value"} strings from the cached
 * {@code ModelLocationBuilder.PropertyData}, computing and caching it the
 * first time a property is seen.
 *
 * <p>Blocks with several properties delegate to
 * {@link com.nordetix.lightspeed.startup.client.ModelVariantGeneratorSupport#generateMultiProperty}.
 */
public final class ModelLocationBuilderTransformer extends CompatClassTransformer {

	/**
	 * Package roots of the target class: the public constructor uses the Forge root, and
	 * forNeoForge uses the NeoForge root.
	 */
	private static final String FORGE_PACKAGE    = "org/embeddedt/modernfix/forge/dynresources";
	private static final String NEOFORGE_PACKAGE = "org/embeddedt/modernfix/neoforge/dynresources";

	/**
	 * JVM internal names used as owners and in descriptors of the emitted instructions.
	 */
	private static final String BLOCK_INTERNAL        = "net/minecraft/world/level/block/Block";
	private static final String STATE_DEF_INTERNAL    = "net/minecraft/world/level/block/state/StateDefinition";
	private static final String RESOURCE_LOCATION_INTERNAL   = "net/minecraft/resources/ResourceLocation";
	private static final String MODEL_RES_LOC_INTERNAL       = "net/minecraft/client/resources/model/ModelResourceLocation";
	private static final String PROPERTY_INTERNAL            = "net/minecraft/world/level/block/state/properties/Property";

	/**
	 * targetDot is what targetClassNames reports, and targetInternal and propertyDataInternal are
	 * used as bytecode owners. A null fixed name means transform must discover it by scanning the
	 * existing body.
	 */
	private final String targetDot;
	private final String targetInternal;
	private final String propertyDataInternal;
	private final String fixedGetStateDefMethod;
	private final String fixedGetPropsMethod;

	/**
	 * Forge variant: both method names are left null, so they are read from the original
	 * generateForBlock instructions.
	 */
	public ModelLocationBuilderTransformer() {
		this(FORGE_PACKAGE, null, null);
	}

	/**
	 * For the Forge root this yields targetInternal ".../forge/dynresources/ModelLocationBuilder",
	 * targetDot with dots in place of slashes, and propertyDataInternal with "$PropertyData"
	 * appended.
	 */
	private ModelLocationBuilderTransformer(String dynResourcesInternalPkg, String fixedGetStateDefMethod, String fixedGetPropsMethod) {
		this.targetInternal = dynResourcesInternalPkg + "/ModelLocationBuilder";
		this.targetDot = targetInternal.replace('/', '.');
		this.propertyDataInternal = targetInternal + "$PropertyData";
		this.fixedGetStateDefMethod = fixedGetStateDefMethod;
		this.fixedGetPropsMethod = fixedGetPropsMethod;
	}

	/**
	 * NeoForge variant: the names are supplied up front, so transform skips the scan.
	 */
	public static ModelLocationBuilderTransformer forNeoForge() {
		return new ModelLocationBuilderTransformer(NEOFORGE_PACKAGE, "getStateDefinition", "getProperties");
	}

	@Override
	public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
		MethodNode method = findGenerateForBlock(input);
		if (method == null) {
			return input;
		}

		String getStateDefName = fixedGetStateDefMethod;
		String getPropsName = fixedGetPropsMethod;

		if (getStateDefName == null || getPropsName == null) {
			// Takes the first INVOKEVIRTUAL with a matching owner and descriptor for each name.
			// The null guards make later matches ignored, and the else-if means one call can fill
			// at most one name.
			for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
				if (insn instanceof MethodInsnNode call && call.getOpcode() == Opcodes.INVOKEVIRTUAL) {
					if (getStateDefName == null
							&& BLOCK_INTERNAL.equals(call.owner)
							&& "()Lnet/minecraft/world/level/block/state/StateDefinition;".equals(call.desc)) {
						getStateDefName = call.name;
					} else if (getPropsName == null
							&& STATE_DEF_INTERNAL.equals(call.owner)
							&& "()Ljava/util/Collection;".equals(call.desc)) {
						getPropsName = call.name;
					}
				}
			}
		}

		// Both names are baked into the emitted calls, so without either one the body cannot be
		// built.
		if (getStateDefName == null || getPropsName == null) {
			return input;
		}

		// The new body calls computePropertyOptions statically with exactly this descriptor, so a
		// class lacking it would fail at link time.
		if (!hasComputePropertyOptions(input)) {
			return input;
		}

		LabelNode notEmptyLabel = new LabelNode();
		LabelNode fallbackLabel = new LabelNode();
		LabelNode hasDataLabel = new LabelNode();
		LabelNode singleLoopLabel = new LabelNode();
		LabelNode singleDoneLabel = new LabelNode();

		// Types of slots 0 to 3 (this, Set, Block, ResourceLocation). Every F_FULL frame below
		// must list them first.
		Object[] entryLocals = new Object[] {
				targetInternal,
				"java/util/Set",
				BLOCK_INTERNAL,
				RESOURCE_LOCATION_INTERNAL
		};

		InsnList fastPath = new InsnList();

		// Load block -> stateDef -> properties
		fastPath.add(new VarInsnNode(Opcodes.ALOAD, 2));
		fastPath.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, BLOCK_INTERNAL, getStateDefName,
				"()Lnet/minecraft/world/level/block/state/StateDefinition;", false));
		fastPath.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, STATE_DEF_INTERNAL, getPropsName,
				"()Ljava/util/Collection;", false));
		// Slot 4 holds the property collection and slot 5 its size, both reused by later branches.
		fastPath.add(new VarInsnNode(Opcodes.ASTORE, 4)); // properties collection entry local

		fastPath.add(new VarInsnNode(Opcodes.ALOAD, 4));
		fastPath.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Collection", "size", "()I", true));
		fastPath.add(new VarInsnNode(Opcodes.ISTORE, 5));
		fastPath.add(new VarInsnNode(Opcodes.ILOAD, 5));
		fastPath.add(new JumpInsnNode(Opcodes.IFNE, notEmptyLabel));

		// size == 0 -> default variant
		fastPath.add(new VarInsnNode(Opcodes.ALOAD, 1));
		fastPath.add(new TypeInsnNode(Opcodes.NEW, MODEL_RES_LOC_INTERNAL));
		fastPath.add(new InsnNode(Opcodes.DUP));
		fastPath.add(new VarInsnNode(Opcodes.ALOAD, 3));
		fastPath.add(new LdcInsnNode(""));
		fastPath.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, MODEL_RES_LOC_INTERNAL, "<init>",
				"(Lnet/minecraft/resources/ResourceLocation;Ljava/lang/String;)V", false));
		fastPath.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Set", "add", "(Ljava/lang/Object;)Z", true));
		fastPath.add(new InsnNode(Opcodes.POP));
		fastPath.add(new InsnNode(Opcodes.RETURN));

		// notEmpty: if size == 1 inline, else fallback
		fastPath.add(notEmptyLabel);
		// The frame at this jump target lists the 6 locals defined when the IFNE branch is taken.
		fastPath.add(new FrameNode(Opcodes.F_FULL, 6, new Object[]{
				entryLocals[0], entryLocals[1], entryLocals[2], entryLocals[3],
				"java/util/Collection", Opcodes.INTEGER
		}, 0, null));
		fastPath.add(new VarInsnNode(Opcodes.ILOAD, 5));
		fastPath.add(new InsnNode(Opcodes.ICONST_1));
		fastPath.add(new JumpInsnNode(Opcodes.IF_ICMPNE, fallbackLabel));

		// Exactly one property: it is read through the iterator's first next() and kept in slot 6.
		fastPath.add(new VarInsnNode(Opcodes.ALOAD, 4));
		fastPath.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Collection", "iterator",
				"()Ljava/util/Iterator;", true));
		fastPath.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Iterator", "next",
				"()Ljava/lang/Object;", true));
		fastPath.add(new TypeInsnNode(Opcodes.CHECKCAST, PROPERTY_INTERNAL));
		fastPath.add(new VarInsnNode(Opcodes.ASTORE, 6));

		// Look up property data
		fastPath.add(new VarInsnNode(Opcodes.ALOAD, 0));
		fastPath.add(new FieldInsnNode(Opcodes.GETFIELD, targetInternal, "propertyToOptionStrings", "Ljava/util/Map;"));
		fastPath.add(new VarInsnNode(Opcodes.ALOAD, 6));
		fastPath.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Map", "get",
				"(Ljava/lang/Object;)Ljava/lang/Object;", true));
		fastPath.add(new TypeInsnNode(Opcodes.CHECKCAST, propertyDataInternal));
		fastPath.add(new VarInsnNode(Opcodes.ASTORE, 7));

		fastPath.add(new VarInsnNode(Opcodes.ALOAD, 7));
		fastPath.add(new JumpInsnNode(Opcodes.IFNONNULL, hasDataLabel));

		// On a miss it computes the data and puts it in the map, so later blocks using the same
		// Property key hit the cache.
		fastPath.add(new VarInsnNode(Opcodes.ALOAD, 6));
		fastPath.add(new MethodInsnNode(Opcodes.INVOKESTATIC, targetInternal, "computePropertyOptions",
				"(Lnet/minecraft/world/level/block/state/properties/Property;)L" + propertyDataInternal + ";", false));
		fastPath.add(new VarInsnNode(Opcodes.ASTORE, 7));

		fastPath.add(new VarInsnNode(Opcodes.ALOAD, 0));
		fastPath.add(new FieldInsnNode(Opcodes.GETFIELD, targetInternal, "propertyToOptionStrings", "Ljava/util/Map;"));
		fastPath.add(new VarInsnNode(Opcodes.ALOAD, 6));
		fastPath.add(new VarInsnNode(Opcodes.ALOAD, 7));
		fastPath.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Map", "put",
				"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", true));
		fastPath.add(new InsnNode(Opcodes.POP));

		fastPath.add(hasDataLabel);
		// Reached from both the hit and the miss paths, and in both cases slot 7 holds the
		// PropertyData, so one 8-local frame fits both.
		fastPath.add(new FrameNode(Opcodes.F_FULL, 8, new Object[]{
				entryLocals[0], entryLocals[1], entryLocals[2], entryLocals[3],
				"java/util/Collection", Opcodes.INTEGER, PROPERTY_INTERNAL, propertyDataInternal
		}, 0, null));
		// Slot 8 holds the pair list, slot 9 its size and slot 10 the loop index starting at 0.
		fastPath.add(new VarInsnNode(Opcodes.ALOAD, 7));
		fastPath.add(new FieldInsnNode(Opcodes.GETFIELD, propertyDataInternal, "nameValuePairs",
				"Lcom/google/common/collect/ImmutableList;"));
		fastPath.add(new VarInsnNode(Opcodes.ASTORE, 8));

		fastPath.add(new VarInsnNode(Opcodes.ALOAD, 8));
		fastPath.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/google/common/collect/ImmutableList", "size", "()I", false));
		fastPath.add(new VarInsnNode(Opcodes.ISTORE, 9));
		fastPath.add(new InsnNode(Opcodes.ICONST_0));
		fastPath.add(new VarInsnNode(Opcodes.ISTORE, 10));

		fastPath.add(singleLoopLabel);
		// Loop head frame with all 11 locals. The loop runs while index < size. For example, a
		// property with two values adds two locations, one per pair string.
		fastPath.add(new FrameNode(Opcodes.F_FULL, 11, new Object[]{
				entryLocals[0], entryLocals[1], entryLocals[2], entryLocals[3],
				"java/util/Collection", Opcodes.INTEGER,
				PROPERTY_INTERNAL, propertyDataInternal, "com/google/common/collect/ImmutableList",
				Opcodes.INTEGER, Opcodes.INTEGER
		}, 0, null));
		fastPath.add(new VarInsnNode(Opcodes.ILOAD, 10));
		fastPath.add(new VarInsnNode(Opcodes.ILOAD, 9));
		fastPath.add(new JumpInsnNode(Opcodes.IF_ICMPGE, singleDoneLabel));

		// Stack depth peaks here at 6 (Set, new object, its dup, location, list, index), which is
		// where maxStack comes from.
		fastPath.add(new VarInsnNode(Opcodes.ALOAD, 1));
		fastPath.add(new TypeInsnNode(Opcodes.NEW, MODEL_RES_LOC_INTERNAL));
		fastPath.add(new InsnNode(Opcodes.DUP));
		fastPath.add(new VarInsnNode(Opcodes.ALOAD, 3));
		fastPath.add(new VarInsnNode(Opcodes.ALOAD, 8));
		fastPath.add(new VarInsnNode(Opcodes.ILOAD, 10));
		fastPath.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "com/google/common/collect/ImmutableList", "get",
				"(I)Ljava/lang/Object;", false));
		fastPath.add(new TypeInsnNode(Opcodes.CHECKCAST, "java/lang/String"));
		fastPath.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, MODEL_RES_LOC_INTERNAL, "<init>",
				"(Lnet/minecraft/resources/ResourceLocation;Ljava/lang/String;)V", false));
		fastPath.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/Set", "add", "(Ljava/lang/Object;)Z", true));
		fastPath.add(new InsnNode(Opcodes.POP));

		fastPath.add(new IincInsnNode(10, 1));
		fastPath.add(new JumpInsnNode(Opcodes.GOTO, singleLoopLabel));

		fastPath.add(singleDoneLabel);
		// F_SAME fits because no locals change between the loop frame and the exit.
		fastPath.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
		fastPath.add(new InsnNode(Opcodes.RETURN));

		fastPath.add(fallbackLabel);
		// Reached only from the size check, where slots 0 to 5 are set. The frame declares 5
		// locals, dropping the int size, which this branch never reads.
		fastPath.add(new FrameNode(Opcodes.F_FULL, 5, new Object[]{
				entryLocals[0], entryLocals[1], entryLocals[2], entryLocals[3], "java/util/Collection"
		}, 0, null));

		// Two or more properties: passes the set, location and collection to the helper, which
		// adds the locations itself.
		fastPath.add(new VarInsnNode(Opcodes.ALOAD, 1));
		fastPath.add(new VarInsnNode(Opcodes.ALOAD, 3));
		fastPath.add(new VarInsnNode(Opcodes.ALOAD, 4));
		fastPath.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
				"com/nordetix/lightspeed/startup/client/ModelVariantGeneratorSupport",
				"generateMultiProperty",
				"(Ljava/util/Set;Lnet/minecraft/resources/ResourceLocation;Ljava/util/Collection;)V",
				false));
		fastPath.add(new InsnNode(Opcodes.RETURN));

		method.instructions.clear();
		// The old try/catch ranges and local variable entries point at labels of the removed body,
		// so they are cleared along with the instructions.
		method.tryCatchBlocks.clear();
		method.instructions.add(fastPath);
		if (method.localVariables != null) {
			method.localVariables.clear();
		}
		// maxLocals 14 covers the slots 0 to 10 used by the new body.
		method.maxStack = 6;
		method.maxLocals = 14;

		return input;
	}

	/**
	 * Only the single class for the chosen package root is targeted.
	 */
	@Override
	protected Set<String> targetClassNames() {
		return Set.of(targetDot);
	}

	/**
	 * Matches by exact name and descriptor, and returns null when absent so transform leaves the
	 * class as it was.
	 */
	private static MethodNode findGenerateForBlock(ClassNode input) {
		final String desc = "(Ljava/util/Set;Lnet/minecraft/world/level/block/Block;Lnet/minecraft/resources/ResourceLocation;)V";
		for (MethodNode method : input.methods) {
			if ("generateForBlock".equals(method.name) && desc.equals(method.desc)) {
				return method;
			}
		}
		return null;
	}

	/**
	 * The descriptor includes the package-specific PropertyData type, so the check is tied to the
	 * same root as the target.
	 */
	private boolean hasComputePropertyOptions(ClassNode input) {
		final String desc = "(Lnet/minecraft/world/level/block/state/properties/Property;)L" + propertyDataInternal + ";";
		for (MethodNode method : input.methods) {
			if ("computePropertyOptions".equals(method.name) && desc.equals(method.desc)) {
				return true;
			}
		}
		return false;
	}
}

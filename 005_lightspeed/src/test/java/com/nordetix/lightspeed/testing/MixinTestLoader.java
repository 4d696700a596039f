/*
 * Defines every class under the `OWN` prefixes itself, reading their bytes from the parent and
 * rewriting them, so test classes and the game classes they touch see mixin effects without a
 * Mixin runtime. The constructor maps each mixin to its first target. `loadClass` sends each owned
 * class through `transform`, which makes a mixin's inner classes public, gives static invokers a
 * body, applies accessor interfaces and merges mixin classes into the target. `run` and `runWith`
 * load a test class through a new loader, and `call` invokes the chosen method by reflection.
 */
package com.nordetix.lightspeed.testing;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Test-only class loader doing the part of Mixin that the support classes rely on, since tests run without
 * the Mixin runtime: accessor interfaces get their getters/setters (and @Mutable drops final), invokers
 * call the target (a mixin class's too), and mixin classes add their interfaces, fields, methods and static
 * initializer to the target (@Shadow members mean the target's own; @Mutable ones lose final). Injectors are not woven: their
 * handler methods are merged like any other method, and tests call them.
 */
public final class MixinTestLoader extends ClassLoader {
    /**
     * Only classes whose internal name starts with one of these prefixes are defined here; any
     * other class comes from the parent.
     */
    private static final String[] OWN = {"net/minecraft/", "net/neoforged/neoforge/", "com/mojang/blaze3d/", "com/nordetix/lightspeed/"};
    private static final String SHADOW = "Lorg/spongepowered/asm/mixin/Shadow;";
    private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";

    /**
     * Target internal name to the mixin nodes for that target, kept in constructor order, which is
     * also the order `transform` applies them.
     */
    private final Map<String, List<ClassNode>> mixinsByTarget = new HashMap<>();
    /**
     * Mixin internal name to target; used to find static invokers to fill and inner classes of
     * mixins.
     */
    private final Map<String, String> targetOfMixin = new HashMap<>();

    public MixinTestLoader(Class<?>... mixins) {
        super(MixinTestLoader.class.getClassLoader());
        for (Class<?> mixin : mixins) {
            ClassNode node = node(read(Type.getInternalName(mixin)));
            AnnotationNode annotation = annotation(node.visibleAnnotations, node.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
            // Annotation values alternate name and value. For `value=` the entry is an ASM `Type`
            // whose string form is a descriptor, so `Lnet/minecraft/Foo;` becomes
            // `net/minecraft/Foo`; otherwise the entry is a dotted name and the dots become
            // slashes. Only the first listed target is used.
            String target = annotation.values.get(0).equals("value")
                    ? ((List<?>) annotation.values.get(1)).get(0).toString().replaceAll("^L|;$", "")
                    : ((List<?>) annotation.values.get(1)).get(0).toString().replace('.', '/');
            mixinsByTarget.computeIfAbsent(target, key -> new ArrayList<>()).add(node);
            targetOfMixin.put(node.name, target);
        }
    }

    /** Runs the static no-argument method of the test class, loaded through a loader with these mixins. */
    public static void run(Class<?> testClass, String method, Class<?>... mixins) throws Throwable {
        // Each call builds a new loader, so each run gets its own class copies and static state.
        call(new MixinTestLoader(mixins).loadClass(testClass.getName()), method);
    }

    /** Runs the static method of the test class taking the one argument, loaded through a loader with these mixins. */
    public static void runWith(Object argument, Class<?> testClass, String method, Class<?>... mixins) throws Throwable {
        call(new MixinTestLoader(mixins).loadClass(testClass.getName()), method, argument);
    }

    /**
     * Calls the method of that name declared by the target's class or a superclass (static ones on a Class
     * target), as woven code would call a handler; the method's own exception is thrown as it is.
     */
    public static Object call(Object target, String name, Object... args) throws Throwable {
        // A Class target means a static call with a null receiver. The search runs from the most
        // derived type upward, and the first method matching both name and argument count wins.
        boolean isStatic = target instanceof Class<?>;
        for (Class<?> type = isStatic ? (Class<?>) target : target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    try {
                        return method.invoke(isStatic ? null : target, args);
                    } catch (InvocationTargetException failure) {
                        throw failure.getCause();
                    }
                }
            }
        }
        // Thrown when no type in the chain declares a method with that name and argument count.
        throw new NoSuchMethodError(name);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        String internal = name.replace('.', '/');
        // The loader's own class is excluded even though its package matches `OWN`, so it is never
        // redefined inside itself.
        boolean own = !internal.equals(Type.getInternalName(MixinTestLoader.class));
        own &= java.util.Arrays.stream(OWN).anyMatch(internal::startsWith);
        if (!own) {
            return super.loadClass(name, resolve);
        }
        // The lock plus `findLoadedClass` ensure each name is defined once here; a second
        // `defineClass` for the same name would fail.
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = read(internal);
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                bytes = transform(internal, bytes);
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            return loaded;
        }
    }

    private byte[] transform(String internal, byte[] bytes) {
        List<ClassNode> mixins = mixinsByTarget.get(internal);
        String invokerTarget = targetOfMixin.get(internal);
        // An inner class is recognized by the `$` suffix on a mixin's name, for example
        // `pkg/FooMixin$Helper`.
        boolean innerOfMixin = targetOfMixin.keySet().stream().anyMatch(mixin -> internal.startsWith(mixin + "$"));
        // Classes that are not a target, a mixin or a mixin's inner class are returned
        // byte-for-byte.
        if (mixins == null && invokerTarget == null && !innerOfMixin) {
            return bytes;
        }
        ClassNode target = node(bytes);
        if (innerOfMixin) {
            // As Mixin does with a mixin's inner classes: made public, as the merged code reaches them from the target's package.
            target.access = target.access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PUBLIC;
            target.methods.forEach(method -> method.access = method.access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PUBLIC);
        }
        if (invokerTarget != null) {
            // This runs when a mixin itself is loaded; `writeStaticInvoker` ignores every method
            // except static `@Invoker` ones.
            target.methods.forEach(method -> writeStaticInvoker(invokerTarget, method));
        }
        // Interface mixins are treated as accessors; class mixins are merged into the target.
        for (ClassNode mixin : mixins == null ? List.<ClassNode>of() : mixins) {
            if ((mixin.access & Opcodes.ACC_INTERFACE) != 0) {
                applyAccessors(target, mixin);
            } else {
                merge(target, mixin);
            }
        }
        // Computing frames needs common superclasses, which means loading classes. This loader
        // returns the parent, so ASM uses the parent's untransformed classes instead of this
        // loader.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES) {
            @Override
            protected ClassLoader getClassLoader() {
                return getParent();
            }
        };
        target.accept(writer);
        return writer.toByteArray();
    }

    private static void writeStaticInvoker(String owner, MethodNode method) {
        AnnotationNode invoker = annotation(method.visibleAnnotations, method.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/gen/Invoker;");
        if (invoker == null || (method.access & Opcodes.ACC_STATIC) == 0) {
            return;
        }
        String name = (String) invoker.values.get(1);
        InsnList body = new InsnList();
        Type returned = Type.getReturnType(method.desc);
        boolean constructor = name.equals("<init>");
        if (constructor) {
            body.add(new TypeInsnNode(Opcodes.NEW, owner));
            body.add(new InsnNode(Opcodes.DUP));
        }
        int slot = 0;
        for (Type argument : Type.getArgumentTypes(method.desc)) {
            // Static methods start at slot 0, and long and double take two slots; for `(IJ)V` the
            // loads are `ILOAD 0` then `LLOAD 1`.
            body.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), slot));
            slot += argument.getSize();
        }
        String desc = constructor ? Type.getMethodDescriptor(Type.VOID_TYPE, Type.getArgumentTypes(method.desc)) : method.desc;
        body.add(new MethodInsnNode(constructor ? Opcodes.INVOKESPECIAL : Opcodes.INVOKESTATIC, owner, name, desc, false));
        body.add(new InsnNode(returned.getOpcode(Opcodes.IRETURN)));
        method.instructions = body;
        // The old try/catch blocks and local variables refer to labels of the replaced body, so
        // they are dropped.
        method.tryCatchBlocks.clear();
        method.localVariables = null;
    }

    private static void applyAccessors(ClassNode target, ClassNode accessor) {
        target.interfaces.add(accessor.name);
        for (MethodNode method : accessor.methods) {
            AnnotationNode annotation = annotation(method.visibleAnnotations, method.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/gen/Accessor;");
            AnnotationNode invoker = annotation(method.visibleAnnotations, method.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/gen/Invoker;");
            if (invoker != null && (method.access & Opcodes.ACC_STATIC) == 0) {
                // An instance invoker calls the target's method of the same descriptor on this.
                MethodNode generated = new MethodNode(Opcodes.ACC_PUBLIC, method.name, method.desc, null, null);
                generated.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                int slot = 1;
                for (Type argument : Type.getArgumentTypes(method.desc)) {
                    generated.instructions.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), slot));
                    slot += argument.getSize();
                }
                generated.instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, target.name, (String) invoker.values.get(1), method.desc, false));
                generated.instructions.add(new InsnNode(Type.getReturnType(method.desc).getOpcode(Opcodes.IRETURN)));
                target.methods.add(generated);
                continue;
            }
            // Methods with neither annotation, and static invokers (filled when the interface
            // itself loads), get nothing here.
            if (annotation == null) {
                continue;
            }
            String fieldName = (String) annotation.values.get(1);
            FieldNode field = target.fields.stream().filter(f -> f.name.equals(fieldName)).findFirst()
                    .orElseThrow(() -> new IllegalStateException(target.name + " has no field " + fieldName));
            if (annotation(method.visibleAnnotations, method.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mutable;") != null) {
                field.access &= ~Opcodes.ACC_FINAL;
            }
            MethodNode generated = new MethodNode(Opcodes.ACC_PUBLIC, method.name, method.desc, null, null);
            Type fieldType = Type.getType(field.desc);
            generated.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            if (Type.getArgumentTypes(method.desc).length == 0) {
                generated.instructions.add(new FieldInsnNode(Opcodes.GETFIELD, target.name, field.name, field.desc));
                generated.instructions.add(new InsnNode(fieldType.getOpcode(Opcodes.IRETURN)));
            } else {
                generated.instructions.add(new VarInsnNode(fieldType.getOpcode(Opcodes.ILOAD), 1));
                generated.instructions.add(new FieldInsnNode(Opcodes.PUTFIELD, target.name, field.name, field.desc));
                generated.instructions.add(new InsnNode(Opcodes.RETURN));
            }
            target.methods.add(generated);
        }
    }

    /**
     * Copies a mixin class into its target after renaming every reference to the mixin's own name
     * to the target, so `this` and static references resolve to the target.
     */
    private static void merge(ClassNode target, ClassNode mixin) {
        ClassNode renamed = new ClassNode();
        mixin.accept(new ClassRemapper(renamed, new SimpleRemapper(mixin.name, target.name)));
        renamed.interfaces.stream().filter(i -> !target.interfaces.contains(i)).forEach(target.interfaces::add);
        for (FieldNode field : renamed.fields) {
            // `@Mutable` is checked before `@Shadow`, so a shadowed mutable field makes the
            // target's own field non-final.
            if (annotation(field.visibleAnnotations, field.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mutable;") != null) {
                target.fields.stream().filter(f -> f.name.equals(field.name)).forEach(f -> f.access &= ~Opcodes.ACC_FINAL);
            }
            if (annotation(field.visibleAnnotations, field.invisibleAnnotations, SHADOW) == null) {
                // Static fields are then set from the merged initializer method, which final forbids.
                field.access &= ~Opcodes.ACC_FINAL;
                target.fields.add(field);
            }
        }
        for (MethodNode method : renamed.methods) {
            boolean shadow = annotation(method.visibleAnnotations, method.invisibleAnnotations, SHADOW) != null;
            AnnotationNode invoker = annotation(method.visibleAnnotations, method.invisibleAnnotations, INVOKER);
            if (invoker != null) {
                target.methods.add(mixinInvoker(target, method, (String) invoker.values.get(1)));
                continue;
            }
            // Shadowed methods already exist on the target, and abstract ones and constructors
            // have no body to merge, so they are skipped.
            if (shadow || method.name.equals("<init>") || (method.access & Opcodes.ACC_ABSTRACT) != 0) {
                continue;
            }
            if (method.name.equals("<clinit>")) {
                // A mixin named `a/b/FooMixin` gives `lightspeed$test$clinit$a$b$FooMixin`, so
                // initializers from several mixins do not clash.
                method.name = "lightspeed$test$clinit$" + mixin.name.replace('/', '$');
                method.access = Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC;
                MethodNode clinit = target.methods.stream().filter(m -> m.name.equals("<clinit>")).findFirst().orElseGet(() -> {
                    MethodNode created = new MethodNode(Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
                    created.instructions.add(new InsnNode(Opcodes.RETURN));
                    target.methods.add(created);
                    return created;
                });
                // The call goes at the very start of the target's initializer (created if absent),
                // so it runs before the target's own static code; of several mixins, the one
                // merged last runs first.
                clinit.instructions.insert(new MethodInsnNode(Opcodes.INVOKESTATIC, target.name, method.name, "()V", false));
            }
            target.methods.add(method);
        }
    }

    /** An @Invoker of a mixin class (static or instance), given a body calling the target's own method. */
    private static MethodNode mixinInvoker(ClassNode target, MethodNode method, String name) {
        boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
        // A matching private method on the target is called with `INVOKESPECIAL`; other instance
        // methods use `INVOKEVIRTUAL`, and static ones use `INVOKESTATIC`.
        boolean isPrivate = target.methods.stream().anyMatch(m -> m.name.equals(name) && m.desc.equals(method.desc) && (m.access & Opcodes.ACC_PRIVATE) != 0);
        MethodNode generated = new MethodNode(method.access & ~Opcodes.ACC_ABSTRACT, method.name, method.desc, null, null);
        int slot = 0;
        if (!isStatic) {
            generated.instructions.add(new VarInsnNode(Opcodes.ALOAD, slot++));
        }
        for (Type argument : Type.getArgumentTypes(method.desc)) {
            generated.instructions.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), slot));
            slot += argument.getSize();
        }
        int opcode = isStatic ? Opcodes.INVOKESTATIC : isPrivate ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL;
        generated.instructions.add(new MethodInsnNode(opcode, target.name, name, method.desc, false));
        generated.instructions.add(new InsnNode(Type.getReturnType(method.desc).getOpcode(Opcodes.IRETURN)));
        return generated;
    }

    /**
     * Looks in visible then invisible annotations and returns the first with that descriptor, or
     * null; null lists count as empty.
     */
    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        List<AnnotationNode> all = new ArrayList<>();
        all.addAll(visible == null ? List.of() : visible);
        all.addAll(invisible == null ? List.of() : invisible);
        return all.stream().filter(a -> a.desc.equals(desc)).findFirst().orElse(null);
    }

    private static ClassNode node(byte[] bytes) {
        ClassNode node = new ClassNode();
        // Flags 0 parse everything, keeping code and debug data for the rewrite.
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    private byte[] read(String internal) {
        // Class bytes come from the parent's resources; a missing resource yields null, and I/O
        // errors become unchecked.
        try (InputStream in = getParent().getResourceAsStream(internal + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

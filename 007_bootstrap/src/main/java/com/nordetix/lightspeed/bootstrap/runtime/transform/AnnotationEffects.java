/*
 * Decides cheaply whether a class's bytes need the annotation rewrite, for the consumers selected
 * by a bit mask (OnlyIn, OnlyIns, ObjectHolder and SubscribeEvent descriptors). requiresRewrite
 * first searches the raw constant pool for those descriptor strings and returns false when none
 * occur. Otherwise it visits the class's annotations and throws a shared RewriteRequired the
 * moment any element qualifies. distAnnotation and removes make the dist decision by comparing
 * each OnlyIn value with the static String DIST field of the cleaner class, read through a cached
 * VarHandle.
 */
package com.nordetix.lightspeed.bootstrap.runtime.transform;

import com.nordetix.lightspeed.bootstrap.internal.asm.AnnotationVisitor;
import com.nordetix.lightspeed.bootstrap.internal.asm.ClassReader;
import com.nordetix.lightspeed.bootstrap.internal.asm.ClassVisitor;
import com.nordetix.lightspeed.bootstrap.internal.asm.FieldVisitor;
import com.nordetix.lightspeed.bootstrap.internal.asm.MethodVisitor;
import com.nordetix.lightspeed.bootstrap.internal.asm.Opcodes;
import com.nordetix.lightspeed.bootstrap.internal.asm.tree.AnnotationNode;
import com.nordetix.lightspeed.bootstrap.runtime.RuntimeModuleAccess;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

final class AnnotationEffects {
    private static final String ONLY_IN = "Lnet/minecraftforge/api/distmarker/OnlyIn;";
    private static final String ONLY_INS = "Lnet/minecraftforge/api/distmarker/OnlyIns;";
    private static final String OBJECT_HOLDER = "Lnet/minecraftforge/registries/ObjectHolder;";
    private static final String SUBSCRIBE_EVENT = "Lnet/minecraftforge/eventbus/api/SubscribeEvent;";
    /**
     * Indexed by mask bit: bit 0 OnlyIn, bit 1 OnlyIns, bit 2 ObjectHolder, bit 3 SubscribeEvent;
     * requiresRewrite depends on this order when it tests present & 3, & 4 and & 8.
     */
    private static final byte[][] DESCRIPTORS = {
            ONLY_IN.getBytes(StandardCharsets.US_ASCII),
            ONLY_INS.getBytes(StandardCharsets.US_ASCII),
            OBJECT_HOLDER.getBytes(StandardCharsets.US_ASCII),
            SUBSCRIBE_EVENT.getBytes(StandardCharsets.US_ASCII)
    };
    /**
     * 0x19 is ACC_PUBLIC | ACC_STATIC | ACC_FINAL (0x01 + 0x08 + 0x10), so only public static
     * final fields count as holder fields.
     */
    private static final int HOLDER_FLAGS = 0x19;
    private static final RewriteRequired REWRITE_REQUIRED = new RewriteRequired();
    /**
     * Caches a VarHandle on the cleaner class's static String field DIST; the module is opened
     * first so privateLookupIn can reach it, and a missing field surfaces as
     * IllegalStateException.
     */
    private static final ClassValue<VarHandle> DIST = new ClassValue<>() {
        @Override
        protected VarHandle computeValue(Class<?> cls) {
            try {
                RuntimeModuleAccess.openToAgent(cls);
                return MethodHandles.privateLookupIn(cls, MethodHandles.lookup())
                        .findStaticVarHandle(cls, "DIST", String.class);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Unsupported native dist predicate", exception);
            }
        }
    };

    private AnnotationEffects() {}

    /**
     * Only consumers whose bit is set in mask are searched; e.g. with mask 0b0100 only
     * ObjectHolder is looked for, so a class using just SubscribeEvent returns false without being
     * visited.
     */
    static boolean requiresRewrite(ClassReader reader, byte[] bytes, int mask, Class<?> cleaner) {
        int present = 0;
        // Scan the constant pool's UTF8 entries for the descriptors of the requested consumers.
        for (int index = 1; index < reader.getItemCount(); index++) {
            int item = reader.getItem(index);
            // getItem gives the offset just past the tag byte, so item - 1 holds the tag; tag 1 is
            // CONSTANT_Utf8, and offset zero marks the unused slot after a long or double.
            if (item == 0 || reader.readByte(item - 1) != 1) {
                continue;
            }
            int length = reader.readUnsignedShort(item);
            for (int consumer = 0; consumer < DESCRIPTORS.length; consumer++) {
                // Lengths are compared first so the byte loop runs only for same-length strings; 1
                // << consumer binds before &, selecting that consumer's mask bit.
                if ((mask & 1 << consumer) == 0 || DESCRIPTORS[consumer].length != length) {
                    continue;
                }
                byte[] descriptor = DESCRIPTORS[consumer];
                int offset = 0;
                // The UTF8 payload starts two bytes after item, past its u2 length.
                while (offset < length && bytes[item + 2 + offset] == descriptor[offset]) {
                    offset++;
                }
                if (offset == length) {
                    present |= 1 << consumer;
                }
            }
        }
        if (present == 0) {
            return false;
        }
        boolean dist = (present & 3) != 0;
        boolean holders = (present & 4) != 0;
        boolean subscribers = (present & 8) != 0;
        // The DIST handle is fetched only when a dist descriptor is present, so a cleaner lacking
        // DIST fails only for such classes.
        VarHandle side = dist ? DIST.get(cleaner) : null;
        // The low three access bits are public, private and protected; equality with ACC_PUBLIC
        // means exactly public.
        boolean publicClass = (reader.getAccess() & 7) == Opcodes.ACC_PUBLIC;
        try {
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    // A visible dist annotation on the class itself forces a rewrite without
                    // consulting the running side.
                    if (dist && visible && (ONLY_IN.equals(descriptor) || ONLY_INS.equals(descriptor))) {
                        throw REWRITE_REQUIRED;
                    }
                    return null;
                }

                @Override
                public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                    // Array fields start with [ rather than L, so they never count as holders.
                    boolean holderField = holders && (access & HOLDER_FLAGS) == HOLDER_FLAGS && descriptor.startsWith("L");
                    if (!dist && !holderField) {
                        return null;
                    }
                    return new FieldVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String annotationDescriptor, boolean visible) {
                            if (!visible) {
                                return null;
                            }
                            if (holderField && OBJECT_HOLDER.equals(annotationDescriptor)) {
                                throw REWRITE_REQUIRED;
                            }
                            return dist ? distAnnotation(annotationDescriptor, side) : null;
                        }
                    };
                }

                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                    if (!dist && !subscribers) {
                        return null;
                    }
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String annotationDescriptor, boolean visible) {
                            if (!visible) {
                                return null;
                            }
                            // A subscriber needs rewriting when either the class or the method is
                            // not exactly public.
                            if (subscribers && SUBSCRIBE_EVENT.equals(annotationDescriptor) && (!publicClass || (access & 7) != Opcodes.ACC_PUBLIC)) {
                                throw REWRITE_REQUIRED;
                            }
                            return dist ? distAnnotation(annotationDescriptor, side) : null;
                        }
                    };
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return false;
        } catch (RewriteRequired required) {
            return true;
        }
    }

    /**
     * Collects values only for OnlyIn or OnlyIns and decides in visitEnd, once all values are
     * known.
     */
    private static AnnotationVisitor distAnnotation(String descriptor, VarHandle side) {
        if (!ONLY_IN.equals(descriptor) && !ONLY_INS.equals(descriptor)) {
            return null;
        }
        return new AnnotationNode(Opcodes.ASM9, descriptor) {
            @Override
            public void visitEnd() {
                if (ONLY_IN.equals(desc)) {
                    if (removes(this, side)) {
                        throw REWRITE_REQUIRED;
                    }
                    return;
                }
                if (values == null) {
                    return;
                }
                @SuppressWarnings("unchecked")
                List<AnnotationNode> annotations = (List<AnnotationNode>) values.get(values.indexOf("value") + 1);
                if (annotations == null) {
                    return;
                }
                for (AnnotationNode annotation : annotations) {
                    if (ONLY_IN.equals(annotation.desc) && removes(annotation, side)) {
                        throw REWRITE_REQUIRED;
                    }
                }
            }
        };
    }

    // An @OnlyIn without _interface strips the element unless its dist matches the running side.
    private static boolean removes(AnnotationNode annotation, VarHandle side) {
        // Enum values are stored as {descriptor, constant name}, so index 1 is the dist name
        // compared with the String read from DIST.
        return !annotation.values.contains("_interface")
                && !Objects.equals(((String[]) annotation.values.get(annotation.values.indexOf("value") + 1))[1], (String) side.get());
    }

    /**
     * Used purely to abort a visit; the four-argument constructor turns off suppression and
     * stack-trace capture, so one shared instance serves every throw.
     */
    private static final class RewriteRequired extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private RewriteRequired() {
            super(null, null, false, false);
        }
    }
}

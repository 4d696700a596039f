/*
 * Stores mod annotation scan results as tagged binary records in StartupResourceImage and restores
 * them later. record serializes the scan data's class and annotation sets with write, under a key
 * built from the mod file's path, size and modification time. replay looks that key up, decodes
 * both sets with read and adds them to a fresh scan data object. write and read mirror each other:
 * each value is one tag byte and its payload, and collections, maps and records recurse. The scan
 * data's types are reached only by reflection through its class loader, and two LongAdder counters
 * tally successful replays and recordings.
 */
package com.nordetix.lightspeed.bootstrap.runtime.scan;

import com.nordetix.lightspeed.bootstrap.runtime.RuntimeModuleAccess;
import com.nordetix.lightspeed.bootstrap.runtime.image.StartupResourceImage;
import com.nordetix.lightspeed.bootstrap.runtime.index.ResourceMembershipIndex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;

/**
 * NeoForge annotation scan results kept in the startup image, keyed by the mod file's content key:
 * a first start records the classes and annotations Scanner.scan found, a later start with the same
 * file puts them back into the scan data and skips the scan. Values are stored by shape (records,
 * enums, ASM types, collections, boxed primitives, strings); a result holding anything else is not
 * recorded.
 */
public final class ScanMetadataImage {
    /**
     * Written as the first int of every record and also part of the key, so raising it both misses
     * old keys and rejects any old payload that is still found.
     */
    private static final int FORMAT = 1;
    private static final String ASM_TYPE = "org.objectweb.asm.Type";
    /**
     * LongAdder keeps the counts cheap when several mod files are scanned on different threads;
     * replayed and recorded sum them on demand.
     */
    private static final LongAdder REPLAYED = new LongAdder();
    private static final LongAdder RECORDED = new LongAdder();

    private ScanMetadataImage() {
    }

    /**
     * Returns true only when a stored record for this exact file was decoded and added. A missing
     * key, missing bytes, another format number or any decoding failure returns false and leaves
     * the scan to run.
     */
    public static boolean replay(Object modFile, Object scanData) {
        String key = key(modFile, scanData);
        byte[] bytes = key == null ? null : StartupResourceImage.scanMetadata(key);
        if (bytes == null) return false;
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (input.readInt() != FORMAT) return false;
            // Classes named in the record are resolved through the loader that defined the scan
            // data, so enums, records and ASM types are the same classes the scan itself would
            // produce.
            ClassLoader loader = scanData.getClass().getClassLoader();
            List<?> classes = (List<?>) read(input, loader);
            List<?> annotations = (List<?>) read(input, loader);
            // Decoded in full before either set is touched, so a bad record leaves the scan to run.
            classes(scanData).addAll((Collection) classes);
            annotations(scanData).addAll((Collection) annotations);
            REPLAYED.increment();
            return true;
        } catch (IOException | ReflectiveOperationException | RuntimeException exception) {
            System.err.println("[Lightspeed Agent] Cannot replay scan metadata of " + key + ": " + exception);
            return false;
        }
    }

    /**
     * Errors are reported on stderr and swallowed, so a scan value of an unsupported shape only
     * means this file is not recorded.
     */
    public static void record(Object modFile, Object scanData) {
        String key = key(modFile, scanData);
        if (key == null) return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                output.writeInt(FORMAT);
                // Each set is copied into an ArrayList so it is written with list tag 11, which
                // replay's cast to List expects; the set's iteration order at record time becomes
                // the replay order.
                write(output, new ArrayList<>(classes(scanData)));
                write(output, new ArrayList<>(annotations(scanData)));
            }
            StartupResourceImage.recordScanMetadata(key, bytes.toByteArray());
            RECORDED.increment();
        } catch (IOException | ReflectiveOperationException | RuntimeException exception) {
            System.err.println("[Lightspeed Agent] Cannot record scan metadata of " + key + ": " + exception);
        }
    }

    public static long replayed() {
        return REPLAYED.sum();
    }

    public static long recorded() {
        return RECORDED.sum();
    }

    /**
     * Returns null for a null argument, for scan data of any other class, or when the file key
     * cannot be formed; that makes both replay and record no-ops. For a file key K the result is
     * K, a NUL and "scan-v1". Because K carries the size and modification time, an edited jar gets
     * a new key.
     */
    private static String key(Object modFile, Object scanData) {
        if (modFile == null || scanData == null || !scanData.getClass().getName().equals(ScanRuntimeTypes.SCAN_DATA)) {
            return null;
        }
        try {
            Object path = invoke(modFile, "getFilePath");
            String fileKey = path instanceof Path file ? ResourceMembershipIndex.persistentFileKey(file) : null;
            return fileKey == null ? null : fileKey + "\0scan-v" + FORMAT;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return null;
        }
    }

    private static Set<Object> classes(Object scanData) throws ReflectiveOperationException {
        return (Set<Object>) invoke(scanData, "getClasses");
    }

    private static Set<Object> annotations(Object scanData) throws ReflectiveOperationException {
        return (Set<Object>) invoke(scanData, "getAnnotations");
    }

    /**
     * getMethod finds public methods, inherited ones included. setAccessible is still needed
     * because a public method declared in a non-public class cannot otherwise be invoked
     * reflectively from another package.
     */
    private static Object invoke(Object target, String name) throws ReflectiveOperationException {
        Method method = target.getClass().getMethod(name);
        RuntimeModuleAccess.openToAgent(target.getClass());
        method.setAccessible(true);
        return method.invoke(target);
    }

    /**
     * The order of the checks matters. Boxed primitives and enums are matched before the
     * name-based ASM and enum holder checks, lists and sets before maps, and records last, so the
     * first matching shape decides the tag. Anything else throws IOException, which aborts record.
     */
    private static void write(DataOutputStream output, Object value) throws IOException, ReflectiveOperationException {
        if (value == null) {
            output.writeByte(0);
        } else if (value instanceof String text) {
            output.writeByte(1);
            output.writeUTF(text);
        } else if (value instanceof Integer number) {
            output.writeByte(2);
            output.writeInt(number);
        } else if (value instanceof Long number) {
            output.writeByte(3);
            output.writeLong(number);
        } else if (value instanceof Boolean flag) {
            output.writeByte(4);
            output.writeBoolean(flag);
        } else if (value instanceof Double number) {
            output.writeByte(5);
            output.writeDouble(number);
        } else if (value instanceof Float number) {
            output.writeByte(6);
            output.writeFloat(number);
        } else if (value instanceof Short || value instanceof Byte || value instanceof Character) {
            output.writeByte(7);
            output.writeUTF(value.getClass().getName());
            output.writeInt(value instanceof Character character ? character : ((Number) value).intValue());
        } else if (value instanceof Enum<?> constant) {
            output.writeByte(8);
            output.writeUTF(constant.getDeclaringClass().getName());
            output.writeUTF(constant.name());
        } else if (value.getClass().getName().equals(ASM_TYPE)) {
            // An ASM type is stored as its descriptor string, and read rebuilds it with
            // Type.getType on that descriptor.
            output.writeByte(9);
            output.writeUTF((String) value.getClass().getMethod("getDescriptor").invoke(value));
        } else if (value.getClass().getName().equals(ScanRuntimeTypes.ENUM_HOLDER)) {
            output.writeByte(10);
            output.writeUTF((String) invoke(value, ScanRuntimeTypes.ENUM_DESCRIPTOR_GETTER));
            output.writeUTF((String) invoke(value, ScanRuntimeTypes.ENUM_VALUE_GETTER));
        } else if (value instanceof List<?> || value instanceof Set<?>) {
            // Lists and sets share one layout, size then elements. The tag alone decides whether
            // read rebuilds an ArrayList or a LinkedHashSet.
            output.writeByte(value instanceof List<?> ? 11 : 12);
            Collection<?> items = (Collection<?>) value;
            output.writeInt(items.size());
            for (Object item : items) write(output, item);
        } else if (value instanceof Map<?, ?> map) {
            output.writeByte(13);
            output.writeInt(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                write(output, entry.getKey());
                write(output, entry.getValue());
            }
        } else if (value.getClass().isRecord()) {
            output.writeByte(14);
            output.writeUTF(value.getClass().getName());
            RecordComponent[] components = value.getClass().getRecordComponents();
            RuntimeModuleAccess.openToAgent(value.getClass());
            for (RecordComponent component : components) {
                Method accessor = component.getAccessor();
                accessor.setAccessible(true);
                write(output, accessor.invoke(value));
            }
        } else {
            throw new IOException("Unsupported scan value " + value.getClass().getName());
        }
    }

    /**
     * Consumes exactly what write produced for one value, recursing for nested values. An unknown
     * tag throws, and replay then falls back to scanning.
     */
    private static Object read(DataInputStream input, ClassLoader loader) throws IOException, ReflectiveOperationException {
        int tag = input.readByte();
        switch (tag) {
            case 0: return null;
            case 1: return input.readUTF();
            case 2: return input.readInt();
            case 3: return input.readLong();
            case 4: return input.readBoolean();
            case 5: return input.readDouble();
            case 6: return input.readFloat();
            case 7: {
                String type = input.readUTF();
                int number = input.readInt();
                // Any name other than Character or Short is taken as Byte, so 65 under
                // "java.lang.Short" comes back as (short) 65 and under "java.lang.Byte" as (byte)
                // 65.
                return type.equals("java.lang.Character") ? (Object) (char) number
                        : type.equals("java.lang.Short") ? (Object) (short) number : (Object) (byte) number;
            }
            case 8: {
                Class<?> type = Class.forName(input.readUTF(), false, loader);
                // Enum.valueOf throws IllegalArgumentException for a constant name the class does
                // not have, and replay catches it as a RuntimeException.
                return Enum.valueOf((Class) type, input.readUTF());
            }
            case 9: return Class.forName(ASM_TYPE, false, loader).getMethod("getType", String.class).invoke(null, input.readUTF());
            case 10: {
                Class<?> type = Class.forName(ScanRuntimeTypes.ENUM_HOLDER, false, loader);
                RuntimeModuleAccess.openToAgent(type);
                Constructor<?> constructor = type.getDeclaredConstructor(String.class, String.class);
                constructor.setAccessible(true);
                return constructor.newInstance(input.readUTF(), input.readUTF());
            }
            case 11, 12: {
                int size = input.readInt();
                // A LinkedHashSet keeps the recorded element order.
                Collection<Object> items = tag == 11 ? new ArrayList<>(size) : new LinkedHashSet<>();
                for (int i = 0; i < size; i++) items.add(read(input, loader));
                return items;
            }
            case 13: {
                int size = input.readInt();
                Map<Object, Object> map = new LinkedHashMap<>();
                for (int i = 0; i < size; i++) map.put(read(input, loader), read(input, loader));
                return map;
            }
            case 14: {
                Class<?> type = Class.forName(input.readUTF(), false, loader);
                RecordComponent[] components = type.getRecordComponents();
                // getRecordComponents returns null for a class that is not a record, and that is
                // turned into an IOException here.
                if (components == null) throw new IOException("Not a record: " + type.getName());
                Class<?>[] types = new Class<?>[components.length];
                Object[] values = new Object[components.length];
                for (int i = 0; i < components.length; i++) {
                    types[i] = components[i].getType();
                    values[i] = read(input, loader);
                }
                RuntimeModuleAccess.openToAgent(type);
                // The canonical constructor is looked up by the component types in declaration
                // order, matching the order in which write emitted the values.
                Constructor<?> constructor = type.getDeclaredConstructor(types);
                constructor.setAccessible(true);
                return constructor.newInstance(values);
            }
            default: throw new IOException("Unknown scan value tag " + tag);
        }
    }
}

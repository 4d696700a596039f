/*
 * Serializes maps to and from cache files with Kryo, drawing configured Kryo instances from a
 * shared pool. persist serializes the map in memory, then writes it to the file behind a four-byte
 * header whose last byte tells whether the rest is deflated. load reads the file, decodePayload
 * checks and strips the header and inflates when flagged, and loadFromBytes turns the bytes back
 * into a ConcurrentHashMap. Read-side failures are logged and yield null, while persist logs and
 * returns false.
 */
package com.nordetix.lightspeed.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.Pool;
import com.mojang.logging.LogUtils;

import de.javakaffee.kryoserializers.guava.ImmutableListSerializer;
import de.javakaffee.kryoserializers.guava.ImmutableMapSerializer;
import de.javakaffee.kryoserializers.guava.ImmutableSetSerializer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;

public class KryoHelper {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int BUFFER_SIZE = 256 * 1024;
    /**
     * At least 16; on 8 processors the cap is 32.
     */
    private static final int KRYO_POOL_SIZE = Math.max(16, Runtime.getRuntime().availableProcessors() * 4);

    /**
     * The first three bytes must match decodePayload's checks; the fourth is 0x01 for a deflated
     * payload and 0x00 for a raw one.
     */
    private static final byte[] COMPRESSED_MAGIC = {0x4C, 0x53, 0x01, 0x01};
    private static final byte[] UNCOMPRESSED_MAGIC = {0x4C, 0x53, 0x01, 0x00};
    private static final int MAGIC_LENGTH = 4;

    /**
     * Raw payloads of this many bytes or fewer are written uncompressed: 3000 bytes go out raw,
     * while 10000 are deflated.
     */
    private static final int COMPRESSION_THRESHOLD = 4096;

    public static boolean enableCompression = true;

    /**
     * Thread-safe pool without soft references that keeps at most KRYO_POOL_SIZE idle instances;
     * obtain calls create when none is idle.
     */
    private static final Pool<Kryo> kryoPool = new Pool<Kryo>(true, false, KRYO_POOL_SIZE) {
        @Override
        protected Kryo create() {
            Kryo kryo = new Kryo();
            kryo.setRegistrationRequired(false);
            // With references off, an object reached twice is written twice and read back as two
            // separate objects.
            kryo.setReferences(false);
            kryo.setCopyReferences(false);
            registerCommonTypes(kryo);
            tryRegisterGuavaSerializers(kryo);
            return kryo;
        }
    };

    public static boolean isKryoAvailable() {
        return true;
    }

    private static Kryo getKryo() {
        return kryoPool.obtain();
    }

    private static void freeKryo(Kryo kryo) {
        kryoPool.free(kryo);
    }

    /**
     * The numeric IDs are written into the data, so files can only be read back with this same
     * class-to-ID mapping. Changing these IDs breaks reading of files written earlier.
     */
    private static void registerCommonTypes(Kryo kryo) {
        kryo.register(HashMap.class, 20);
        kryo.register(ConcurrentHashMap.class, 21);
        kryo.register(ArrayList.class, 22);
        kryo.register(LinkedList.class, 23);
        kryo.register(HashSet.class, 24);
        kryo.register(LinkedHashSet.class, 25);
        kryo.register(LinkedHashMap.class, 26);
        kryo.register(TreeMap.class, 27);
        kryo.register(TreeSet.class, 28);
        kryo.register(Collections.emptyList().getClass(), 29);
        kryo.register(String.class, 30);
        kryo.register(Boolean.class, 31);
        kryo.register(Integer.class, 32);
        kryo.register(Long.class, 33);
        kryo.register(Double.class, 34);
        kryo.register(Float.class, 35);
        kryo.register(String[].class, 36);
        kryo.register(int[].class, 37);
        kryo.register(byte[].class, 38);
        kryo.register(boolean[].class, 39);
        kryo.register(Object[].class, 40);
        kryo.register(Short.class, 41);
        kryo.register(Byte.class, 42);
        kryo.register(Character.class, 43);
        kryo.register(long[].class, 44);
        kryo.register(double[].class, 45);
        kryo.register(float[].class, 46);
        kryo.register(Collections.emptyMap().getClass(), 47);
        kryo.register(Collections.emptySet().getClass(), 48);
        kryo.register(Collections.singletonList(null).getClass(), 49);
    }

    private static void tryRegisterGuavaSerializers(Kryo kryo) {
        // If Guava or the serializer library is missing, registration is skipped and immutable
        // collections get whatever serializer Kryo picks by default.
        try {
            ImmutableListSerializer.registerSerializers(kryo);
            ImmutableSetSerializer.registerSerializers(kryo);
            ImmutableMapSerializer.registerSerializers(kryo);
        } catch (NoClassDefFoundError | Exception ignored) {}
    }

    public static boolean persist(Map<?, ?> toPersist, File file) {
        // load reads the top level as a HashMap, and writeObject records no class for it, so any
        // other map type is copied into a HashMap first.
        Map<?, ?> toWrite = toPersist instanceof HashMap ? toPersist : new HashMap<>(toPersist);
        Kryo kryo = getKryo();
        try {
            byte[] rawBytes;
            // Serializing fully into memory first gives the byte count that the compression choice
            // needs; a maximum of -1 lets the buffer grow past its initial 256 KiB.
            try (Output tempOutput = new Output(BUFFER_SIZE, -1)) {
                kryo.writeObject(tempOutput, toWrite);
                rawBytes = tempOutput.toBytes();
            }

            try (FileOutputStream fos = new FileOutputStream(file);
                 BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE)) {

                if (enableCompression && rawBytes.length > COMPRESSION_THRESHOLD) {
                    bos.write(COMPRESSED_MAGIC);
                    // Closing the deflater stream writes the end of the compressed data before bos
                    // is closed.
                    // A deflater handed in is not ended by the stream's close, so it is ended here.
                    Deflater deflater = new Deflater(Deflater.BEST_SPEED);
                    try (DeflaterOutputStream dos = new DeflaterOutputStream(bos, deflater, BUFFER_SIZE)) {
                        dos.write(rawBytes);
                    } finally {
                        deflater.end();
                    }
                } else {
                    bos.write(UNCOMPRESSED_MAGIC);
                    bos.write(rawBytes);
                }
            }
            return true;
        } catch (Exception e) {
            // Any caught failure is reported as false, even after the file has already been
            // created or truncated; the pooled Kryo is still returned in the finally block.
            LOGGER.error("Cannot create kryo cache file: {}", file, e);
            return false;
        } finally {
            freeKryo(kryo);
        }
    }

    public static <K, V> Map<K, V> load(File file) {
        if (file == null || !file.exists()) {
            return null;
        }

        try {
            byte[] data = Files.readAllBytes(file.toPath());
            if (data.length == 0) return null;

            // decodePayload returns null for short or headerless data, and loadFromBytes turns
            // that null into a null result.
            byte[] decoded = decodePayload(data);
            return loadFromBytes(decoded);

        } catch (Exception e) {
            LOGGER.warn("Cannot load kryo cache file: {}", file.getName(), e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> loadFromBytes(byte[] data) {
        if (data == null || data.length == 0) return null;

        Kryo kryo = getKryo();
        try (Input input = new Input(data)) {
            Map<K, V> result = (Map<K, V>) kryo.readObject(input, HashMap.class);
            if (result == null) return null;

            // For 3000 entries the initial capacity is 3000 * 4 / 3 + 1 = 4001.
            if (result.size() > 1000) {
                // Pre-size large maps to avoid rehashing while copying
                ConcurrentHashMap<K, V> concurrent = new ConcurrentHashMap<>(result.size() * 4 / 3 + 1);
                concurrent.putAll(result);
                return concurrent;
            }
            // A ConcurrentHashMap throws on null keys or values, so a map holding either ends in
            // the catch and yields null.
            return new ConcurrentHashMap<>(result);
        } catch (Exception | ExceptionInInitializerError | NoClassDefFoundError e) {
            LOGGER.warn("Cannot load kryo cache from bytes", e);
            return null;
        } finally {
            freeKryo(kryo);
        }
    }

    public static byte[] decodePayload(byte[] data) throws IOException {
        if (data == null || data.length < MAGIC_LENGTH) return null;

        // Only the first three header bytes are checked; a fourth byte of 0x01 selects inflating,
        // and any other value returns the payload as is.
        if (data[0] == 0x4C && data[1] == 0x53 && data[2] == 0x01) {
            byte[] payload = new byte[data.length - MAGIC_LENGTH];
            System.arraycopy(data, MAGIC_LENGTH, payload, 0, payload.length);

            if (data[3] == 0x01) {
                // The output buffer starts at twice the compressed size, for example 10000 bytes
                // for a 5000-byte payload, and grows as needed.
                try (ByteArrayInputStream bais = new ByteArrayInputStream(payload);
                     InflaterInputStream iis = new InflaterInputStream(bais);
                     ByteArrayOutputStream baos = new ByteArrayOutputStream(payload.length * 2)) {

                    byte[] buf = new byte[BUFFER_SIZE];
                    int len;
                    while ((len = iis.read(buf)) != -1) {
                        baos.write(buf, 0, len);
                    }
                    return baos.toByteArray();
                }
            }
            return payload;
        }

        // Data without the header is not read at all, and this null makes load return null.
        LOGGER.debug("Detected legacy Kryo cache format, will be regenerated on next save");
        return null;
    }
}

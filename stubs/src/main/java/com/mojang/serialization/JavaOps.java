// Stand-in for the host (Mojang DataFixerUpper), not its code: plain Java objects as the data format
// (strings, and maps of string keys).
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public final class JavaOps implements DynamicOps<Object> {
    public static final JavaOps INSTANCE = new JavaOps();

    private JavaOps() {
    }

    @Override
    public Object createString(String value) {
        return value;
    }

    @Override
    public DataResult<String> getStringValue(Object input) {
        return input instanceof String text ? DataResult.success(text) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public RecordBuilder<Object> mapBuilder() {
        Map<Object, Object> fields = new LinkedHashMap<>();
        return new RecordBuilder<>() {
            @Override
            public RecordBuilder<Object> add(String key, Object value) {
                fields.put(key, value);
                return this;
            }

            @Override
            public DataResult<Object> build(Object prefix) {
                if (prefix != null && !(prefix instanceof Map<?, ?>)) {
                    return DataResult.error(() -> "Not a map: " + prefix);
                }
                Map<Object, Object> map = new LinkedHashMap<>(prefix == null ? Map.of() : (Map<?, ?>) prefix);
                map.putAll(fields);
                return DataResult.success(map);
            }
        };
    }
}

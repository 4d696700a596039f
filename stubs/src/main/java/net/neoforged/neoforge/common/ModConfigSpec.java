// Stand-in for the host (NeoForge), not its code: a config spec built from named values with defaults,
// whose values are read from (and saved to) the night-config file the host loads into it.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedConfig data;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** Binds the loaded file: missing or invalid values are set to their defaults, with their comments. */
    public void acceptConfig(CommentedConfig data) {
        for (ConfigValue<?> value : values) {
            Object current = data.get(value.path);
            if (current == null || !value.valid(current)) {
                data.set(value.path, value.defaultValue.get());
            }
            if (value.comment != null) {
                data.setComment(value.path, value.comment);
            }
        }
        this.data = data;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final List<String> section = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            section.add(name);
            // A comment given just before push is discarded here, unlike NeoForge, which keeps it
            // as the comment of the new section in the file.
            comment = null;
            return this;
        }

        public Builder pop() {
            // Popping with no section open throws IndexOutOfBoundsException in this stub, while
            // NeoForge checks the count and throws IllegalArgumentException.
            section.remove(section.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), comment, () -> defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, Supplier<List<? extends T>> defaultValue,
                Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path(name), comment, defaultValue,
                    value -> value instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values));
            values.forEach(value -> value.spec = spec);
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(section);
            path.add(name);
            return path;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final String comment;
        private final Supplier<T> defaultValue;
        private final Predicate<Object> validator;
        private ModConfigSpec spec;

        ConfigValue(List<String> path, String comment, Supplier<T> defaultValue, Predicate<Object> validator) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        boolean valid(Object value) {
            return validator.test(value);
        }

        /** The loaded value, or the default while no file is loaded. */
        @Override
        @SuppressWarnings("unchecked")
        public T get() {
            return spec == null || spec.data == null ? defaultValue.get() : (T) spec.data.get(path);
        }

        public void set(T value) {
            if (spec == null || spec.data == null) {
                throw new IllegalStateException("Cannot set config value before config is loaded");
            }
            spec.data.set(path, value);
        }

        public void save() {
            if (spec != null && spec.data instanceof FileConfig file) {
                file.save();
            }
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, Supplier<Boolean> defaultValue) {
            super(path, comment, defaultValue, value -> value instanceof Boolean);
        }
    }
}

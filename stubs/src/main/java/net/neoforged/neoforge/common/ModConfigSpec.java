// Stand-in for NeoForge's ModConfigSpec on night-config: defines values with comments, defaults and
// ranges, checks and corrects a config against them, and reads values from the config the host loaded.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;

public class ModConfigSpec {
    static {
        // NeoForge keeps config entries in the order they were defined or read.
        Config.setInsertionOrderPreserved(true);
    }

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private volatile CommentedConfig loaded;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    public boolean isCorrect(CommentedConfig config) {
        for (ConfigValue<?> value : values) {
            if (!value.validator.test(config.get(value.path))) {
                return false;
            }
        }
        return true;
    }

    /** Adds missing entries and resets rejected ones to their defaults; returns how many changed. */
    public int correct(CommentedConfig config) {
        int changed = 0;
        // Only defined paths are visited, so entries the spec does not define stay in the file;
        // NeoForge's correct removes them.
        for (ConfigValue<?> value : values) {
            if (!value.validator.test(config.get(value.path))) {
                // Any rejected value, an out-of-range number too, goes back to its default here;
                // NeoForge clamps an out-of-range number to the nearest bound.
                config.set(value.path, value.defaultValue);
                changed++;
            }
            if (value.comment != null) {
                config.setComment(value.path, value.comment);
            }
        }
        sectionComments.forEach(config::setComment);
        return changed;
    }

    /** The host hands in the loaded config file; values read from it from then on. */
    public void acceptConfig(CommentedConfig config) {
        this.loaded = config;
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<String> pendingComment = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final ModConfigSpec spec = new ModConfigSpec(values, sectionComments);

        /** Comments given before a push or a define all belong to that section or entry. */
        public Builder comment(String... comment) {
            pendingComment.addAll(List.of(comment));
            return this;
        }

        public Builder push(String name) {
            currentPath.add(name);
            String comment = takeComment();
            if (comment != null) {
                sectionComments.put(List.copyOf(currentPath), comment);
            }
            return this;
        }

        public Builder pop() {
            // With no section pushed this throws IndexOutOfBoundsException; NeoForge's Builder
            // rejects that pop with IllegalArgumentException.
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(this, name, defaultValue, value -> defaultValue.getClass().isInstance(value)));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(this, name, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(this, name, defaultValue, min, max));
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T result = consumer.apply(this);
            return Pair.of(result, build());
        }

        public ModConfigSpec build() {
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private String takeComment() {
            String comment = pendingComment.isEmpty() ? null : String.join("\n", pendingComment);
            pendingComment.clear();
            return comment;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final ModConfigSpec spec;
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> validator;

        ConfigValue(Builder builder, String name, T defaultValue, Predicate<Object> validator) {
            List<String> fullPath = new ArrayList<>(builder.currentPath);
            fullPath.add(name);
            this.spec = builder.spec;
            this.path = List.copyOf(fullPath);
            this.defaultValue = defaultValue;
            this.comment = builder.takeComment();
            this.validator = validator;
        }

        @Override
        public T get() {
            CommentedConfig config = spec.loaded;
            if (config == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            T value = config.get(path);
            return value != null ? value : defaultValue;
        }

        public void set(T value) {
            spec.loaded.set(path, value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder builder, String name, boolean defaultValue) {
            super(builder, name, defaultValue, value -> value instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder builder, String name, int defaultValue, int min, int max) {
            super(builder, name, defaultValue,
                    value -> value instanceof Integer number && number >= min && number <= max);
        }
    }
}

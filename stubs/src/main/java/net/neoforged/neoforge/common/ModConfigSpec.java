// Stand-in for net.neoforged.neoforge.common.ModConfigSpec (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.common;

import net.neoforged.fml.config.IConfigSpec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A config layout built with {@link Builder}: values by dotted path, each with its default and checks. Values can be
 * read once the config is loaded ({@link #load(Map)}, {@link #loadFile(Path)}); until then {@link #isLoaded()} is false
 * and {@link ConfigValue#get()} throws, as in the game.
 */
public class ModConfigSpec implements IConfigSpec {
    public Map<String, ConfigValue<?>> values;
    public Map<String, String> comments;
    public boolean loaded;
    public Path file;

    protected ModConfigSpec(Map<String, ConfigValue<?>> values, Map<String, String> comments) {
        this.values = values;
        this.comments = comments;
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** Takes the given text values, keeps defaults for missing or invalid ones, and marks the config loaded. */
    @Override
    public void load(Map<String, String> text) {
        for (ConfigValue<?> value : values.values()) {
            value.loadFrom(text.get(value.key()));
        }
        loaded = true;
    }

    @Override
    public Map<String, Object> values() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((key, value) -> out.put(key, loaded ? value.value : value.getDefault()));
        return out;
    }

    /** Loads from a TOML file (sections and {@code key = value} lines); a missing file gives the defaults. */
    public void loadFile(Path path) {
        this.file = path;
        Map<String, String> text = new LinkedHashMap<>();
        if (Files.exists(path)) {
            try {
                String section = "";
                // Reads the file one line at a time and splits at the first '=', so a multi-line
                // array, or a key that holds '=', is not read as TOML allows; NeoForge reads
                // config files with a full TOML parser.
                for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                    line = line.strip();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    if (line.startsWith("[") && line.endsWith("]")) {
                        section = line.substring(1, line.length() - 1).strip() + ".";
                        continue;
                    }
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        text.put(section + line.substring(0, eq).strip(), line.substring(eq + 1).strip());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        load(text);
    }

    /** Writes the values to the file they were loaded from (nothing if none). */
    public void save() {
        if (file == null) {
            return;
        }
        StringBuilder out = new StringBuilder();
        Map<String, List<ConfigValue<?>>> bySection = new LinkedHashMap<>();
        for (ConfigValue<?> value : values.values()) {
            List<String> path = value.getPath();
            bySection.computeIfAbsent(String.join(".", path.subList(0, path.size() - 1)), k -> new ArrayList<>()).add(value);
        }
        bySection.forEach((section, list) -> {
            if (!section.isEmpty()) {
                out.append('[').append(section).append("]\n");
            }
            for (ConfigValue<?> value : list) {
                String comment = comments.get(value.key());
                if (comment != null) {
                    for (String line : comment.split("\n")) {
                        out.append("#").append(line).append('\n');
                    }
                }
                out.append(value.getPath().get(value.getPath().size() - 1)).append(" = ")
                        .append(ConfigValue.format(loaded ? value.value : value.getDefault())).append('\n');
            }
            out.append('\n');
        });
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        public Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        public Map<String, String> comments = new LinkedHashMap<>();
        public List<String> currentPath = new ArrayList<>();
        public String pendingComment;
        public boolean pendingWorldRestart;

        public Builder comment(String comment) {
            pendingComment = pendingComment == null ? comment : pendingComment + "\n" + comment;
            return this;
        }

        public Builder comment(String... comment) {
            return comment(String.join("\n", comment));
        }

        /**
         * Ignores the key here; NeoForge stores it on the value as its translation key.
         */
        public Builder translation(String translationKey) {
            return this;
        }

        public Builder worldRestart() {
            pendingWorldRestart = true;
            return this;
        }

        /**
         * Sets the same flag as worldRestart() in this stub, unlike NeoForge, which records a game
         * restart as its own restart type apart from a world restart.
         */
        public Builder gameRestart() {
            pendingWorldRestart = true;
            return this;
        }

        /**
         * A comment still pending is dropped here, in both push overloads; NeoForge keeps a
         * comment given just before push as the comment of the new section.
         */
        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            pendingComment = null;
            return this;
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            pendingComment = null;
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        public <T, V extends ConfigValue<T>> V add(String path, V value) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            value.path = Collections.unmodifiableList(full);
            value.worldRestart = pendingWorldRestart;
            String key = value.key();
            if (values.containsKey(key)) {
                throw new IllegalStateException("Config value " + key + " defined twice");
            }
            values.put(key, value);
            if (pendingComment != null) {
                comments.put(key, pendingComment);
            }
            pendingComment = null;
            pendingWorldRestart = false;
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, () -> defaultValue, o -> o != null && defaultValue.getClass().isInstance(o));
        }

        public <T> ConfigValue<T> define(String path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            return add(path, new ConfigValue<>(defaultSupplier, validator));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return define(path, () -> defaultValue, validator);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, new BooleanValue(() -> defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(path, new IntValue(() -> defaultValue, min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(path, new LongValue(() -> defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(path, new DoubleValue(() -> defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(path, new EnumValue<>(() -> defaultValue, defaultValue.getDeclaringClass()));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return define(path, () -> defaultValue, o -> o instanceof List<?> list && list.stream().allMatch(elementValidator));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                                                                       Predicate<Object> elementValidator) {
            return defineList(path, defaultValue, elementValidator);
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(new LinkedHashMap<>(values), new LinkedHashMap<>(comments));
            for (ConfigValue<?> value : values.values()) {
                value.spec = spec;
            }
            return spec;
        }
    }

    /** One value of a spec: its path, default and checks; the loaded value once the config is loaded. */
    public static class ConfigValue<T> implements Supplier<T> {
        public List<String> path = List.of();
        public Supplier<T> defaultSupplier;
        public Predicate<Object> validator;
        public ModConfigSpec spec;
        public boolean worldRestart;
        public T value;

        public ConfigValue(Supplier<T> defaultSupplier, Predicate<Object> validator) {
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
        }

        public List<String> getPath() {
            return path;
        }

        public String key() {
            return String.join(".", path);
        }

        /** The loaded value; throws if the config is not loaded yet. */
        @Override
        public T get() {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return value;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        public T getRaw() {
            return get();
        }

        public void set(T value) {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("Cannot set config value before config is loaded.");
            }
            this.value = value;
        }

        public void save() {
            spec.save();
        }

        /**
         * Does nothing in this stub, as get() reads the stored field directly; NeoForge drops its
         * cached value here so the next get() reads the config again.
         */
        public void clearCache() {
        }

        /** Takes the value from its text, or the default when the text is missing or not valid. */
        public void loadFrom(String raw) {
            T parsed = raw == null ? null : parse(raw);
            // An out-of-range number falls back to the default here: 150 for an IntValue from 0 to
            // 100 fails the validator, parse gives null, and the default is kept; NeoForge instead
            // corrects such a value to the nearer bound, 100.
            value = parsed == null ? getDefault() : parsed;
        }

        /** The value written as text, or null if it is not valid here. */
        @SuppressWarnings("unchecked")
        public T parse(String text) {
            Object parsed = parseLike(getDefault(), text);
            return parsed != null && validator.test(parsed) ? (T) parsed : null;
        }

        public static Object parseLike(Object example, String text) {
            try {
                if (example instanceof Boolean) {
                    return text.equals("true") ? Boolean.TRUE : text.equals("false") ? Boolean.FALSE : null;
                } else if (example instanceof Integer) {
                    return Integer.parseInt(text);
                } else if (example instanceof Long) {
                    return Long.parseLong(text);
                } else if (example instanceof Double) {
                    return Double.parseDouble(text);
                } else if (example instanceof Enum<?> e) {
                    String name = unquote(text);
                    for (Object constant : e.getDeclaringClass().getEnumConstants()) {
                        if (((Enum<?>) constant).name().equalsIgnoreCase(name)) {
                            return constant;
                        }
                    }
                    return null;
                } else if (example instanceof List<?>) {
                    String inner = text.strip();
                    if (!inner.startsWith("[") || !inner.endsWith("]")) {
                        return null;
                    }
                    inner = inner.substring(1, inner.length() - 1).strip();
                    List<Object> list = new ArrayList<>();
                    if (!inner.isEmpty()) {
                        // Splits at every comma, even inside quotes, unlike TOML: [1, "a,b"] gives
                        // three items, 1, "a (quote kept, since that piece does not end with one)
                        // and b" (read by numberOrText), where a TOML parser gives two.
                        for (String part : inner.split(",")) {
                            String item = part.strip();
                            list.add(item.startsWith("\"") ? unquote(item) : numberOrText(item));
                        }
                    }
                    return list;
                }
                return unquote(text);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        public static Object numberOrText(String text) {
            try {
                return text.contains(".") ? (Object) Double.parseDouble(text) : (Object) Integer.parseInt(text);
            } catch (NumberFormatException e) {
                return text;
            }
        }

        public static String unquote(String text) {
            text = text.strip();
            if (text.length() >= 2 && (text.startsWith("\"") && text.endsWith("\"") || text.startsWith("'") && text.endsWith("'"))) {
                return text.substring(1, text.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            }
            return text;
        }

        public static String format(Object value) {
            if (value instanceof String s) {
                return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            } else if (value instanceof Enum<?> e) {
                return "\"" + e.name() + "\"";
            } else if (value instanceof List<?> list) {
                List<String> parts = new ArrayList<>();
                for (Object item : list) {
                    parts.add(format(item));
                }
                return "[" + String.join(", ", parts) + "]";
            }
            return String.valueOf(value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        public BooleanValue(Supplier<Boolean> defaultSupplier) {
            super(defaultSupplier, o -> o instanceof Boolean);
        }

        public boolean getAsBoolean() {
            return get();
        }

        public boolean isTrue() {
            return get();
        }

        public boolean isFalse() {
            return !get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        public int min;
        public int max;

        public IntValue(Supplier<Integer> defaultSupplier, int min, int max) {
            super(defaultSupplier, o -> o instanceof Integer i && i >= min && i <= max);
            this.min = min;
            this.max = max;
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        public LongValue(Supplier<Long> defaultSupplier, long min, long max) {
            super(defaultSupplier, o -> o instanceof Long l && l >= min && l <= max);
        }

        public long getAsLong() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        public DoubleValue(Supplier<Double> defaultSupplier, double min, double max) {
            super(defaultSupplier, o -> o instanceof Double d && d >= min && d <= max);
        }

        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        public Class<T> clazz;

        public EnumValue(Supplier<T> defaultSupplier, Class<T> clazz) {
            super(defaultSupplier, o -> clazz.isInstance(o));
            this.clazz = clazz;
        }
    }
}

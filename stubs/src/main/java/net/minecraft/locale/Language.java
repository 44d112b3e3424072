// Stand-in for net.minecraft.locale.Language (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

/**
 * Translations by key. The default instance reads every {@code assets/<ns>/lang/en_us.json} on the classpath on first
 * use; a missing key translates to itself.
 */
public abstract class Language {
    public static final String DEFAULT = "en_us";
    public static volatile Language instance;

    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = loadDefault();
                }
                l = instance;
            }
        }
        return l;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public static Language loadDefault() {
        Map<String, String> strings = new HashMap<>();
        // Reads the en_us file of every namespace found on the classpath, where the game's default
        // language reads only its own.
        for (String path : standin.Resources.list("assets/", "/lang/" + DEFAULT + ".json").keySet()) {
            JsonElement json = standin.Resources.json(path);
            if (json != null && json.isJsonObject()) {
                // Values are kept as read; the game also rewrites numeric format specifiers such
                // as %d to %s.
                json.getAsJsonObject().entrySet().forEach(e -> strings.put(e.getKey(), e.getValue().getAsString()));
            }
        }
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return strings.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return strings.containsKey(key);
            }
        };
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public boolean isDefaultRightToLeft() {
        return false;
    }
}

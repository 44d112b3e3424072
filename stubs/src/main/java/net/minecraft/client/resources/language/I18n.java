// Stand-in for net.minecraft.client.resources.language.I18n (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.client.Minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * Client translations: the {@code lang/<language>.json} files of every namespace on the classpath (the game's own
 * language files are not there, so only the mod's keys translate). Unknown keys translate to themselves.
 */
public class I18n {
    public static Map<String, String> language;
    public static String loadedCode;

    public static Map<String, String> language() {
        String code = Minecraft.getInstance() != null ? Minecraft.getInstance().options.languageCode : "en_us";
        if (language == null || !code.equals(loadedCode)) {
            Map<String, String> map = new HashMap<>();
            load(map, "en_us");
            if (!"en_us".equals(code)) {
                load(map, code);
            }
            language = map;
            loadedCode = code;
        }
        return language;
    }

    private static void load(Map<String, String> map, String code) {
        for (String path : standin.Resources.list("assets/", "/lang/" + code + ".json").keySet()) {
            JsonElement json = standin.Resources.json(path);
            if (json instanceof JsonObject object) {
                object.entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
            }
        }
    }

    public static String get(String key, Object... args) {
        String format = language().getOrDefault(key, key);
        try {
            return args.length == 0 ? format : String.format(format, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + format;
        }
    }

    public static boolean exists(String key) {
        return language().containsKey(key);
    }
}

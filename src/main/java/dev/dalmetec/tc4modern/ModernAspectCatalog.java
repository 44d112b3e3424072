/*
 * Serves aspect amounts for items, blocks and entities, read once at class load into an immutable
 * table of kind, then id, then aspect tag and amount. Loading checks every aspect tag and amount
 * and rejects the whole file on the first bad entry. get, size and list read the table directly.
 * entity() first applies fixed aliases and overrides, then prefers the aspects from
 * ConfigEntityAspects and falls back to the catalog.
 */
package dev.dalmetec.tc4modern;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.config.ConfigEntityAspects;

// Aspect tables for items, blocks and entities, loaded from aspect_catalog.json.
public final class ModernAspectCatalog {
    /**
     * Built in the static initializer; any load error makes class initialization fail.
     */
    private static final Map<String, Map<String, Map<String, Integer>>> TABLES = load();
    private ModernAspectCatalog() {}

    private static Map<String, Map<String, Map<String, Integer>>> load() {
        try (var input = ModernAspectCatalog.class.getResourceAsStream("/assets/tc4modern/aspect_catalog.json")) {
            if (input == null) throw new IllegalStateException("Missing modern aspect catalog");
            var root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            var tables = new LinkedHashMap<String, Map<String, Map<String, Integer>>>();
            for (var kind : new String[]{"items", "blocks", "entities"}) {
                var ids = new LinkedHashMap<String, Map<String, Integer>>();
                for (var id : root.getAsJsonObject(kind).entrySet()) {
                    var aspects = new LinkedHashMap<String, Integer>();
                    for (var aspect : id.getValue().getAsJsonObject().entrySet()) {
                        int amount = aspect.getValue().getAsInt();
                        // The aspect tag must resolve and the amount must lie in 1 to 64; an
                        // amount of 0 or 65 rejects the whole catalog.
                        if (Aspect.getAspect(aspect.getKey()) == null || amount < 1 || amount > 64)
                            throw new IllegalStateException("Invalid aspect entry: " + id.getKey() + " / " + aspect.getKey());
                        aspects.put(aspect.getKey(), amount);
                    }
                    // Map.copyOf does not keep the LinkedHashMap insertion order, so callers
                    // iterate the aspects in an unspecified order.
                    ids.put(id.getKey(), Map.copyOf(aspects));
                }
                tables.put(kind, Map.copyOf(ids));
            }
            return Map.copyOf(tables);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read modern aspects", e);
        }
    }

    /**
     * Kind must be "items", "blocks" or "entities"; any other kind gives null from TABLES.get and
     * throws NullPointerException. An unknown id returns an empty map.
     */
    public static Map<String, Integer> get(String kind, String id) { return TABLES.get(kind).getOrDefault(id, Map.of()); }
    public static int size(String kind) { return TABLES.get(kind).size(); }
    /**
     * Builds a new AspectList on each call, so callers may change it; an unknown id yields an
     * empty list.
     */
    public static AspectList list(String kind, String id) {
        AspectList result = new AspectList();
        get(kind, id).forEach((aspect, amount) -> result.add(Aspect.getAspect(aspect), amount));
        return result;
    }

    /**
     * Aliasing happens first, so a wizard or banker goes through the same config and catalog
     * lookups as "minecraft:villager".
     */
    public static AspectList entity(String id) {
        // Wizards and bankers use the villager's aspects.
        if (id.equals("tc4modern:wizard") || id.equals("tc4modern:banker"))
            id = "minecraft:villager";
        // Fixed aspects for the taintacle variants.
        if (id.equals("tc4modern:taintacle"))
            return new AspectList().add(Aspect.TAINT, 3).add(Aspect.WATER, 2);
        if (id.equals("tc4modern:taintacle_small"))
            return new AspectList().add(Aspect.TAINT, 1).add(Aspect.WATER, 1);
        var original = ConfigEntityAspects.get(id);
        // A non-empty list from ConfigEntityAspects wins; the catalog's entities table is used
        // only when that list is empty.
        return original.size() > 0 ? original : list("entities", id);
    }
}

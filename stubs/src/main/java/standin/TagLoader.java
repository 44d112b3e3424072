// Part of the stand-in host (not Minecraft or NeoForge code): reads tag membership from the datapack, as the game's
// tag loader does when a server starts.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads every {@code data/<ns>/tags/<dir>/<path>.json} of a registry, where dir is the registry's path ({@code block},
 * {@code item}, {@code worldgen/biome}; the older plural folder names are read too). Files of one tag from several
 * roots are merged in path order; {@code replace} drops what came before. Entries are ids, {@code #tag} references or
 * {@code {"id": ..., "required": false}}; ids the registry does not hold are skipped. NeoForge's {@code remove} list
 * is applied last. A tag file present in several classpath roots (the host's pack and the mod's) is read from each.
 */
public final class TagLoader {
    public TagLoader() {
    }

    /** Extra folder names under {@code tags/} that older packs use for a registry path. */
    public static final Map<String, String> PLURAL = Map.of("block", "blocks", "item", "items", "fluid", "fluids",
            "entity_type", "entity_types", "game_event", "game_events");

    public static ClassLoader listedBy;
    public static List<String> listed;

    /** Every datapack JSON path; listed once per class loader. */
    static synchronized List<String> dataFiles() {
        if (listed == null || listedBy != Resources.loader) {
            listedBy = Resources.loader;
            listed = List.copyOf(Resources.list("data/", ".json").keySet());
        }
        return listed;
    }

    public record Raw(List<JsonElement> values, List<JsonElement> remove) {
    }

    public static <T> Map<TagKey<T>, List<Holder<T>>> load(Registry<T> registry) {
        String dir = net.minecraft.core.registries.Registries.elementsDirPath(registry.key());
        Map<ResourceLocation, Raw> raw = new LinkedHashMap<>();
        read(dir, raw);
        if (PLURAL.containsKey(dir)) {
            read(PLURAL.get(dir), raw);
        }
        Map<ResourceLocation, List<Holder<T>>> resolved = new HashMap<>();
        Map<TagKey<T>, List<Holder<T>>> out = new LinkedHashMap<>();
        for (ResourceLocation id : raw.keySet()) {
            out.put(TagKey.create(registry.key(), id), resolve(registry, id, raw, resolved, new LinkedHashSet<>()));
        }
        return out;
    }

    public static void read(String dir, Map<ResourceLocation, Raw> raw) {
        String head = "/tags/" + dir + "/";
        for (String path : dataFiles()) {
            int at = path.indexOf(head);
            if (!path.startsWith("data/") || at < 0 || path.indexOf('/', 5) != at) {
                continue;
            }
            String ns = path.substring(5, at);
            String tagPath = path.substring(at + head.length(), path.length() - 5);
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(ns, tagPath);
            for (JsonElement json : copies(path)) {
                if (json.isJsonObject()) {
                    merge(raw, id, json.getAsJsonObject());
                }
            }
        }
    }

    /** The file at this path in every classpath root (the host's and the mod's packs), in classpath order. */
    public static List<JsonElement> copies(String path) {
        List<JsonElement> out = new ArrayList<>();
        try {
            for (java.net.URL url : java.util.Collections.list(Resources.loader.getResources(path))) {
                try (java.io.Reader in = new java.io.InputStreamReader(url.openStream(), java.nio.charset.StandardCharsets.UTF_8)) {
                    out.add(com.google.gson.JsonParser.parseReader(in));
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out;
    }

    public static void merge(Map<ResourceLocation, Raw> raw, ResourceLocation id, JsonObject obj) {
        Raw prev = raw.get(id);
        boolean replace = obj.has("replace") && obj.get("replace").getAsBoolean();
        List<JsonElement> values = prev == null || replace ? new ArrayList<>() : new ArrayList<>(prev.values());
        List<JsonElement> remove = prev == null ? new ArrayList<>() : new ArrayList<>(prev.remove());
        if (obj.has("values")) {
            obj.getAsJsonArray("values").forEach(values::add);
        }
        if (obj.has("remove")) {
            obj.getAsJsonArray("remove").forEach(remove::add);
        }
        raw.put(id, new Raw(values, remove));
    }

    public static <T> List<Holder<T>> resolve(Registry<T> registry, ResourceLocation id, Map<ResourceLocation, Raw> raw,
            Map<ResourceLocation, List<Holder<T>>> resolved, Set<ResourceLocation> visiting) {
        List<Holder<T>> done = resolved.get(id);
        if (done != null) {
            return done;
        }
        Raw tag = raw.get(id);
        if (tag == null || !visiting.add(id)) {
            return List.of();
        }
        Set<Holder<T>> members = new LinkedHashSet<>();
        for (JsonElement e : tag.values()) {
            members.addAll(entry(registry, e, raw, resolved, visiting));
        }
        for (JsonElement e : tag.remove()) {
            members.removeAll(entry(registry, e, raw, resolved, visiting));
        }
        visiting.remove(id);
        List<Holder<T>> list = List.copyOf(members);
        resolved.put(id, list);
        return list;
    }

    public static <T> List<Holder<T>> entry(Registry<T> registry, JsonElement e, Map<ResourceLocation, Raw> raw,
            Map<ResourceLocation, List<Holder<T>>> resolved, Set<ResourceLocation> visiting) {
        String name = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
        if (name.startsWith("#")) {
            return resolve(registry, ResourceLocation.parse(name.substring(1)), raw, resolved, visiting);
        }
        ResourceLocation entryId = ResourceLocation.tryParse(name);
        return registry.getHolder(entryId).<List<Holder<T>>>map(List::of).orElse(List.of());
    }
}

/*
 * Loads the arcane workbench's shaped recipes from bundled JSON resources and answers which recipe
 * a 3x3 grid matches. base() reads a fixed list of recipe files once and caches them in entries.
 * entries() appends recipes from TC4Addons on each call. find() returns the first match in that
 * order and otherwise asks WandParts.recipe. Each Entry carries the ingredient list and an
 * ArcanePattern that does the matching, gated by the player's completed research.
 */
package dev.dalmetec.tc4modern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dalmetec.tc4modern.api.TC4Addons;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.Ingredient;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.crafting.ArcanePattern;

public final class ArcaneRecipes {

    /**
     * Parses every listed recipe on the first call and stores the immutable list in entries, so
     * later calls read no resources. A missing or malformed file throws IllegalStateException from
     * load and aborts that first call.
     */
    private static List<Entry> base() { return entries == null ? (entries = List.of(load("golem_upgrade_fire"), load("golem_tiny_hat"), load("golem_tiny_fez"), load("golem_tiny_bowtie"), load("golem_tiny_glasses"), load("golem_tiny_dart"), load("golem_tiny_visor"), load("golem_tiny_armor"), load("golem_tiny_hammer"), load("golem_upgrade_order"), load("golem_upgrade_entropy"), load("golem_upgrade_air"), load("golem_upgrade_earth"), load("golem_upgrade_water"), load("hungry_chest"), load("golem_fetter"), load("golem_bell"), load("golem_core_blank"), load("arcane_door"), load("warded_glass"), load("iron_key"), load("gold_key"), load("arcane_pressure_plate"), load("arcane_bore_base"), load("bone_bow"), load("primal_arrow_0"), load("primal_arrow_1"), load("primal_arrow_2"), load("primal_arrow_3"), load("primal_arrow_4"), load("primal_arrow_5"), load("banner_0"), load("banner_1"), load("banner_2"), load("banner_3"), load("banner_4"), load("banner_5"), load("banner_6"), load("banner_7"), load("banner_8"), load("banner_9"), load("banner_10"), load("banner_11"), load("banner_12"), load("banner_13"), load("banner_14"), load("banner_15"), load("arcane_lamp"), load("flux_scrubber"), load("levitator"), load("mirror_glass"), load("arcane_ear"), load("paving_stone_travel"), load("paving_stone_warding"), load("arcane_spa"), load("deconstructor"), load("enchanted_fabric"), load("arcane_stone"), load("goggles"), load("robe_chest"), load("robe_legs"), load("robe_boots"), load("bellows"), load("gold_cap"), load("greatwood_rod"), load("node_stabilizer"), load("node_converter"), load("vis_relay"), load("vis_charge_relay"), load("vis_filter"), load("alchemical_furnace"), load("alembic"), load("warded_jar"), load("essentia_tube"), load("essentia_valve"), load("resonator"), load("essentia_tube_filter"), load("essentia_tube_restricted"), load("essentia_tube_oneway"), load("essentia_buffer"), load("alchemical_construct"), load("advanced_alchemical_construct"), load("centrifuge"), load("essentia_crystalizer"), load("void_jar"), load("mnemonic_matrix"), load("runic_matrix"), load("arcane_pedestal"), load("focus_pouch"), load("focus_fire"), load("focus_frost"), load("focus_shock"), load("focus_excavation"), load("focus_trade"), load("focus_primal"), load("greatwood_staff_rod"), load("obsidian_staff_rod"), load("ice_staff_rod"), load("quartz_staff_rod"), load("reed_staff_rod"), load("blaze_staff_rod"), load("bone_staff_rod"), load("silverwood_staff_rod"), load("primal_charm"), load("copper_cap"), load("thaumium_cap_inert"), load("void_cap_inert"), load("focal_manipulator"))) : entries; }
    /**
     * Null until base() first runs; it holds only the built-in recipes, never the addon ones.
     */
    private static List<Entry> entries;

    /**
     * When addons exist, builds a new combined list on each call with the built-in entries first,
     * so find prefers them over an addon recipe matching the same grid. With no addon recipes the
     * cached base list is returned as is.
     */
    public static List<Entry> entries() {
        var addon = TC4Addons.arcaneRecipes();
        if (addon.isEmpty()) return base();
        var list = new java.util.ArrayList<>(base());
        list.addAll(addon);
        return List.copyOf(list);
    }

    public static Entry find(List<ItemStack> grid, Set<String> completed) {
        // findFirst lets list order decide ties. A null here is not final, because the wand
        // assembly recipes are tried next.
        var base = entries().stream().filter(entry -> entry.matches(grid, completed)).findFirst().orElse(null);
        return base != null ? base : WandParts.recipe(grid, completed);
    }

    /**
     * One arcane recipe. ingredients holds width*height cells in row-major order, with
     * Ingredient.EMPTY for blank cells; shape holds the predicates that do the matching.
     */
    public record Entry(String key, String research, int width, int height, List<Ingredient> ingredients, ItemStack output, AspectList cost, ArcanePattern<ItemStack> shape) {
        public boolean matches(List<ItemStack> input, Set<String> completed) {
            // This one recipe also requires the CAP_gold research, on top of the research the
            // pattern itself checks.
            if (key.equals("WandGoldGreatwood") && !completed.contains("CAP_gold")) return false;
            // Empty stacks become null so they line up with the null matchers that load stores for
            // blank cells. completed::contains lets the pattern test research keys against the
            // player's set.
            return shape.matches(input.stream().map(stack -> stack.isEmpty() ? null : stack).collect(Collectors.toList()), completed::contains);
        }
    }

    /**
     * Reads one recipe resource by id and builds an Entry from it. Example: pattern ["A A", " B "]
     * gives height 2 and width 3, and yields six ingredients in the order A, empty, A, empty, B,
     * empty.
     */
    private static Entry load(String id) {
        try (var stream = ArcaneRecipes.class.getResourceAsStream("/data/tc4modern/arcane_recipe/" + id + ".json")) {
            // getResourceAsStream returns null for an absent file instead of throwing, so this
            // turns that case into an immediate failure naming the id.
            if (stream == null) throw new IllegalStateException("Missing original arcane recipe: " + id);
            var root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            var rows = root.getAsJsonArray("pattern");
            int height = rows.size();
            // Width comes from the first row, and the loop below rejects any row of a different
            // length, so the grid is always rectangular.
            int width = rows.get(0).getAsString().length();
            List<Ingredient> ingredients = new ArrayList<>();
            List<Predicate<ItemStack>> matchers = new ArrayList<>();
            JsonObject keys = root.getAsJsonObject("key_items");
            for (JsonElement row : rows) {
                if (row.getAsString().length() != width) throw new IllegalStateException("Unequal arcane rows");
                for (char character : row.getAsString().toCharArray()) {
                    Ingredient ingredient = Ingredient.EMPTY;
                    if (character != ' ') {
                        // Each non-space character must appear in key_items with an item or a tag
                        // field. An item id is checked against the registry; a tag is accepted
                        // without a check.
                        JsonObject item = keys.getAsJsonObject(String.valueOf(character));
                        if (item.has("item")) {
                            ResourceLocation location = ResourceLocation.parse(item.get("item").getAsString());
                            if (!BuiltInRegistries.ITEM.containsKey(location)) throw new IllegalStateException("Missing ingredient: " + location);
                            ingredient = Ingredient.of(BuiltInRegistries.ITEM.get(location));
                        } else {
                            TagKey<Item> tag = TagKey.create(Registries.ITEM, ResourceLocation.parse(item.get("tag").getAsString()));
                            ingredient = Ingredient.of(tag);
                        }
                    }
                    ingredients.add(ingredient);
                    // Blank cells get a null matcher rather than an EMPTY predicate, which pairs
                    // with the null mapping in Entry.matches.
                    matchers.add(character == ' ' ? null : ingredient::test);
                }
            }
            JsonObject result = root.getAsJsonObject("result");
            ResourceLocation resultItem = ResourceLocation.parse(result.get("id").getAsString());
            if (!BuiltInRegistries.ITEM.containsKey(resultItem)) throw new IllegalStateException("Missing arcane result: " + resultItem);
            ItemStack output = new ItemStack(BuiltInRegistries.ITEM.get(resultItem), result.get("count").getAsInt());
            // An optional colour byte is stored in the output's custom data under "color", so two
            // outputs of the same item can differ by this component.
            if (result.has("color")) {
                CompoundTag color = new CompoundTag();
                color.putByte("color", result.get("color").getAsByte());
                output.set(DataComponents.CUSTOM_DATA, CustomData.of(color));
            }
            AspectList cost = new AspectList();
            // Only primal aspects are allowed as vis costs; an unknown name or a compound aspect
            // makes loading fail.
            for (var vis : root.getAsJsonObject("aspects").entrySet()) {
                Aspect aspect = Aspect.getAspect(vis.getKey());
                if (aspect == null || !aspect.isPrimal()) throw new IllegalStateException("Invalid vis aspect");
                cost.add(aspect, vis.getValue().getAsInt());
            }
            String research = root.get("research").getAsString();
            // Mirroring is on unless the JSON sets mirrored to false; shapeless is off unless set
            // to true.
            ArcanePattern<ItemStack> shape = new ArcanePattern<>(research, width, height, matchers)
                    .setMirrored(!root.has("mirrored") || root.get("mirrored").getAsBoolean())
                    .setShapeless(root.has("shapeless") && root.get("shapeless").getAsBoolean());
            return new Entry(root.get("key").getAsString(), research, width, height, List.copyOf(ingredients),
                    output, cost, shape);
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }
}

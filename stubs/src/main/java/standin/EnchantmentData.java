// Part of the stand-in host (not Minecraft or NeoForge code): builds enchantments from datapack JSON, holds the
// vanilla enchantments the game would ship as data, and resolves the item and exclusive sets they name.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.core.component.DataComponents;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Builds the world's enchantment registry and answers the checks other code makes against
 * enchantments. fill starts from the vanilla table in vanilla(), lets each
 * data/<ns>/enchantment/<id>.json add an entry or replace one of the same id through fromJson, and
 * registers them in that order. matchesItem and inSet resolve the string refs that definitions
 * keep: each tries the real tag first, then the fallback maps filled in the static block. A
 * vanilla tag named in a definition therefore still matches when its tag file is not loaded.
 * levelOf reads a level from the stack's enchantments component and gives 0 when the enchantment
 * is absent.
 */
public final class EnchantmentData {
    private EnchantmentData() {
    }

    /** Vanilla item tags an enchantment may name, for when the tag itself is not in the loaded data. */
    public static final Map<String, Predicate<ItemStack>> ITEM_TAG_FALLBACKS = new LinkedHashMap<>();
    /** Vanilla enchantment tags (exclusive sets, enchanting table), for when the tag is not in the loaded data. */
    public static final Map<String, Set<String>> ENCHANTMENT_TAG_FALLBACKS = new LinkedHashMap<>();

    static {
        Map<String, Predicate<ItemStack>> f = ITEM_TAG_FALLBACKS;
        f.put("minecraft:enchantable/foot_armor", s -> armor(s, ArmorItem.Type.BOOTS));
        f.put("minecraft:enchantable/leg_armor", s -> armor(s, ArmorItem.Type.LEGGINGS));
        f.put("minecraft:enchantable/chest_armor", s -> armor(s, ArmorItem.Type.CHESTPLATE));
        f.put("minecraft:enchantable/head_armor", s -> armor(s, ArmorItem.Type.HELMET));
        f.put("minecraft:enchantable/armor", s -> s.getItem() instanceof ArmorItem);
        f.put("minecraft:enchantable/equippable", s -> s.getItem() instanceof ArmorItem);
        f.put("minecraft:enchantable/sword", s -> s.getItem() instanceof SwordItem);
        f.put("minecraft:enchantable/fire_aspect", s -> s.getItem() instanceof SwordItem);
        f.put("minecraft:enchantable/sharp_weapon", s -> s.getItem() instanceof SwordItem || s.getItem() instanceof AxeItem);
        f.put("minecraft:enchantable/weapon", s -> s.getItem() instanceof SwordItem || s.getItem() instanceof AxeItem);
        f.put("minecraft:enchantable/mining", s -> s.getItem() instanceof DiggerItem || s.getItem() instanceof ShearsItem);
        f.put("minecraft:enchantable/mining_loot", s -> s.getItem() instanceof DiggerItem);
        f.put("minecraft:enchantable/bow", s -> s.getItem() instanceof BowItem);
        f.put("minecraft:enchantable/crossbow", s -> s.getItem() instanceof CrossbowItem);
        f.put("minecraft:enchantable/fishing", s -> s.is(Items.FISHING_ROD));
        f.put("minecraft:enchantable/durability", ItemStack::isDamageableItem);
        f.put("minecraft:enchantable/vanishing", ItemStack::isDamageableItem);
        Map<String, Set<String>> e = ENCHANTMENT_TAG_FALLBACKS;
        e.put("minecraft:exclusive_set/armor", Set.of("minecraft:protection", "minecraft:blast_protection",
                "minecraft:fire_protection", "minecraft:projectile_protection"));
        e.put("minecraft:exclusive_set/damage", Set.of("minecraft:sharpness", "minecraft:smite", "minecraft:bane_of_arthropods"));
        e.put("minecraft:exclusive_set/mining", Set.of("minecraft:fortune", "minecraft:silk_touch"));
        e.put("minecraft:exclusive_set/bow", Set.of("minecraft:infinity", "minecraft:mending"));
        e.put("minecraft:curse", Set.of("minecraft:binding_curse"));
    }

    private static boolean armor(ItemStack stack, ArmorItem.Type type) {
        return stack.getItem() instanceof ArmorItem a && a.getType() == type;
    }

    /** Whether the stack is named by one of the refs: item ids or {@code #tags}. */
    public static boolean matchesItem(List<String> refs, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        for (String ref : refs) {
            if (ref.startsWith("#")) {
                ResourceLocation id = ResourceLocation.parse(ref.substring(1));
                TagKey<Item> tag = TagKey.create(Registries.ITEM, id);
                if (stack.is(tag)) {
                    return true;
                }
                Predicate<ItemStack> fallback = ITEM_TAG_FALLBACKS.get(id.toString());
                if (fallback != null && fallback.test(stack)) {
                    return true;
                }
            } else if (BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(ResourceLocation.parse(ref))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the enchantment is named by one of the refs: enchantment ids or {@code #tags}. */
    public static boolean inSet(List<String> refs, Holder<Enchantment> enchantment) {
        String name = enchantment.getRegisteredName();
        for (String ref : refs) {
            if (ref.startsWith("#")) {
                ResourceLocation id = ResourceLocation.parse(ref.substring(1));
                if (enchantment.is(TagKey.create(Registries.ENCHANTMENT, id))
                        || ENCHANTMENT_TAG_FALLBACKS.getOrDefault(id.toString(), Set.of()).contains(name)) {
                    return true;
                }
            } else if (ResourceLocation.parse(ref).toString().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** The level of the enchantment with this key on the stack. */
    public static int levelOf(ItemStack stack, ResourceKey<Enchantment> key) {
        ItemEnchantments enchantments = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        for (Holder<Enchantment> h : enchantments.keySet()) {
            if (h.is(key)) {
                return enchantments.getLevel(h);
            }
        }
        return 0;
    }

    /** As {@link #levelOf(ItemStack, ResourceKey)}, counting only when the enchantment works in that slot. */
    public static int levelOf(ItemStack stack, ResourceKey<Enchantment> key, EquipmentSlot slot) {
        ItemEnchantments enchantments = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        for (Holder<Enchantment> h : enchantments.keySet()) {
            if (h.is(key) && h.value().matchingSlot(slot)) {
                return enchantments.getLevel(h);
            }
        }
        return 0;
    }

    /** The enchantments the enchanting table offers: every registered one but treasure (mending) and curses. */
    public static Stream<Holder<Enchantment>> enchantingTable(HolderLookup.RegistryLookup<Enchantment> lookup) {
        // Unlike the game, which offers what the #minecraft:in_enchanting_table tag holds, this
        // excludes only mending and binding curse by key, so any other registered enchantment,
        // including one read from the datapack, is offered.
        return lookup.listElements().map(h -> (Holder<Enchantment>) h)
                .filter(h -> !h.is(Enchantments.MENDING) && !h.is(Enchantments.BINDING_CURSE));
    }

    /**
     * Fills a world's enchantment registry: the vanilla enchantments, then every {@code data/<ns>/enchantment/<id>.json}
     * of the datapack (a datapack file replaces a vanilla one of the same id).
     */
    public static void fill(net.minecraft.core.WritableRegistry<Enchantment> registry) {
        Map<ResourceKey<Enchantment>, Enchantment> all = new LinkedHashMap<>(vanilla());
        for (String path : Resources.list("data/", ".json").keySet()) {
            String[] parts = path.split("/", 4);
            if (parts.length == 4 && parts[2].equals("enchantment")) {
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(parts[1], parts[3].substring(0, parts[3].length() - 5));
                all.put(ResourceKey.create(Registries.ENCHANTMENT, id), fromJson(Resources.json(path).getAsJsonObject()));
            }
        }
        all.forEach((key, value) -> registry.register(key, value, net.minecraft.core.RegistrationInfo.BUILT_IN));
    }

    // ---- JSON ----

    /** Reads one enchantment in the datapack format ({@code data/<ns>/enchantment/<id>.json}). */
    public static Enchantment fromJson(JsonObject json) {
        Component description = component(json.get("description"));
        List<String> supported = refs(json.get("supported_items"));
        List<String> primary = json.has("primary_items") ? refs(json.get("primary_items")) : null;
        List<EquipmentSlotGroup> slots = new ArrayList<>();
        if (json.has("slots")) {
            for (String s : refs(json.get("slots"))) {
                slots.add(EquipmentSlotGroup.valueOf(s.toUpperCase(Locale.ROOT)));
            }
        }
        // A missing weight, max_level or anvil_cost becomes 1, and a missing min_cost or max_cost
        // becomes a constant cost of 1, where the game's codec rejects a definition that lacks any
        // of these fields.
        Enchantment.EnchantmentDefinition definition = new Enchantment.EnchantmentDefinition(supported, primary,
                json.has("weight") ? json.get("weight").getAsInt() : 1,
                json.has("max_level") ? json.get("max_level").getAsInt() : 1,
                cost(json.get("min_cost")), cost(json.get("max_cost")),
                json.has("anvil_cost") ? json.get("anvil_cost").getAsInt() : 1, slots);
        List<String> exclusive = json.has("exclusive_set") ? refs(json.get("exclusive_set")) : List.of();
        Set<DataComponentType<?>> effects = new LinkedHashSet<>();
        if (json.has("effects")) {
            // Only the names of the effect components are kept and their JSON values are dropped,
            // unlike the game, which decodes every effect; a name that BY_NAME does not know is
            // skipped without an error.
            for (String key : json.getAsJsonObject("effects").keySet()) {
                DataComponentType<?> type = EnchantmentEffectComponents.BY_NAME.get(ResourceLocation.parse(key).toString());
                if (type != null) {
                    effects.add(type);
                }
            }
        }
        return new Enchantment(description, definition, exclusive, effects);
    }

    private static Component component(JsonElement e) {
        if (e == null) {
            return Component.empty();
        }
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("translate")) {
                return Component.translatable(o.get("translate").getAsString());
            }
            return Component.literal(o.has("text") ? o.get("text").getAsString() : "");
        }
        // Only a plain string, a translate key or a text value is read, so arguments, styling and
        // siblings of a richer text component are lost, where the game decodes the full component.
        return Component.literal(e.getAsString());
    }

    private static List<String> refs(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e == null) {
            return out;
        }
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(x -> out.add(x.getAsString()));
        } else {
            out.add(e.getAsString());
        }
        return out;
    }

    private static Enchantment.Cost cost(JsonElement e) {
        if (e == null) {
            return Enchantment.constantCost(1);
        }
        JsonObject o = e.getAsJsonObject();
        // A missing per_level_above_first counts as 0 here, while the game's cost codec requires
        // both fields.
        return Enchantment.dynamicCost(o.get("base").getAsInt(),
                o.has("per_level_above_first") ? o.get("per_level_above_first").getAsInt() : 0);
    }

    // ---- vanilla ----

    /** The vanilla enchantments the mod names, with the game's costs, weights and sets. */
    public static Map<ResourceKey<Enchantment>, Enchantment> vanilla() {
        Map<ResourceKey<Enchantment>, Enchantment> m = new LinkedHashMap<>();
        String armorSet = "#minecraft:exclusive_set/armor";
        String damageSet = "#minecraft:exclusive_set/damage";
        String miningSet = "#minecraft:exclusive_set/mining";
        put(m, Enchantments.PROTECTION, "#minecraft:enchantable/armor", 10, 4, 1, 11, 12, 11, 1, "armor", armorSet);
        put(m, Enchantments.FIRE_PROTECTION, "#minecraft:enchantable/armor", 5, 4, 10, 8, 18, 8, 2, "armor", armorSet);
        put(m, Enchantments.FEATHER_FALLING, "#minecraft:enchantable/foot_armor", 5, 4, 5, 6, 11, 6, 2, "armor", null);
        put(m, Enchantments.BLAST_PROTECTION, "#minecraft:enchantable/armor", 2, 4, 5, 8, 13, 8, 4, "armor", armorSet);
        put(m, Enchantments.PROJECTILE_PROTECTION, "#minecraft:enchantable/armor", 5, 4, 3, 6, 9, 6, 2, "armor", armorSet);
        put(m, Enchantments.RESPIRATION, "#minecraft:enchantable/head_armor", 2, 3, 10, 10, 40, 10, 4, "head", null);
        put(m, Enchantments.AQUA_AFFINITY, "#minecraft:enchantable/head_armor", 2, 1, 1, 0, 41, 0, 4, "head", null);
        put(m, Enchantments.THORNS, "#minecraft:enchantable/armor", 1, 3, 10, 20, 60, 20, 8, "any", null);
        put(m, Enchantments.SHARPNESS, "#minecraft:enchantable/sharp_weapon", 10, 5, 1, 11, 21, 11, 1, "mainhand", damageSet);
        put(m, Enchantments.SMITE, "#minecraft:enchantable/weapon", 5, 5, 5, 8, 25, 8, 2, "mainhand", damageSet);
        put(m, Enchantments.BANE_OF_ARTHROPODS, "#minecraft:enchantable/weapon", 5, 5, 5, 8, 25, 8, 2, "mainhand", damageSet);
        put(m, Enchantments.KNOCKBACK, "#minecraft:enchantable/sword", 5, 2, 5, 20, 55, 20, 2, "mainhand", null);
        put(m, Enchantments.FIRE_ASPECT, "#minecraft:enchantable/fire_aspect", 2, 2, 10, 20, 60, 20, 4, "mainhand", null);
        put(m, Enchantments.LOOTING, "#minecraft:enchantable/sword", 2, 3, 15, 9, 65, 9, 4, "mainhand", null);
        put(m, Enchantments.EFFICIENCY, "#minecraft:enchantable/mining", 10, 5, 1, 10, 51, 10, 1, "mainhand", null);
        put(m, Enchantments.SILK_TOUCH, "#minecraft:enchantable/mining_loot", 1, 1, 15, 0, 65, 0, 8, "mainhand", miningSet);
        put(m, Enchantments.UNBREAKING, "#minecraft:enchantable/durability", 5, 3, 5, 8, 55, 8, 2, "any", null);
        put(m, Enchantments.FORTUNE, "#minecraft:enchantable/mining_loot", 2, 3, 15, 9, 65, 9, 4, "mainhand", miningSet);
        put(m, Enchantments.POWER, "#minecraft:enchantable/bow", 10, 5, 1, 10, 16, 10, 1, "mainhand", null);
        put(m, Enchantments.PUNCH, "#minecraft:enchantable/bow", 2, 2, 12, 20, 37, 20, 4, "mainhand", null);
        put(m, Enchantments.FLAME, "#minecraft:enchantable/bow", 2, 1, 20, 0, 50, 0, 4, "mainhand", null);
        put(m, Enchantments.INFINITY, "#minecraft:enchantable/bow", 1, 1, 20, 0, 50, 0, 8, "mainhand", "#minecraft:exclusive_set/bow");
        put(m, Enchantments.MENDING, "#minecraft:enchantable/durability", 2, 1, 25, 25, 75, 25, 4, "any", "#minecraft:exclusive_set/bow");
        Enchantment binding = new Enchantment(Component.translatable("enchantment.minecraft.binding_curse"),
                new Enchantment.EnchantmentDefinition(List.of("#minecraft:enchantable/equippable"), null, 1, 1,
                        Enchantment.constantCost(25), Enchantment.constantCost(50), 8, List.of(EquipmentSlotGroup.ARMOR)),
                List.of(), Set.of(EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE));
        m.put(Enchantments.BINDING_CURSE, binding);
        return m;
    }

    private static void put(Map<ResourceKey<Enchantment>, Enchantment> m, ResourceKey<Enchantment> key, String items,
            int weight, int maxLevel, int minBase, int minStep, int maxBase, int maxStep, int anvil, String slot, String exclusive) {
        Component description = Component.translatable("enchantment.minecraft." + key.location().getPath());
        Enchantment.EnchantmentDefinition d = new Enchantment.EnchantmentDefinition(List.of(items), null, weight, maxLevel,
                Enchantment.dynamicCost(minBase, minStep), Enchantment.dynamicCost(maxBase, maxStep), anvil,
                List.of(EquipmentSlotGroup.valueOf(slot.toUpperCase(Locale.ROOT))));
        m.put(key, new Enchantment(description, d, exclusive == null ? List.of() : List.of(exclusive), Set.of()));
    }
}

// Stand-in for net.minecraft.tags.ItemTags (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Vanilla item tag keys; members come from the datapack's tag files. */
public class ItemTags {
    public static final TagKey<Item> BOATS = create("boats");
    public static final TagKey<Item> CHEST_BOATS = create("chest_boats");
    public static final TagKey<Item> FENCE_GATES = create("fence_gates");
    public static final TagKey<Item> LOGS = create("logs");
    public static final TagKey<Item> LOGS_THAT_BURN = create("logs_that_burn");
    public static final TagKey<Item> PLANKS = create("planks");
    public static final TagKey<Item> SAPLINGS = create("saplings");
    public static final TagKey<Item> LEAVES = create("leaves");
    public static final TagKey<Item> WOOL = create("wool");
    public static final TagKey<Item> WOODEN_BUTTONS = create("wooden_buttons");
    public static final TagKey<Item> WOODEN_DOORS = create("wooden_doors");
    public static final TagKey<Item> WOODEN_PRESSURE_PLATES = create("wooden_pressure_plates");
    public static final TagKey<Item> WOODEN_SLABS = create("wooden_slabs");
    public static final TagKey<Item> WOODEN_STAIRS = create("wooden_stairs");
    public static final TagKey<Item> WOODEN_TRAPDOORS = create("wooden_trapdoors");
    public static final TagKey<Item> WOODEN_FENCES = create("wooden_fences");
    public static final TagKey<Item> SWORDS = create("swords");
    public static final TagKey<Item> AXES = create("axes");
    public static final TagKey<Item> PICKAXES = create("pickaxes");
    public static final TagKey<Item> SHOVELS = create("shovels");
    public static final TagKey<Item> HOES = create("hoes");
    public static final TagKey<Item> ARROWS = create("arrows");
    public static final TagKey<Item> COALS = create("coals");
    public static final TagKey<Item> FISHES = create("fishes");
    public static final TagKey<Item> MEAT = create("meat");
    public static final TagKey<Item> HEAD_ARMOR = create("head_armor");
    public static final TagKey<Item> CHEST_ARMOR = create("chest_armor");
    public static final TagKey<Item> LEG_ARMOR = create("leg_armor");
    public static final TagKey<Item> FOOT_ARMOR = create("foot_armor");
    public static final TagKey<Item> DYEABLE = create("dyeable");
    public static final TagKey<Item> ENCHANTABLE_DURABILITY = create("enchantable/durability");
    public static final TagKey<Item> ENCHANTABLE_WEAPON = create("enchantable/weapon");
    public static final TagKey<Item> ENCHANTABLE_MINING = create("enchantable/mining");
    public static final TagKey<Item> ENCHANTABLE_ARMOR = create("enchantable/armor");
    public static final TagKey<Item> ENCHANTABLE_BOW = create("enchantable/bow");

    /**
     * Public here, while Minecraft keeps its string-based ItemTags helper private.
     */
    public static TagKey<Item> create(String name) {
        return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name));
    }

    /** NeoForge makes this public: a tag key of this registry by full id. */
    public static TagKey<Item> create(ResourceLocation id) {
        return TagKey.create(Registries.ITEM, id);
    }
}

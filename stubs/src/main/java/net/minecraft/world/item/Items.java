// Stand-in for net.minecraft.world.item.Items (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/** The vanilla items the mod names, registered in the item registry when this class loads (AIR first). */
public class Items {
    public static final Item AIR = registerBlock("air", new AirItem(Blocks.AIR, new Item.Properties()));
    public static final Item STONE = registerBlock("stone", new BlockItem(Blocks.STONE, new Item.Properties()));
    public static final Item DEEPSLATE = registerBlock("deepslate", new BlockItem(Blocks.DEEPSLATE, new Item.Properties()));
    public static final Item COBBLESTONE = registerBlock("cobblestone", new BlockItem(Blocks.COBBLESTONE, new Item.Properties()));
    public static final Item MOSSY_COBBLESTONE = registerBlock("mossy_cobblestone", new BlockItem(Blocks.MOSSY_COBBLESTONE, new Item.Properties()));
    public static final Item DIRT = registerBlock("dirt", new BlockItem(Blocks.DIRT, new Item.Properties()));
    public static final Item SAND = registerBlock("sand", new BlockItem(Blocks.SAND, new Item.Properties()));
    public static final Item RED_SAND = registerBlock("red_sand", new BlockItem(Blocks.RED_SAND, new Item.Properties()));
    public static final Item GLASS = registerBlock("glass", new BlockItem(Blocks.GLASS, new Item.Properties()));
    public static final Item GLASS_PANE = registerBlock("glass_pane", new BlockItem(Blocks.GLASS_PANE, new Item.Properties()));
    public static final Item GLOWSTONE = registerBlock("glowstone", new BlockItem(Blocks.GLOWSTONE, new Item.Properties()));
    public static final Item ICE = registerBlock("ice", new BlockItem(Blocks.ICE, new Item.Properties()));
    public static final Item SNOW_BLOCK = registerBlock("snow_block", new BlockItem(Blocks.SNOW_BLOCK, new Item.Properties()));
    public static final Item SOUL_SAND = registerBlock("soul_sand", new BlockItem(Blocks.SOUL_SAND, new Item.Properties()));
    public static final Item NETHERRACK = registerBlock("netherrack", new BlockItem(Blocks.NETHERRACK, new Item.Properties()));
    public static final Item OBSIDIAN = registerBlock("obsidian", new BlockItem(Blocks.OBSIDIAN, new Item.Properties()));
    public static final Item OAK_LOG = registerBlock("oak_log", new BlockItem(Blocks.OAK_LOG, new Item.Properties()));
    public static final Item SPRUCE_LOG = registerBlock("spruce_log", new BlockItem(Blocks.SPRUCE_LOG, new Item.Properties()));
    public static final Item OAK_PLANKS = registerBlock("oak_planks", new BlockItem(Blocks.OAK_PLANKS, new Item.Properties()));
    public static final Item BIRCH_PLANKS = registerBlock("birch_planks", new BlockItem(Blocks.BIRCH_PLANKS, new Item.Properties()));
    public static final Item OAK_SAPLING = registerBlock("oak_sapling", new BlockItem(Blocks.OAK_SAPLING, new Item.Properties()));
    public static final Item OAK_SLAB = registerBlock("oak_slab", new BlockItem(Blocks.OAK_SLAB, new Item.Properties()));
    public static final Item OAK_STAIRS = registerBlock("oak_stairs", new BlockItem(Blocks.OAK_STAIRS, new Item.Properties()));
    public static final Item OAK_TRAPDOOR = registerBlock("oak_trapdoor", new BlockItem(Blocks.OAK_TRAPDOOR, new Item.Properties()));
    public static final Item STONE_BRICKS = registerBlock("stone_bricks", new BlockItem(Blocks.STONE_BRICKS, new Item.Properties()));
    public static final Item CRACKED_STONE_BRICKS = registerBlock("cracked_stone_bricks", new BlockItem(Blocks.CRACKED_STONE_BRICKS, new Item.Properties()));
    public static final Item COBWEB = registerBlock("cobweb", new BlockItem(Blocks.COBWEB, new Item.Properties()));
    public static final Item DEAD_BUSH = registerBlock("dead_bush", new BlockItem(Blocks.DEAD_BUSH, new Item.Properties()));
    public static final Item CACTUS = registerBlock("cactus", new BlockItem(Blocks.CACTUS, new Item.Properties()));
    public static final Item VINE = registerBlock("vine", new BlockItem(Blocks.VINE, new Item.Properties()));
    public static final Item HAY_BLOCK = registerBlock("hay_block", new BlockItem(Blocks.HAY_BLOCK, new Item.Properties()));
    public static final Item QUARTZ_BLOCK = registerBlock("quartz_block", new BlockItem(Blocks.QUARTZ_BLOCK, new Item.Properties()));
    public static final Item REDSTONE_BLOCK = registerBlock("redstone_block", new BlockItem(Blocks.REDSTONE_BLOCK, new Item.Properties()));
    public static final Item NETHER_WART_BLOCK = registerBlock("nether_wart_block", new BlockItem(Blocks.NETHER_WART_BLOCK, new Item.Properties()));
    public static final Item WARPED_WART_BLOCK = registerBlock("warped_wart_block", new BlockItem(Blocks.WARPED_WART_BLOCK, new Item.Properties()));
    public static final Item WHITE_WOOL = registerBlock("white_wool", new BlockItem(Blocks.WHITE_WOOL, new Item.Properties()));
    public static final Item PURPLE_WOOL = registerBlock("purple_wool", new BlockItem(Blocks.PURPLE_WOOL, new Item.Properties()));
    public static final Item ORANGE_WOOL = registerBlock("orange_wool", new BlockItem(Blocks.ORANGE_WOOL, new Item.Properties()));
    public static final Item MAGENTA_WOOL = registerBlock("magenta_wool", new BlockItem(Blocks.MAGENTA_WOOL, new Item.Properties()));
    public static final Item LIGHT_BLUE_WOOL = registerBlock("light_blue_wool", new BlockItem(Blocks.LIGHT_BLUE_WOOL, new Item.Properties()));
    public static final Item YELLOW_WOOL = registerBlock("yellow_wool", new BlockItem(Blocks.YELLOW_WOOL, new Item.Properties()));
    public static final Item LIME_WOOL = registerBlock("lime_wool", new BlockItem(Blocks.LIME_WOOL, new Item.Properties()));
    public static final Item PINK_WOOL = registerBlock("pink_wool", new BlockItem(Blocks.PINK_WOOL, new Item.Properties()));
    public static final Item GRAY_WOOL = registerBlock("gray_wool", new BlockItem(Blocks.GRAY_WOOL, new Item.Properties()));
    public static final Item LIGHT_GRAY_WOOL = registerBlock("light_gray_wool", new BlockItem(Blocks.LIGHT_GRAY_WOOL, new Item.Properties()));
    public static final Item CYAN_WOOL = registerBlock("cyan_wool", new BlockItem(Blocks.CYAN_WOOL, new Item.Properties()));
    public static final Item BLUE_WOOL = registerBlock("blue_wool", new BlockItem(Blocks.BLUE_WOOL, new Item.Properties()));
    public static final Item BROWN_WOOL = registerBlock("brown_wool", new BlockItem(Blocks.BROWN_WOOL, new Item.Properties()));
    public static final Item GREEN_WOOL = registerBlock("green_wool", new BlockItem(Blocks.GREEN_WOOL, new Item.Properties()));
    public static final Item RED_WOOL = registerBlock("red_wool", new BlockItem(Blocks.RED_WOOL, new Item.Properties()));
    public static final Item BLACK_WOOL = registerBlock("black_wool", new BlockItem(Blocks.BLACK_WOOL, new Item.Properties()));
    public static final Item IRON_BARS = registerBlock("iron_bars", new BlockItem(Blocks.IRON_BARS, new Item.Properties()));
    public static final Item NOTE_BLOCK = registerBlock("note_block", new BlockItem(Blocks.NOTE_BLOCK, new Item.Properties()));
    public static final Item STONE_PRESSURE_PLATE = registerBlock("stone_pressure_plate", new BlockItem(Blocks.STONE_PRESSURE_PLATE, new Item.Properties()));
    public static final Item DISPENSER = registerBlock("dispenser", new BlockItem(Blocks.DISPENSER, new Item.Properties()));
    public static final Item BOOKSHELF = registerBlock("bookshelf", new BlockItem(Blocks.BOOKSHELF, new Item.Properties()));
    public static final Item CHEST = registerBlock("chest", new BlockItem(Blocks.CHEST, new Item.Properties()));
    public static final Item CRAFTING_TABLE = registerBlock("crafting_table", new BlockItem(Blocks.CRAFTING_TABLE, new Item.Properties()));
    public static final Item FURNACE = registerBlock("furnace", new BlockItem(Blocks.FURNACE, new Item.Properties()));
    public static final Item CAULDRON = registerBlock("cauldron", new BlockItem(Blocks.CAULDRON, new Item.Properties()));
    public static final Item ANVIL = registerBlock("anvil", new BlockItem(Blocks.ANVIL, new Item.Properties()));
    public static final Item PISTON = registerBlock("piston", new BlockItem(Blocks.PISTON, new Item.Properties()));
    public static final Item LEVER = registerBlock("lever", new BlockItem(Blocks.LEVER, new Item.Properties()));
    public static final Item STONE_BUTTON = registerBlock("stone_button", new BlockItem(Blocks.STONE_BUTTON, new Item.Properties()));
    public static final Item RAIL = registerBlock("rail", new BlockItem(Blocks.RAIL, new Item.Properties()));
    public static final Item TNT = registerBlock("tnt", new BlockItem(Blocks.TNT, new Item.Properties()));
    public static final Item COMPARATOR = registerBlock("comparator", new BlockItem(Blocks.COMPARATOR, new Item.Properties()));
    /**
     * A plain BlockItem in this stub, so it has no wall form. Minecraft makes the torch a
     * StandingAndWallBlockItem that places Blocks.WALL_TORCH when aimed at the side of a block.
     */
    public static final Item TORCH = registerBlock("torch", new BlockItem(Blocks.TORCH, new Item.Properties()));
    /**
     * A plain BlockItem here. In Minecraft the lily pad is a PlaceOnWaterBlockItem, which is
     * placed by aiming at a water surface.
     */
    public static final Item LILY_PAD = registerBlock("lily_pad", new BlockItem(Blocks.LILY_PAD, new Item.Properties()));
    public static final Item TRIPWIRE_HOOK = registerBlock("tripwire_hook", new BlockItem(Blocks.TRIPWIRE_HOOK, new Item.Properties()));
    /**
     * A plain BlockItem in this stub. Minecraft uses DoubleHighBlockItem, which places both halves
     * of the door.
     */
    public static final Item IRON_DOOR = registerBlock("iron_door", new BlockItem(Blocks.IRON_DOOR, new Item.Properties()));
    /**
     * Both skulls are plain BlockItems in this stub. Minecraft uses StandingAndWallBlockItem,
     * paired with the matching wall skull block.
     */
    public static final Item SKELETON_SKULL = registerBlock("skeleton_skull", new BlockItem(Blocks.SKELETON_SKULL, new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item WITHER_SKELETON_SKULL = registerBlock("wither_skeleton_skull", new BlockItem(Blocks.WITHER_SKELETON_SKULL, new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item COPPER_ORE = registerBlock("copper_ore", new BlockItem(Blocks.COPPER_ORE, new Item.Properties()));
    public static final Item DEEPSLATE_COPPER_ORE = registerBlock("deepslate_copper_ore", new BlockItem(Blocks.DEEPSLATE_COPPER_ORE, new Item.Properties()));
    public static final Item GOLD_ORE = registerBlock("gold_ore", new BlockItem(Blocks.GOLD_ORE, new Item.Properties()));
    public static final Item DEEPSLATE_GOLD_ORE = registerBlock("deepslate_gold_ore", new BlockItem(Blocks.DEEPSLATE_GOLD_ORE, new Item.Properties()));
    public static final Item IRON_ORE = registerBlock("iron_ore", new BlockItem(Blocks.IRON_ORE, new Item.Properties()));
    public static final Item DEEPSLATE_IRON_ORE = registerBlock("deepslate_iron_ore", new BlockItem(Blocks.DEEPSLATE_IRON_ORE, new Item.Properties()));
    public static final Item DIAMOND_ORE = registerBlock("diamond_ore", new BlockItem(Blocks.DIAMOND_ORE, new Item.Properties()));
    public static final Item NETHER_GOLD_ORE = registerBlock("nether_gold_ore", new BlockItem(Blocks.NETHER_GOLD_ORE, new Item.Properties()));
    public static final Item REDSTONE = registerBlock("redstone", new ItemNameBlockItem(Blocks.REDSTONE_WIRE, new Item.Properties()));
    public static final Item SUGAR_CANE = registerBlock("sugar_cane", new ItemNameBlockItem(Blocks.SUGAR_CANE, new Item.Properties()));
    public static final Item WHEAT_SEEDS = registerBlock("wheat_seeds", new ItemNameBlockItem(Blocks.WHEAT, new Item.Properties()));
    public static final Item COCOA_BEANS = registerBlock("cocoa_beans", new ItemNameBlockItem(Blocks.COCOA, new Item.Properties()));
    public static final Item NETHER_WART = registerBlock("nether_wart", new ItemNameBlockItem(Blocks.NETHER_WART, new Item.Properties()));
    public static final Item CARROT = registerBlock("carrot", new ItemNameBlockItem(Blocks.CARROTS, new Item.Properties().food(food(3, 0.6F).build())));
    public static final Item POTATO = registerBlock("potato", new ItemNameBlockItem(Blocks.POTATOES, new Item.Properties().food(food(1, 0.3F).build())));
    public static final Item ARROW = register("arrow", new ArrowItem(new Item.Properties()));
    public static final Item BLAZE_POWDER = register("blaze_powder", new Item(new Item.Properties()));
    public static final Item BLAZE_ROD = register("blaze_rod", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item BOWL = register("bowl", new Item(new Item.Properties()));
    public static final Item CLAY_BALL = register("clay_ball", new Item(new Item.Properties()));
    public static final Item CLOCK = register("clock", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item CHARCOAL = register("charcoal", new Item(new Item.Properties()));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item ENDER_EYE = register("ender_eye", new Item(new Item.Properties()));
    public static final Item FEATHER = register("feather", new Item(new Item.Properties()));
    public static final Item FLINT = register("flint", new Item(new Item.Properties()));
    public static final Item GHAST_TEAR = register("ghast_tear", new Item(new Item.Properties()));
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item GUNPOWDER = register("gunpowder", new Item(new Item.Properties()));
    public static final Item INK_SAC = register("ink_sac", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item IRON_NUGGET = register("iron_nugget", new Item(new Item.Properties()));
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()));
    public static final Item MAGMA_CREAM = register("magma_cream", new Item(new Item.Properties()));
    public static final Item MAP = register("map", new Item(new Item.Properties()));
    /**
     * Minecraft also marks netherite items fireResistant, so dropped ones survive fire and lava.
     * This stub leaves that out here and on the netherite pickaxe and axe below.
     */
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item QUARTZ = register("quartz", new Item(new Item.Properties()));
    public static final Item RAW_COPPER = register("raw_copper", new Item(new Item.Properties()));
    public static final Item RAW_GOLD = register("raw_gold", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item SLIME_BALL = register("slime_ball", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item STRING = register("string", new Item(new Item.Properties()));
    public static final Item SUGAR = register("sugar", new Item(new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(Fluids.LAVA, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item POWDER_SNOW_BUCKET = registerBlock("powder_snow_bucket",
        new SolidBucketItem(Blocks.POWDER_SNOW, new Item.Properties().stacksTo(1)));
    /**
     * A plain Item in this stub, while Minecraft's milk bucket is a MilkBucketItem that is drunk
     * and clears effects. The ender pearl, snowball, egg, experience bottle, fire charge, saddle,
     * name tag, glass bottle, flint and steel and fishing rod below are also bare Items here. Each
     * of them has its own Item subclass in Minecraft.
     */
    public static final Item MILK_BUCKET = register("milk_bucket", new Item(new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item SNOWBALL = register("snowball", new Item(new Item.Properties().stacksTo(16)));
    public static final Item EGG = register("egg", new Item(new Item.Properties().stacksTo(16)));
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item FIRE_CHARGE = register("fire_charge", new Item(new Item.Properties()));
    public static final Item SADDLE = register("saddle", new Item(new Item.Properties().stacksTo(1)));
    public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
    public static final Item NETHER_STAR = register("nether_star", new Item(new Item.Properties().rarity(Rarity.UNCOMMON).component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item BONE_MEAL = register("bone_meal", new BoneMealItem(new Item.Properties()));
    public static final Item WHITE_DYE = register("white_dye", new DyeItem(DyeColor.WHITE, new Item.Properties()));
    public static final Item RED_DYE = register("red_dye", new DyeItem(DyeColor.RED, new Item.Properties()));
    public static final Item BLACK_DYE = register("black_dye", new DyeItem(DyeColor.BLACK, new Item.Properties()));
    public static final Item ORANGE_DYE = register("orange_dye", new DyeItem(DyeColor.ORANGE, new Item.Properties()));
    public static final Item MAGENTA_DYE = register("magenta_dye", new DyeItem(DyeColor.MAGENTA, new Item.Properties()));
    public static final Item LIGHT_BLUE_DYE = register("light_blue_dye", new DyeItem(DyeColor.LIGHT_BLUE, new Item.Properties()));
    public static final Item YELLOW_DYE = register("yellow_dye", new DyeItem(DyeColor.YELLOW, new Item.Properties()));
    public static final Item LIME_DYE = register("lime_dye", new DyeItem(DyeColor.LIME, new Item.Properties()));
    public static final Item PINK_DYE = register("pink_dye", new DyeItem(DyeColor.PINK, new Item.Properties()));
    public static final Item GRAY_DYE = register("gray_dye", new DyeItem(DyeColor.GRAY, new Item.Properties()));
    public static final Item LIGHT_GRAY_DYE = register("light_gray_dye", new DyeItem(DyeColor.LIGHT_GRAY, new Item.Properties()));
    public static final Item CYAN_DYE = register("cyan_dye", new DyeItem(DyeColor.CYAN, new Item.Properties()));
    public static final Item PURPLE_DYE = register("purple_dye", new DyeItem(DyeColor.PURPLE, new Item.Properties()));
    public static final Item BLUE_DYE = register("blue_dye", new DyeItem(DyeColor.BLUE, new Item.Properties()));
    public static final Item BROWN_DYE = register("brown_dye", new DyeItem(DyeColor.BROWN, new Item.Properties()));
    public static final Item GREEN_DYE = register("green_dye", new DyeItem(DyeColor.GREEN, new Item.Properties()));
    public static final Item SHEARS = register("shears", new ShearsItem(new Item.Properties().durability(238)));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item(new Item.Properties().durability(64)));
    public static final Item FISHING_ROD = register("fishing_rod", new Item(new Item.Properties().durability(64)));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item POTION = register("potion", new PotionItem(new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));
    public static final Item SPLASH_POTION = register("splash_potion", new SplashPotionItem(new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new EnchantedBookItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON).component(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY).component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true)));
    public static final Item STONE_SWORD = register("stone_sword", new SwordItem(Tiers.STONE, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.STONE, 3, -2.4F))));
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(Tiers.IRON, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new SwordItem(Tiers.DIAMOND, new Item.Properties().attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4F))));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new PickaxeItem(Tiers.STONE, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.STONE, 1.0F, -2.8F))));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new PickaxeItem(Tiers.IRON, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.IRON, 1.0F, -2.8F))));
    public static final Item GOLDEN_PICKAXE = register("golden_pickaxe", new PickaxeItem(Tiers.GOLD, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.GOLD, 1.0F, -2.8F))));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new PickaxeItem(Tiers.DIAMOND, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.DIAMOND, 1.0F, -2.8F))));
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new PickaxeItem(Tiers.NETHERITE, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.NETHERITE, 1.0F, -2.8F))));
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel", new ShovelItem(Tiers.DIAMOND, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.DIAMOND, 1.5F, -3.0F))));
    public static final Item STONE_AXE = register("stone_axe", new AxeItem(Tiers.STONE, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.STONE, 7.0F, -3.2F))));
    public static final Item IRON_AXE = register("iron_axe", new AxeItem(Tiers.IRON, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.IRON, 6.0F, -3.1F))));
    public static final Item GOLDEN_AXE = register("golden_axe", new AxeItem(Tiers.GOLD, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.GOLD, 6.0F, -3.0F))));
    public static final Item NETHERITE_AXE = register("netherite_axe", new AxeItem(Tiers.NETHERITE, new Item.Properties().attributes(DiggerItem.createAttributes(Tiers.NETHERITE, 5.0F, -3.0F))));
    public static final Item LEATHER_BOOTS = register("leather_boots", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.BOOTS, new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(5))));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.CHESTPLATE, new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(5))));
    public static final Item APPLE = register("apple", new Item(new Item.Properties().food(food(4, 0.3F).build())));
    public static final Item BEEF = register("beef", new Item(new Item.Properties().food(food(3, 0.3F).build())));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(food(5, 0.6F).build())));
    public static final Item CHICKEN = register("chicken", new Item(new Item.Properties().food(food(2, 0.3F).effect(() -> new MobEffectInstance(MobEffects.HUNGER, 600, 0), 0.3F).build())));
    public static final Item COD = register("cod", new Item(new Item.Properties().food(food(2, 0.1F).build())));
    public static final Item COOKED_COD = register("cooked_cod", new Item(new Item.Properties().food(food(5, 0.6F).build())));
    public static final Item COOKED_SALMON = register("cooked_salmon", new Item(new Item.Properties().food(food(6, 0.8F).build())));
    public static final Item PORKCHOP = register("porkchop", new Item(new Item.Properties().food(food(3, 0.3F).build())));
    public static final Item POISONOUS_POTATO = register("poisonous_potato", new Item(new Item.Properties().food(food(2, 0.3F).effect(() -> new MobEffectInstance(MobEffects.POISON, 100, 0), 0.6F).build())));
    public static final Item PUFFERFISH = register("pufferfish", new Item(new Item.Properties().food(food(1, 0.1F).effect(() -> new MobEffectInstance(MobEffects.POISON, 1200, 1), 1.0F).effect(() -> new MobEffectInstance(MobEffects.HUNGER, 300, 2), 1.0F).effect(() -> new MobEffectInstance(MobEffects.CONFUSION, 300, 0), 1.0F).build())));
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties().food(food(4, 0.1F).effect(() -> new MobEffectInstance(MobEffects.HUNGER, 600, 0), 0.8F).build())));
    public static final Item SALMON = register("salmon", new Item(new Item.Properties().food(food(2, 0.1F).build())));
    public static final Item SPIDER_EYE = register("spider_eye", new Item(new Item.Properties().food(food(2, 0.8F).effect(() -> new MobEffectInstance(MobEffects.POISON, 100, 0), 1.0F).build())));
    public static final Item TROPICAL_FISH = register("tropical_fish", new Item(new Item.Properties().food(food(1, 0.1F).build())));
    public static final Item MUSHROOM_STEW = register("mushroom_stew", new Item(new Item.Properties().stacksTo(1).food(food(6, 0.6F).usingConvertsTo(BOWL).build())));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().rarity(Rarity.RARE).food(food(4, 1.2F).alwaysEdible().effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 100, 1), 1.0F).effect(() -> new MobEffectInstance(MobEffects.ABSORPTION, 2400, 0), 1.0F).build())));
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item(new Item.Properties().rarity(Rarity.EPIC).component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true).food(food(4, 1.2F).alwaysEdible().effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 400, 1), 1.0F).effect(() -> new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 6000, 0), 1.0F).effect(() -> new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 6000, 0), 1.0F).effect(() -> new MobEffectInstance(MobEffects.ABSORPTION, 2400, 3), 1.0F).build())));

    /** Loads this class, so that the vanilla items are registered. */
    public static Item bootstrap() {
        return AIR;
    }

    public static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }

    /** Registers a block item (the registry records it as the item of its block). */
    public static Item registerBlock(String name, BlockItem item) {
        // Only registers the item under the given name. When Minecraft registers a BlockItem, it
        // also enters it in Item.BY_BLOCK, the map from each block to its item, and this stub
        // skips that step.
        return register(name, item);
    }

    private static FoodProperties.Builder food(int nutrition, float saturationModifier) {
        return new FoodProperties.Builder().nutrition(nutrition).saturationModifier(saturationModifier);
    }

    /** The air item: always an empty stack. */
    public static class AirItem extends BlockItem {
        /**
         * Extends BlockItem in this stub so that registerBlock accepts it. Minecraft's AirItem
         * extends Item directly and keeps the block only for its description id.
         */
        public AirItem(net.minecraft.world.level.block.Block block, Item.Properties properties) {
            super(block, properties);
        }
    }
}

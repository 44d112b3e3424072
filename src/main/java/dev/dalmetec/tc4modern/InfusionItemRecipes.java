/*
 * Holds the research-gated infusion recipes that turn a central item and a set of pedestal
 * components into an item, and finds which recipe a matrix's contents satisfy. base() builds the
 * built-in list once and caches it, all() appends any addon recipes, and match() walks that
 * combined list, filtering by research, central item and damage before consuming the collected
 * components one by one. A matched Recipe gives its expected components through componentStacks()
 * and its result through outputStack(), and addon hooks can override either for a given key. Items
 * are held as suppliers, so registry and content lookups run each time a recipe is examined, not
 * when the list is built.
 */
package dev.dalmetec.tc4modern;

import dev.dalmetec.tc4modern.api.TC4Addons;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.tiles.infusion.InfusionMatrixLogic;

/**
 * Item-output infusion recipes. Each is gated by research; {@link #match}
 * picks the recipe for a matrix's central item and collected components.
 */
public final class InfusionItemRecipes {

  /**
   * Only static members are used; no instance is ever created.
   */
  private InfusionItemRecipes() {
  }

  /** One infusion recipe. {@code research} empty = no gate. */
  public record Recipe(String key,
      String research,
      Supplier<Item> output,
      int instability,
      AspectList aspects,
      Supplier<Item> central,
      List<Supplier<Item>> components) {

    /** Whether this recipe upgrades the central item instead of replacing it. */
    public boolean augment() {
      // Exactly these keys count as upgrades: "HelmGoggles", "AdvancedGolem" and any key starting
      // with "Mask", so the three built-in mask recipes and any addon key beginning with "Mask"
      // also take this path.
      return key.equals("HelmGoggles") || key.startsWith("Mask") || key.equals("AdvancedGolem");
    }

    /**
     * Gets the result in priority order: an addon output for this key, then a fresh single output
     * item for ordinary recipes, then a one-count copy of the input carrying an upgrade flag in
     * its custom data.
     */
    public ItemStack outputStack(ItemStack input) {
      // A non-null addon stack wins outright, and a copy is returned so the caller never holds the
      // addon's own stack.
      ItemStack addon = dev.dalmetec.tc4modern.api.TC4Addons.infusionOutput(key, input);
      if (addon != null)
        return addon.copy();
      // Non-upgrade recipes ignore the input entirely and yield one new output item with no
      // carried-over data.
      if (!augment())
        return new ItemStack(output.get());
      // Upgrades keep the input item and only flag it in its custom data.
      ItemStack result = input.copyWithCount(1);
      // The flag is written into the tag taken from the copied result, and that tag is stored back
      // as the stack's custom data further down.
      CompoundTag data = NoteData.tag(result);
      // AdvancedGolem and HelmGoggles each set their own byte flag to 1, and every other upgrade
      // key is a mask and stores an int index under "mask".
      if (key.equals("AdvancedGolem"))
        data.putByte("advanced", (byte) 1);
      else if (key.equals("HelmGoggles"))
        data.putByte("goggles", (byte) 1);
      else
        data.putInt("mask", switch (key) {
          // Mask indices: MaskGrinningDevil gives 0 and MaskAngryGhost gives 1; MaskSippingFiend,
          // like any other "Mask" key, falls to the default 2.
          case "MaskGrinningDevil" -> 0;
          case "MaskAngryGhost" -> 1;
          default -> 2;
        });
      // Replaces the stack's custom data component with the edited tag, so the flag written above
      // is what the returned stack carries.
      result.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
      return result;
    }

    /**
     * Builds the stacks a matrix must collect for this recipe, one per component supplier, in list
     * order, then patches fixed positions for recipes whose ingredients need extra data.
     */
    public List<ItemStack> componentStacks() {
      // An addon fixed recipe supplies the component list directly.
      List<ItemStack> addon = dev.dalmetec.tc4modern.api.TC4Addons.infusionComponents(key);
      // An addon list is returned as is, so none of the index patches below apply to it.
      if (addon != null)
        return addon;
      // Each supplier yields a plain one-count stack, for example four stacks for CoreLumber: an
      // elemental axe and three iron axes.
      List<ItemStack> out = new ArrayList<>();
      for (Supplier<Item> c : components)
        out.add(new ItemStack(c.get()));
      // The BootsTraveller component list has six entries with cod at index 5; the TC4AnyRawFish
      // marker goes on that stack, so reordering or shortening that recipe's components would tag
      // the wrong item or throw.
      if (key.equals("BootsTraveller")) {
        CompoundTag t = new CompoundTag();
        t.putBoolean("TC4AnyRawFish", true);
        // The tag is a fresh CompoundTag holding only the marker, stored as the cod stack's custom
        // data.
        out.get(5).set(DataComponents.CUSTOM_DATA, CustomData.of(t));
      }
      // Indices 1 to 3 of the CoreAlchemy list are its three plain potion bottles (index 0 is the
      // jar); each is replaced by a water potion so the expected stack carries potion contents.
      if (key.equals("CoreAlchemy"))
        for (int i = 1; i < 4; i++)
          out.set(i, PotionContents.createItemStack(Items.POTION, Potions.WATER));
      // The four upgraded runic recipes keep a placeholder potion at index 3 of their component
      // list; this picks the potion that slot must hold, and null means the key has no such slot.
      Holder<Potion> potion = switch (key) {
        case "RunicGirdleKinetic" -> Potions.STRONG_HARMING;
        case "RunicRingCharged" -> Potions.STRONG_SWIFTNESS;
        case "RunicAmuletEmergency" -> Potions.STRONG_STRENGTH;
        case "RunicRingHealing" -> Potions.LONG_REGENERATION;
        default -> null;
      };
      // Only the kinetic girdle expects a splash potion, matching the splash-potion placeholder in
      // its list; the other three expect a drinkable potion, for example RunicRingHealing wants a
      // long regeneration potion at index 3.
      if (potion != null)
        out.set(3, PotionContents.createItemStack(
            key.equals("RunicGirdleKinetic") ? Items.SPLASH_POTION : Items.POTION,
            potion));
      // Without an addon list, a new list is built on every call, so the stacks the caller gets
      // are not shared with the recipe.
      return out;
    }
  }

  /**
   * Reads alternating Aspect and Integer arguments as pairs, so the argument count must be even
   * and each amount a boxed int. For example, aspectList(Aspect.MAGIC, 15, Aspect.WATER, 15,
   * Aspect.MOTION, 15) adds three entries of 15.
   */
  private static AspectList aspectList(Object... kv) {
    AspectList a = new AspectList();
    for (int i = 0; i < kv.length; i += 2)
      a.add((Aspect) kv[i], (Integer) kv[i + 1]);
    return a;
  }

  /**
   * Index 6 stands for the balanced shard, and any other index is looked up in TC4Modern.SHARDS
   * when the supplier is called, not when it is created.
   */
  private static Supplier<Item> shard(int i) {
    return i == 6 ? () -> TC4Modern.BALANCED_SHARD.get() : () -> TC4Modern.SHARDS.get(i).get();
  }

  /**
   * Wraps an item already resolved from the vanilla Items constants, so its supplier always
   * returns that same instance.
   */
  private static Supplier<Item> constant(Item item) {
    return () -> item;
  }

  /**
   * Looks up the vis filter by registry id each time the supplier is called.
   */
  private static Supplier<Item> filter() {
    return () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("vis_filter"));
  }

  /**
   * Supplies the item form of the block at index 6 of BasicsContent.CLUSTERS; VisAmulet uses it
   * for four of its six components.
   */
  private static Supplier<Item> mixed() {
    return () -> BasicsContent.CLUSTERS.get(6).get().asItem();
  }

  /**
   * Cache of built-in recipes, filled by the first base() call and returned by every later call;
   * it stays null until then.
   */
  private static List<Recipe> recipes;

  /** Built-ins plus any addon recipes. */
  public static List<Recipe> all() {
    // Addon recipes are fetched on every call, so recipes registered later still show up.
    java.util.List<Recipe> add = dev.dalmetec.tc4modern.api.TC4Addons.infusionRecipes();
    // With no addons, the cached built-in list itself is returned, so every caller receives the
    // same instance.
    if (add.isEmpty())
      return base();
    // Built-ins come first, so when a built-in and an addon recipe both fit the same inputs,
    // match() returns the built-in.
    java.util.ArrayList<Recipe> all = new java.util.ArrayList<>(base());
    all.addAll(add);
    // The combined result is an unmodifiable copy made fresh on each call.
    return java.util.List.copyOf(all);
  }

  /**
   * The built-in item-output recipes; an empty {@code research} key means
   * ungated.
   */
  private static List<Recipe> base() {
    // Building happens once, so the mirror setting read at the end of this method affects only the
    // first build.
    if (recipes != null)
      return recipes;
    // A single salis supplier is shared by the wand cap recipes, which list it three or four times
    // as separate components.
    Supplier<Item> salis = () -> InfusionContent.SALIS.get();
    // List.of is wrapped in an ArrayList because the steps below add rods, foci and golem recipes
    // and may remove mirror recipes.
    recipes = new ArrayList<>(List.of(
        // === Golemancy infusion tier ===
        // Alchemy core: liquid core plus a jar and three water bottles.
        new Recipe("CoreAlchemy", "COREALCHEMY", () -> Golemancy.ESSENTIA.get(), 2,
            aspectList(Aspect.MAGIC, 15, Aspect.WATER, 15, Aspect.MOTION, 15), () -> Golemancy.LIQUID.get(),
            java.util.List.of(() -> EssentiaDevices.JAR.get().asItem(), constant(Items.POTION), constant(Items.POTION), constant(Items.POTION))),
        new Recipe("TravelTrunk", "TRAVELTRUNK", () -> TravelingTrunk.ITEM.get(), 3,
            aspectList(Aspect.MOTION, 4, Aspect.SOUL, 4, Aspect.TRAVEL, 4, Aspect.VOID, 16),
            () -> HungryChest.BLOCK.get().asItem(), java.util.List.of(
                constant(Items.IRON_INGOT),
                () -> AlchemyContent.GREATWOOD_PLANKS.get().asItem(),
                () -> Golemancy.placer(GolemMaterial.WOOD).get(),
                () -> AlchemyContent.GREATWOOD_PLANKS.get().asItem())),
        new Recipe("SanityCheck", "SANITYCHECK", () -> SanityChecker.ITEM.get(), 4,
            aspectList(Aspect.MIND, 24, Aspect.SENSES, 24, Aspect.ELDRITCH, 8), () -> TC4Modern.THAUMOMETER.get(),
            java.util.List.of(() -> ArtificeDevices.MIRROR_GLASS.get(), () -> ZombieBrainContent.ITEM.get(), constant(Items.DIAMOND))),
        new Recipe("VoidRobeHelm", "ARMORVOIDFORTRESS", () -> VoidRobe.HELM.get(), 6,
            aspectList(Aspect.METAL, 16, Aspect.SENSES, 16, Aspect.ARMOR, 16, Aspect.CLOTH, 16, Aspect.MAGIC, 16,
                Aspect.ELDRITCH, 16, Aspect.VOID, 16),
            () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("void_helmet")), java.util.List.of(
                () -> TC4Modern.GOGGLES.get(), () -> TC4Modern.ENCHANTED_FABRIC.get(), () -> TC4Modern.ENCHANTED_FABRIC.get(),
                () -> InfusionContent.SALIS.get(), () -> TC4Modern.ENCHANTED_FABRIC.get(),
                () -> TC4Modern.ENCHANTED_FABRIC.get())),
        new Recipe("VoidRobeChest", "ARMORVOIDFORTRESS", () -> VoidRobe.CHEST.get(), 6, aspectList(Aspect.METAL, 24,
            Aspect.ARMOR, 24, Aspect.CLOTH, 24, Aspect.MAGIC, 16, Aspect.ELDRITCH, 16, Aspect.VOID, 24),
            () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("void_chestplate")), java.util.List.of(
                () -> TC4Modern.ROBE_CHEST.get(), () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("void_ingot")),
                () -> ThaumiumContent.ingot(), () -> InfusionContent.SALIS.get(),
                () -> TC4Modern.ENCHANTED_FABRIC.get(), constant(Items.LEATHER))),
        new Recipe("VoidRobeLegs", "ARMORVOIDFORTRESS", () -> VoidRobe.LEGS.get(), 6, aspectList(Aspect.METAL, 20,
            Aspect.ARMOR, 20, Aspect.CLOTH, 20, Aspect.MAGIC, 16, Aspect.ELDRITCH, 16, Aspect.VOID, 20),
            () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("void_leggings")), java.util.List.of(
                () -> TC4Modern.ROBE_LEGS.get(), () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("void_ingot")),
                () -> ThaumiumContent.ingot(), () -> InfusionContent.SALIS.get(),
                () -> TC4Modern.ENCHANTED_FABRIC.get(), constant(Items.LEATHER))),
        new Recipe("EldritchEye", "OCULUS", () -> WarpEntities.ELDRITCH_EYE.get(), 5,
            aspectList(Aspect.ELDRITCH, 64, Aspect.VOID, 16, Aspect.DARKNESS, 16,
                Aspect.TRAVEL, 16), () -> Items.ENDER_EYE, java.util.List.of(
                () -> PechTrades.mod("void_seed").getItem(), () -> Items.GOLD_INGOT)),
        new Recipe("PrimalCrusher", "PRIMALCRUSHER", () -> PrimalCrusher.ITEM.get(), 6,
            aspectList(Aspect.MINE, 24, Aspect.TOOL, 24, Aspect.ENTROPY, 16, Aspect.VOID, 16,
                Aspect.WEAPON, 16, Aspect.ELDRITCH, 16, Aspect.GREED, 16),
            () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("primordial_pearl")), java.util.List.of(
                () -> WandPedestal.PRIMAL_CHARM.get(), () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("void_pickaxe")),
                () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("void_shovel")), () -> WandPedestal.PRIMAL_CHARM.get(),
                () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("elemental_pickaxe")),
                () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("elemental_shovel")))),
        new Recipe("EssentiaReservoir", "ESSENTIARESERVOIR", () -> EssentiaReservoir.ITEM.get(), 6,
            aspectList(Aspect.WATER, 8, Aspect.VOID, 8, Aspect.MAGIC, 8, Aspect.EXCHANGE, 8),
            () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("essentia_buffer")), java.util.List.of(
                () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("void_ingot")), () -> EssentiaDevices.JAR.get().asItem(),
                () -> EssentiaDevices.JAR.get().asItem(), () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("void_ingot")),
                () -> EssentiaDevices.JAR.get().asItem(), () -> EssentiaDevices.JAR.get().asItem())),
        new Recipe("CoreSorting", "CORESORTING", () -> Golemancy.SORTING.get(), 3,
            aspectList(Aspect.VOID, 16, Aspect.EXCHANGE, 16, Aspect.HUNGER, 16, Aspect.GREED, 16),
            () -> ZombieBrainContent.ITEM.get(), java.util.List.of(
                () -> Golemancy.FILL.get(), constant(Items.COMPARATOR),
                () -> Golemancy.EMPTY.get(), constant(Items.PAPER))),
        new Recipe("CoreFishing", "COREFISHING", () -> Golemancy.FISHING.get(), 3,
            aspectList(Aspect.WATER, 16, Aspect.HARVEST, 16, Aspect.BEAST, 16),
            () -> Golemancy.HARVEST.get(), java.util.List.of(
                constant(Items.FISHING_ROD), constant(Items.COD), constant(Items.PUFFERFISH), constant(Items.SALMON))),
        new Recipe("CoreUse", "COREUSE", () -> Golemancy.USE.get(), 3,
            aspectList(Aspect.TOOL, 20, Aspect.MECHANISM, 20, Aspect.MAN, 20),
            () -> Golemancy.EMPTY.get(), java.util.List.of(
                constant(Items.COMPARATOR), constant(Items.FLINT_AND_STEEL), constant(Items.SHEARS), constant(Items.LEVER))),
        new Recipe("CoreLumber", "CORELUMBER", () -> Golemancy.LUMBER.get(), 2,
            aspectList(Aspect.TOOL, 16, Aspect.TREE, 16, Aspect.HARVEST, 16),
            () -> Golemancy.HARVEST.get(), java.util.List.of(
                () -> ElementalTools.item("axe"), constant(Items.IRON_AXE), constant(Items.IRON_AXE), constant(Items.IRON_AXE))),

        // === Thaumium Fortress armour ===
        new Recipe("ThaumiumFortressHelm", "ARMORFORTRESS", () -> FortressArmor.item("helmet"), 3,
            aspectList(Aspect.METAL, 24, Aspect.ARMOR, 16, Aspect.MAGIC, 16),
            () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("thaumium_helmet")),
            java.util.List.of(ThaumiumContent::ingot, ThaumiumContent::ingot, constant(Items.GOLD_INGOT), constant(Items.GOLD_INGOT), constant(Items.EMERALD))),
        new Recipe("ThaumiumFortressChest", "ARMORFORTRESS", () -> FortressArmor.item("chestplate"), 3,
            aspectList(Aspect.METAL, 24, Aspect.ARMOR, 24, Aspect.MAGIC, 16),
            () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("thaumium_chestplate")),
            java.util.List.of(ThaumiumContent::ingot, ThaumiumContent::ingot, ThaumiumContent::ingot, ThaumiumContent::ingot, constant(Items.GOLD_INGOT), constant(Items.LEATHER))),
        new Recipe("ThaumiumFortressLegs", "ARMORFORTRESS", () -> FortressArmor.item("leggings"), 3,
            aspectList(Aspect.METAL, 24, Aspect.ARMOR, 20, Aspect.MAGIC, 16),
            () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("thaumium_leggings")),
            java.util.List.of(ThaumiumContent::ingot, ThaumiumContent::ingot, ThaumiumContent::ingot, constant(Items.GOLD_INGOT), constant(Items.LEATHER))),

        // === Fortress helmet upgrades: goggles and warp masks, applied to the helmet itself ===
        new Recipe("HelmGoggles", "HELMGOGGLES", () -> FortressArmor.item("helmet"), 5,
            aspectList(Aspect.SENSES, 32, Aspect.AURA, 16, Aspect.ARMOR, 16),
            () -> FortressArmor.item("helmet"), java.util.List.of(
                constant(Items.SLIME_BALL), () -> TC4Modern.GOGGLES.get())),
        new Recipe("MaskGrinningDevil", "MASKGRINNINGDEVIL", () -> FortressArmor.item("helmet"), 8,
            aspectList(Aspect.MIND, 64, Aspect.HEAL, 64, Aspect.ARMOR, 16),
            () -> FortressArmor.item("helmet"), java.util.List.of(
                constant(Items.INK_SAC), constant(Items.IRON_INGOT), constant(Items.LEATHER),
                () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("shimmerleaf")),
                () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("zombie_brain")), constant(Items.IRON_INGOT))),
        new Recipe("MaskAngryGhost", "MASKANGRYGHOST", () -> FortressArmor.item("helmet"), 8,
            aspectList(Aspect.ENTROPY, 64, Aspect.DEATH, 64, Aspect.ARMOR, 16),
            () -> FortressArmor.item("helmet"), java.util.List.of(
                constant(Items.BONE_MEAL), constant(Items.IRON_INGOT), constant(Items.LEATHER), constant(Items.POISONOUS_POTATO),
                constant(Items.WITHER_SKELETON_SKULL), constant(Items.IRON_INGOT))),
        new Recipe("MaskSippingFiend", "MASKSIPPINGFIEND", () -> FortressArmor.item("helmet"), 8,
            aspectList(Aspect.UNDEAD, 64, Aspect.LIFE, 64, Aspect.ARMOR, 16),
            () -> FortressArmor.item("helmet"), java.util.List.of(
                constant(Items.RED_DYE), constant(Items.IRON_INGOT), constant(Items.LEATHER), constant(Items.GHAST_TEAR),
                constant(Items.MILK_BUCKET), constant(Items.IRON_INGOT))),

        new Recipe("ArcaneBore", "ARCANEBORE", () -> ArcaneBore.BORE.get().asItem(), 4,
            aspectList(Aspect.ENERGY, 16, Aspect.MINE, 32, Aspect.MECHANISM, 32, Aspect.VOID, 16, Aspect.MOTION, 16),
            constant(Items.PISTON), java.util.List.of(() -> AlchemyContent.GREATWOOD_PLANKS.get().asItem(),
                () -> AlchemyContent.GREATWOOD_PLANKS.get().asItem(), constant(Items.GOLD_INGOT),
                constant(Items.GOLD_INGOT), constant(Items.DIAMOND_PICKAXE), constant(Items.DIAMOND_SHOVEL),
                shard(0), shard(3))),
        new Recipe("ElementalShovel", "ELEMENTALSHOVEL", () -> ElementalTools.item("shovel"), 1,
            aspectList(Aspect.EARTH, 16, Aspect.CRAFT, 8), () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("thaumium_shovel")),
            java.util.List.of(shard(3), shard(3), constant(Items.DIAMOND), () -> TC4Modern.GREATWOOD_LOG_ITEM.get())),
        new Recipe("ElementalHoe", "ELEMENTALHOE", () -> ElementalTools.item("hoe"), 1,
            aspectList(Aspect.HARVEST, 8, Aspect.PLANT, 8, Aspect.EARTH, 8), () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("thaumium_hoe")),
            java.util.List.of(shard(4), shard(5), constant(Items.DIAMOND), () -> TC4Modern.GREATWOOD_LOG_ITEM.get())),
        new Recipe("ElementalSword", "ELEMENTALSWORD", () -> ElementalTools.item("sword"), 1,
            aspectList(Aspect.AIR, 8, Aspect.MOTION, 8, Aspect.ENERGY, 8), () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("thaumium_sword")),
            java.util.List.of(shard(0), shard(0), constant(Items.DIAMOND), () -> TC4Modern.GREATWOOD_LOG_ITEM.get())),
        new Recipe("ElementalAxe", "ELEMENTALAXE", () -> ElementalTools.item("axe"), 1,
            aspectList(Aspect.WATER, 16, Aspect.TREE, 8), () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("thaumium_axe")),
            java.util.List.of(shard(2), shard(2), constant(Items.DIAMOND), () -> TC4Modern.GREATWOOD_LOG_ITEM.get())),
        new Recipe("ElementalPick", "ELEMENTALPICK", () -> ElementalTools.item("pickaxe"), 1,
            aspectList(Aspect.FIRE, 8, Aspect.MINE, 8, Aspect.SENSES, 8), () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("thaumium_pickaxe")),
            java.util.List.of(shard(1), shard(1), constant(Items.DIAMOND), () -> TC4Modern.GREATWOOD_LOG_ITEM.get())),
        // Mirrors.
        new Recipe("Mirror", "MIRROR", () -> MagicMirrors.ITEM.get().asItem(), 1,
            aspectList(Aspect.TRAVEL, 8, Aspect.DARKNESS, 8, Aspect.EXCHANGE, 8),
            () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("mirror_glass")), java.util.List.of(constant(Items.GOLD_INGOT),
                constant(Items.GOLD_INGOT), constant(Items.GOLD_INGOT), constant(Items.ENDER_PEARL))),
        new Recipe("MirrorHand", "MIRRORHAND", HandMirror::item, 5, aspectList(Aspect.TOOL, 16, Aspect.TRAVEL, 16),
            () -> MagicMirrors.ITEM.get().asItem(), java.util.List.of(
                constant(Items.STICK), constant(Items.COMPASS), constant(Items.MAP))),
        new Recipe("MirrorEssentia", "MIRRORESSENTIA", () -> MagicMirrors.ESSENTIA.get().asItem(), 2,
            aspectList(Aspect.TRAVEL, 8, Aspect.WATER, 8, Aspect.EXCHANGE, 8),
            () -> BuiltInRegistries.ITEM.get(AlchemyContent.id("mirror_glass")), java.util.List.of(constant(Items.IRON_INGOT),
                constant(Items.IRON_INGOT), constant(Items.IRON_INGOT), constant(Items.ENDER_PEARL))),
        // Hover harness and girdle.
        new Recipe("HoverHarness", "HOVERHARNESS", HoverHarness::harness, 6,
            aspectList(Aspect.FLIGHT, 32, Aspect.ENERGY, 32, Aspect.MECHANISM, 32, Aspect.TRAVEL, 16),
            constant(Items.LEATHER_CHESTPLATE), java.util.List.of(shard(0), shard(0),
                () -> AlchemyContent.GREATWOOD_PLANKS.get().asItem(), () -> AlchemyContent.GREATWOOD_PLANKS.get().asItem(),
                constant(Items.COMPARATOR), constant(Items.GOLD_INGOT), constant(Items.GOLD_INGOT),
                constant(Items.IRON_INGOT), constant(Items.IRON_INGOT))),
        new Recipe("HoverGirdle", "HOVERGIRDLE", HoverHarness::girdle, 8,
            aspectList(Aspect.FLIGHT, 16, Aspect.ENERGY, 32, Aspect.AIR, 32, Aspect.TRAVEL, 16),
            () -> WandPedestal.MUNDANE_BELT.get(), java.util.List.of(shard(0), constant(Items.FEATHER),
                constant(Items.GOLD_INGOT), shard(3), constant(Items.FEATHER), constant(Items.GOLD_INGOT))),
        new Recipe("BootsTraveller", "BOOTSTRAVELLER", TravellerBoots::item, 1,
            aspectList(Aspect.FLIGHT, 25, Aspect.TRAVEL, 25),
            constant(Items.LEATHER_BOOTS), java.util.List.of(shard(0), shard(0),
                () -> TC4Modern.ENCHANTED_FABRIC.get(), () -> TC4Modern.ENCHANTED_FABRIC.get(),
                constant(Items.FEATHER), constant(Items.COD))),
        // Runic accessories. The base ones take the matching mundane accessory
        // plus a primal charm and the shared ingredients.
        new Recipe("RunicRing", "RUNICARMOR", RunicAccessories.Kind.RING::item, 3,
            aspectList(Aspect.ARMOR, 10, Aspect.MAGIC, 25, Aspect.ENERGY, 25),
            () -> WandPedestal.MUNDANE_RING.get(), java.util.List.of(() -> WandPedestal.PRIMAL_CHARM.get(),
                () -> AlchemyContent.AMBER.get(), () -> TC4Modern.ENCHANTED_FABRIC.get(),
                () -> TC4Modern.NITOR.get(), () -> TC4Modern.SCRIBING_TOOLS.get())),
        new Recipe("RunicAmulet", "RUNICARMOR", RunicAccessories.Kind.AMULET::item, 4,
            aspectList(Aspect.ARMOR, 20, Aspect.MAGIC, 35, Aspect.ENERGY, 35),
            () -> WandPedestal.MUNDANE_AMULET.get(), java.util.List.of(() -> WandPedestal.PRIMAL_CHARM.get(),
                () -> AlchemyContent.AMBER.get(), () -> TC4Modern.ENCHANTED_FABRIC.get(),
                () -> TC4Modern.NITOR.get(), () -> TC4Modern.NITOR.get(),
                () -> TC4Modern.SCRIBING_TOOLS.get())),
        new Recipe("RunicGirdle", "RUNICARMOR", RunicAccessories.Kind.GIRDLE::item, 4,
            aspectList(Aspect.ARMOR, 30, Aspect.MAGIC, 50, Aspect.ENERGY, 50),
            () -> WandPedestal.MUNDANE_BELT.get(), java.util.List.of(() -> WandPedestal.PRIMAL_CHARM.get(),
                () -> AlchemyContent.AMBER.get(), () -> TC4Modern.ENCHANTED_FABRIC.get(),
                () -> TC4Modern.NITOR.get(), () -> TC4Modern.NITOR.get(), () -> TC4Modern.NITOR.get(),
                () -> TC4Modern.SCRIBING_TOOLS.get())),
        new Recipe("RunicRingCharged", "RUNICCHARGED", RunicAccessories.Kind.CHARGED::item, 6,
            aspectList(Aspect.ARMOR, 16, Aspect.MAGIC, 16, Aspect.ENERGY, 64),
            RunicAccessories.Kind.RING::item, java.util.List.of(shard(6), shard(1), shard(1), constant(Items.POTION), shard(1), shard(1))),
        new Recipe("RunicRingHealing", "RUNICHEALING", RunicAccessories.Kind.HEALING::item, 6,
            aspectList(Aspect.ARMOR, 16, Aspect.MAGIC, 16, Aspect.WATER, 32, Aspect.HEAL, 32),
            RunicAccessories.Kind.RING::item, java.util.List.of(shard(6), shard(2), shard(2), constant(Items.POTION), shard(2), shard(2))),
        new Recipe("RunicAmuletEmergency", "RUNICEMERGENCY", RunicAccessories.Kind.EMERGENCY::item, 7,
            aspectList(Aspect.ARMOR, 20, Aspect.MAGIC, 35, Aspect.EARTH, 32, Aspect.VOID, 32),
            RunicAccessories.Kind.AMULET::item, java.util.List.of(shard(6), shard(3), shard(3), constant(Items.POTION), shard(3), shard(3))),
        new Recipe("RunicGirdleKinetic", "RUNICKINETIC", RunicAccessories.Kind.KINETIC::item, 7,
            aspectList(Aspect.ARMOR, 33, Aspect.MAGIC, 55, Aspect.AIR, 64),
            RunicAccessories.Kind.GIRDLE::item, java.util.List.of(shard(6), shard(0), shard(0), constant(Items.SPLASH_POTION), shard(0), shard(0))),
        // Arcane lamps.
        new Recipe("LampGrowth", "LAMPGROWTH", () -> ArcaneLamps.GROWTH.get().asItem(), 4,
            aspectList(Aspect.PLANT, 16, Aspect.LIGHT, 8, Aspect.LIFE, 16),
            () -> ArcaneLamps.LAMP.get().asItem(), java.util.List.of(
                constant(Items.GOLD_INGOT), constant(Items.BONE_MEAL), shard(3),
                constant(Items.GOLD_INGOT), constant(Items.BONE_MEAL), shard(3))),
        new Recipe("LampFertility", "LAMPFERTILITY", () -> ArcaneLamps.FERTILITY.get().asItem(), 4,
            aspectList(Aspect.BEAST, 16, Aspect.LIFE, 16, Aspect.LIGHT, 8),
            () -> ArcaneLamps.LAMP.get().asItem(), java.util.List.of(
                constant(Items.GOLD_INGOT), constant(Items.WHEAT), shard(1),
                constant(Items.GOLD_INGOT), constant(Items.CARROT), shard(1))),
        // The Sinister Stone.
        new Recipe("SinStone", "SINSTONE", () -> SinisterStone.ITEM.get(), 5,
            aspectList(Aspect.SENSES, 8, Aspect.DARKNESS, 8, Aspect.ELDRITCH, 8, Aspect.AURA, 8),
            constant(Items.FLINT), java.util.List.of(
                () -> TC4Modern.NITOR.get(), shard(4),
                () -> BasicsContent.KNOWLEDGE_FRAGMENT.get(), shard(5))),
        // Wand caps.
        new Recipe("WandCapVoid", "CAP_void", () -> WandParts.VOID_CAP.get(), 8, aspectList(Aspect.ENERGY, 18,
            Aspect.VOID, 18, Aspect.ELDRITCH, 18, Aspect.AURA, 18),
            () -> WandParts.VOID_CAP_INERT.get(), java.util.List.of(salis, salis, salis, salis))));
    // cap6 sets the thaumium cap aspects: ENERGY 6 × 2 = 12 and AURA 6.
    int cap6 = 6, rod6 = 6, blaze6 = 6, sw9 = 9;
    // Added separately from the big list, with three salis components against the void cap's four.
    recipes.add(new Recipe("WandCapThaumium", "CAP_thaumium", () -> WandParts.THAUMIUM_CAP.get(), 5,
        aspectList(Aspect.ENERGY, cap6 * 2, Aspect.AURA, cap6),
        () -> WandParts.THAUMIUM_CAP_INERT.get(), java.util.List.of(salis, salis, salis)));
    // Rod recipes come from rod() and need the matching rod material as the central item; the
    // silverwood rod needs the balanced shard plus all six primal shards, and the primal staff
    // needs the silverwood rod with two primal charms and the six earlier rods as components.
    recipes.addAll(java.util.List.of(
      rod("WandRodObsidian", "obsidian", Aspect.EARTH, Aspect.DARKNESS, constant(Items.OBSIDIAN), 3),
      rod("WandRodIce", "ice", Aspect.WATER, Aspect.COLD, constant(Items.ICE), 2),
      rod("WandRodQuartz", "quartz", Aspect.ORDER, Aspect.CRYSTAL, constant(Items.QUARTZ_BLOCK), 4),
      rod("WandRodReed", "reed", Aspect.AIR, Aspect.MOTION, constant(Items.SUGAR_CANE), 0),
      rod("WandRodBlaze", "blaze", Aspect.FIRE, Aspect.BEAST, constant(Items.BLAZE_ROD), 1),
      rod("WandRodBone", "bone", Aspect.ENTROPY, Aspect.UNDEAD, constant(Items.BONE), 5),
      new Recipe("WandRodSilverwood", "ROD_silverwood", () -> WandParts.RODS.get("silverwood").get(), 5,
        aspectList(Aspect.AIR, sw9, Aspect.FIRE, sw9, Aspect.WATER, sw9, Aspect.EARTH, sw9, Aspect.ORDER, sw9, Aspect.ENTROPY, sw9, Aspect.MAGIC, sw9),
        () -> SilverwoodContent.LOG.get().asItem(),
        java.util.List.of(shard(6), shard(0), shard(1), shard(2), shard(3), shard(4), shard(5))),
      // Advanced node stabilizer, infused from the basic one.
      new Recipe("NodeStabilizerAdv", "NODESTABILIZERADV", () -> TC4Modern.NODE_STABILIZER_ADV_ITEM.get(), 10,
        aspectList(Aspect.AURA, 32, Aspect.MAGIC, 16, Aspect.ORDER, 16, Aspect.ENERGY, 16),
        () -> TC4Modern.NODE_STABILIZER_ITEM.get(),
        java.util.List.of(() -> TC4Modern.NITOR.get(), constant(Items.REDSTONE_BLOCK), () -> TC4Modern.ALUMENTUM.get(), constant(Items.REDSTONE_BLOCK), () -> TC4Modern.NITOR.get(), constant(Items.REDSTONE_BLOCK), () -> TC4Modern.ALUMENTUM.get(), constant(Items.REDSTONE_BLOCK))),
      new Recipe("WandRodPrimalStaff", "ROD_primal_staff", () -> WandParts.RODS.get("primal_staff").get(), 8,
        aspectList(Aspect.AIR, 32, Aspect.FIRE, 32, Aspect.WATER, 32, Aspect.EARTH, 32, Aspect.ORDER, 32, Aspect.ENTROPY, 32, Aspect.MAGIC, 64),
        () -> WandParts.RODS.get("silverwood").get(),
        java.util.List.of(() -> WandPedestal.PRIMAL_CHARM.get(), () -> WandParts.RODS.get("obsidian").get(), () -> WandParts.RODS.get("ice").get(), () -> WandParts.RODS.get("quartz").get(), () -> WandPedestal.PRIMAL_CHARM.get(), () -> WandParts.RODS.get("reed").get(), () -> WandParts.RODS.get("blaze").get(), () -> WandParts.RODS.get("bone").get()))));
    // Foci, the wand pedestals and the vis amulet come after the rods, which matters only for
    // match() order when two recipes fit the same inputs.
    recipes.addAll(java.util.List.of(
      new Recipe("FocusPortableHole", "FOCUSPORTABLEHOLE", () -> FociWorld.PORTABLE_HOLE.get(), 3,
        aspectList(Aspect.TRAVEL, 25, Aspect.ELDRITCH, 10, Aspect.EXCHANGE, 10, Aspect.ENTROPY, 25),
        constant(Items.ENDER_PEARL),
        java.util.List.of(constant(Items.QUARTZ), shard(3), constant(Items.QUARTZ), shard(0), constant(Items.QUARTZ), shard(5))),
      new Recipe("FocusWarding", "FOCUSWARDING", () -> Warding.FOCUS.get(), 4,
        aspectList(Aspect.EARTH, 25, Aspect.ARMOR, 25, Aspect.ORDER, 25, Aspect.MIND, 10),
        constant(Items.NETHER_STAR),
        java.util.List.of(() -> AlchemyContent.QUICKSILVER.get(), shard(3), constant(Items.QUARTZ), shard(4), () -> AlchemyContent.QUICKSILVER.get(), shard(3), constant(Items.QUARTZ), shard(4))),
      new Recipe("FocusHellbat", "FOCUSHELLBAT", () -> Hellbat.FOCUS.get(), 3,
        aspectList(Aspect.FIRE, 25, Aspect.AIR, 15, Aspect.BEAST, 15, Aspect.ENTROPY, 25),
        constant(Items.MAGMA_CREAM),
        java.util.List.of(constant(Items.QUARTZ), shard(1), constant(Items.QUARTZ), shard(0), constant(Items.QUARTZ), shard(5))),
      // Wand pedestal, infused from an infusion pedestal.
      new Recipe("WandPed", "WANDPED", () -> WandPedestal.PEDESTAL.get().asItem(), 3,
        aspectList(Aspect.AURA, 10, Aspect.MAGIC, 15, Aspect.EXCHANGE, 15),
        () -> InfusionContent.PEDESTAL.get().asItem(),
        java.util.List.of(constant(Items.GOLD_INGOT), constant(Items.DIAMOND), () -> WandPedestal.PRIMAL_CHARM.get(), constant(Items.DIAMOND))),
      new Recipe("WandPedFocus", "WANDPEDFOC", () -> WandPedestal.FOCUS.get().asItem(), 4,
        aspectList(Aspect.ORDER, 10, Aspect.MAGIC, 15, Aspect.EXCHANGE, 10),
        constant(Items.COMPARATOR),
        java.util.List.of(shard(3), filter(), shard(3), filter(), shard(3), filter(), shard(3), filter())),
      new Recipe("VisAmulet", "VISAMULET", () -> WandPedestal.VIS_AMULET.get(), 6,
        aspectList(Aspect.AURA, 24, Aspect.ENERGY, 64, Aspect.MAGIC, 64, Aspect.VOID, 24),
        () -> WandPedestal.MUNDANE_AMULET.get(),
        java.util.List.of(() -> WandPedestal.PRIMAL_CHARM.get(), mixed(), mixed(), () -> WandPedestal.PRIMAL_CHARM.get(), mixed(), mixed()))));
    // Advanced golems: the golem placer is both central and output.
    for (GolemMaterial m : GolemMaterial.values()) {
      // Adds one AdvancedGolem recipe per golem material, each capturing its own material m, so
      // all share one key and research and are told apart only by the central placer. Being an
      // upgrade, the output is a copy of that placer with its "advanced" flag set.
      recipes.add(new Recipe("AdvancedGolem", "ADVANCEDGOLEM", () -> Golemancy.placer(m).get(), 3,
          aspectList(Aspect.MIND, 8, Aspect.SENSES, 8, Aspect.LIFE, 8),
          () -> Golemancy.placer(m).get(),
          java.util.List.of(constant(Items.REDSTONE), constant(Items.GLOWSTONE_DUST), constant(Items.GUNPOWDER),
              () -> EssentiaDevices.JAR.get().asItem(), () -> ZombieBrainContent.ITEM.get())));
    }
    // Mirror recipes are dropped when mirrors are disabled.
    if (!WarpConfig.allowMirrors())
      recipes.removeIf(r -> r.research().startsWith("MIRROR"));
    // The list returned here is also the one cached in recipes.
    return recipes;
  }

  /**
   * Builds a rod recipe: research "ROD_" + wood, instability 3, components of a balanced shard
   * plus shard alt. Example: rod("WandRodIce", "ice", WATER, COLD, ice, 2) needs WATER 12, MAGIC 6
   * and COLD 6, and yields the "ice" rod from WandParts.RODS.
   */
  private static Recipe rod(String k, String wood, Aspect a1, Aspect a2, Supplier<Item> center, int alt) {
    // The primary aspect gets rod6 × 2 = 12, MAGIC and the secondary aspect get 6 each.
    int rod6 = 6;
    // The rod item is looked up by wood name each time the output supplier is called.
    return new Recipe(k, "ROD_" + wood, () -> WandParts.RODS.get(wood).get(), 3,
        aspectList(a1, rod6 * 2, Aspect.MAGIC, rod6, a2, 6), center, java.util.List.of(shard(6), shard(alt)));
  }

  /**
   * Match centre + collected components to a recipe, or null. Every component
   * must be used exactly once.
   */
  public static Recipe match(List<ItemStack> components, ItemStack center, Set<String> researched) {
    // Recipes are tried in all() order and the first full match wins, so several recipes may share
    // a central item and be told apart only by their components.
    for (Recipe r : all()) {
      // An empty research key means the recipe is always available; otherwise the player's
      // researched set must contain that key.
      if (!r.research().isEmpty() && !researched.contains(r.research()))
        continue;
      // The central supplier is resolved here on every check, and only the item type is compared.
      if (!center.is(r.central().get()))
        continue;
      // Thaumium fortress pieces accept only an undamaged thaumium armour piece as the centre; a
      // piece with damage value 1 or more skips these recipes.
      if (r.key().startsWith("ThaumiumFortress") && center.getDamageValue() != 0)
        continue;
      // Works on a copy so the caller's component list is never changed and each recipe starts
      // from the full collection.
      java.util.List<ItemStack> need = new java.util.ArrayList<>(components);
      boolean ok = true;
      // Each required stack removes the first collected stack that sameIngredient accepts.
      // Example: ElementalShovel needs shard 3, shard 3, diamond and greatwood log; collected
      // [log, shard 3, diamond, shard 3] is consumed one per requirement and ends empty.
      for (ItemStack c : r.componentStacks()) {
        int idx = -1;
        for (int i = 0; i < need.size(); i++)
          if (InfusionMatrixLogic.sameIngredient(need.get(i), c)) {
            // Only the first fitting stack is used, so duplicates in the collection are consumed
            // one per required stack.
            idx = i;
            break;
          }
        // A required stack with no remaining fit rules this recipe out, and the loop moves on to
        // the next recipe.
        if (idx < 0) {
          ok = false;
          break;
        }
        // Removing by index takes away exactly one stack even when several equal stacks were
        // collected.
        need.remove(idx);
      }
      // Leftover stacks mean extra items were collected, so that recipe fails: the example above
      // plus one extra feather would not match ElementalShovel.
      if (ok && need.isEmpty())
        return r;
    }
    // Also returned when the recipe list is empty or every recipe is skipped by research, centre,
    // damage or components.
    return null;
  }
}

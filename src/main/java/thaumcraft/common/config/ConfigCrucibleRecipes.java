/*
 * Builds the fixed table of crucible recipes, each pairing a gating key (the first constructor
 * argument), an output stack, a catalyst ingredient and an aspect cost, keyed by a string id.
 * create() fills a LinkedHashMap, so iteration follows the order of the put calls, and returns it
 * read-only. oreOrRaw builds the two-tag catalyst for the ore purification entries. Items are
 * resolved through holder get() calls and registry lookups while create runs, so it depends on
 * those items being registered by then.
 */
package thaumcraft.common.config;

import dev.dalmetec.tc4modern.BottleTaint;
import dev.dalmetec.tc4modern.EssentiaItems;
import dev.dalmetec.tc4modern.EtherealBloom;
import dev.dalmetec.tc4modern.GolemMaterial;
import dev.dalmetec.tc4modern.Golemancy;
import dev.dalmetec.tc4modern.Hygiene;
import dev.dalmetec.tc4modern.InfusionContent;
import dev.dalmetec.tc4modern.LiquidDeath;
import dev.dalmetec.tc4modern.SilverwoodContent;
import dev.dalmetec.tc4modern.TC4Modern;
import dev.dalmetec.tc4modern.WandParts;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.crafting.DataComponentIngredient;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.crafting.CrucibleRecipe;

/**
 * Holds only static members, so it is used without an instance and cannot be subclassed.
 */
public final class ConfigCrucibleRecipes {
	/**
	 * Each call builds a new map from scratch, so callers that call it twice get two separate but
	 * equal tables; a repeated key in the puts below would replace the earlier recipe while
	 * keeping its first position.
	 */
	public static Map<String, CrucibleRecipe> create() {
		Map<String, CrucibleRecipe> recipes = new LinkedHashMap<>();

		// Per-shard Balanced Shard recipes. Each primal shard becomes a Balanced
		// Shard for two of every primal aspect *except* its own.
		final Aspect[] primals = new Aspect[] {
				Aspect.AIR, Aspect.FIRE, Aspect.WATER,
				Aspect.EARTH, Aspect.ORDER, Aspect.ENTROPY
		};
		// The index i picks both the input shard from TC4Modern.SHARDS and the aspect left out of
		// the cost, so SHARDS needs at least six entries. For example, i = 0 leaves out AIR and
		// costs 2 each of FIRE, WATER, EARTH, ORDER and ENTROPY, ten in total across five aspects.
		for (int i = 0; i < 6; i++) {
			AspectList aspects = new AspectList();
			for (int j = 0; j < 6; j++) {
				if (i != j) {
					aspects.add(primals[j], 2);
				}
			}
			// Keys come out as BalancedShard_0 through BalancedShard_5. All six share the CRUCIBLE
			// gate and the same single Balanced Shard output, and differ only in catalyst and
			// cost.
			recipes.put("BalancedShard_" + i, new CrucibleRecipe("CRUCIBLE",
					new ItemStack(TC4Modern.BALANCED_SHARD.get()),
					Ingredient.of(TC4Modern.SHARDS.get(i).get()),
					aspects));
		}
		// Passing two items to Ingredient.of lets either coal or charcoal serve as the catalyst.
		recipes.put("Alumentum", new CrucibleRecipe("ALUMENTUM", new ItemStack(TC4Modern.ALUMENTUM.get()), Ingredient.of(Items.COAL, Items.CHARCOAL), new AspectList().merge(Aspect.ENERGY, 3).merge(Aspect.FIRE, 3).merge(Aspect.ENTROPY, 3)));
		recipes.put("Nitor", new CrucibleRecipe("NITOR", new ItemStack(TC4Modern.NITOR.get()), Ingredient.of(Items.GLOWSTONE_DUST), new AspectList().merge(Aspect.ENERGY, 3).merge(Aspect.FIRE, 3).merge(Aspect.LIGHT, 3)));
		recipes.put("Thaumium", new CrucibleRecipe("THAUMIUM", new ItemStack(TC4Modern.THAUMIUM.get()), Ingredient.of(Items.IRON_INGOT), new AspectList().merge(Aspect.MAGIC, 4)));
		recipes.put("Tallow", new CrucibleRecipe("TALLOW", new ItemStack(TC4Modern.TALLOW.get()), Ingredient.of(Items.ROTTEN_FLESH), new AspectList().merge(Aspect.MAGIC, 2)));
		// Duplication entries return two of the catalyst item, so each craft nets one extra item
		// for the aspect cost.
		recipes.put("AltGunpowder", new CrucibleRecipe("ALCHEMICALDUPLICATION", new ItemStack(Items.GUNPOWDER, 2), Ingredient.of(Items.GUNPOWDER), new AspectList().merge(Aspect.FIRE, 4).merge(Aspect.ENTROPY, 4)));
		recipes.put("AltSlime", new CrucibleRecipe("ALCHEMICALDUPLICATION", new ItemStack(Items.SLIME_BALL, 2), Ingredient.of(Items.SLIME_BALL), new AspectList().merge(Aspect.WATER, 2).merge(Aspect.LIFE, 2)));
		recipes.put("AltClay", new CrucibleRecipe("ALCHEMICALDUPLICATION", new ItemStack(Items.CLAY_BALL, 2), Ingredient.of(Items.CLAY_BALL), new AspectList().merge(Aspect.WATER, 1).merge(Aspect.EARTH, 2)));
		recipes.put("AltGlowstone", new CrucibleRecipe("ALCHEMICALDUPLICATION", new ItemStack(Items.GLOWSTONE_DUST, 2), Ingredient.of(Items.GLOWSTONE_DUST), new AspectList().merge(Aspect.LIGHT, 3).merge(Aspect.SENSES, 1)));
		recipes.put("AltInk", new CrucibleRecipe("ALCHEMICALDUPLICATION", new ItemStack(Items.INK_SAC, 2), Ingredient.of(Items.INK_SAC), new AspectList().merge(Aspect.WATER, 2).merge(Aspect.SENSES, 2)));
		// Manufacture entries turn one item into a different one at a one-to-one count.
		recipes.put("AltWeb", new CrucibleRecipe("ALCHEMICALMANUFACTURE", new ItemStack(Items.COBWEB, 1), Ingredient.of(Items.STRING), new AspectList().merge(Aspect.TRAP, 2).merge(Aspect.CLOTH, 2)));
		recipes.put("AltMossyCobble", new CrucibleRecipe("ALCHEMICALMANUFACTURE", new ItemStack(Items.MOSSY_COBBLESTONE, 1), Ingredient.of(Items.COBBLESTONE), new AspectList().merge(Aspect.PLANT, 2).merge(Aspect.MAGIC, 1)));
		recipes.put("AltIce", new CrucibleRecipe("ALCHEMICALMANUFACTURE", new ItemStack(Items.ICE, 1), Ingredient.of(Items.SNOW_BLOCK), new AspectList().merge(Aspect.ORDER, 1).merge(Aspect.COLD, 1)));
		recipes.put("AltCrackedBrick", new CrucibleRecipe("ENTROPICPROCESSING", new ItemStack(Items.CRACKED_STONE_BRICKS, 1), Ingredient.of(Items.STONE_BRICKS), new AspectList().merge(Aspect.ENTROPY, 2)));
		// One bone yields four bone meal for a single point of ENTROPY.
		recipes.put("AltBonemeal", new CrucibleRecipe("ENTROPICPROCESSING", new ItemStack(Items.BONE_MEAL, 4), Ingredient.of(Items.BONE), new AspectList().merge(Aspect.ENTROPY, 1)));
		// The cluster is looked up by id in the item registry. The default item registry hands
		// back air for an unknown id, which would make the output stack empty. The catalyst
		// accepts anything in either the iron ore tag or the raw iron tag.
		recipes.put("PureIron", new CrucibleRecipe("PUREIRON", new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("tc4modern", "iron_cluster"))), oreOrRaw(Tags.Items.ORES_IRON, Tags.Items.RAW_MATERIALS_IRON), new AspectList().merge(Aspect.METAL, 1).merge(Aspect.ORDER, 1)));
		// One nugget in, three out, for a net gain of two nuggets per craft.
		recipes.put("TransIron", new CrucibleRecipe("TRANSIRON", new ItemStack(Items.IRON_NUGGET, 3), Ingredient.of(Items.IRON_NUGGET), new AspectList().merge(Aspect.METAL, 2)));
		recipes.put("PureGold", new CrucibleRecipe("PUREGOLD", new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("tc4modern", "gold_cluster"))), oreOrRaw(Tags.Items.ORES_GOLD, Tags.Items.RAW_MATERIALS_GOLD), new AspectList().merge(Aspect.METAL, 1).merge(Aspect.ORDER, 1)));
		recipes.put("TransGold", new CrucibleRecipe("TRANSGOLD", new ItemStack(Items.GOLD_NUGGET, 3), Ingredient.of(Items.GOLD_NUGGET), new AspectList().merge(Aspect.METAL, 2).merge(Aspect.GREED, 1)));
		recipes.put("PureCopper", new CrucibleRecipe("PURECOPPER", new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("tc4modern", "copper_cluster"))), oreOrRaw(Tags.Items.ORES_COPPER, Tags.Items.RAW_MATERIALS_COPPER), new AspectList().merge(Aspect.METAL, 1).merge(Aspect.ORDER, 1)));
		// The nugget item comes from WandParts because vanilla has no copper nugget. The same item
		// is both catalyst and output.
		recipes.put("TransCopper", new CrucibleRecipe("TRANSCOPPER", new ItemStack(WandParts.COPPER_NUGGET.get(), 3), Ingredient.of(WandParts.COPPER_NUGGET.get()), new AspectList().merge(Aspect.METAL, 2).merge(Aspect.EXCHANGE, 1)));
		// The cost totals 96 across three aspects, and the catalyst is a plain empty bucket that
		// is turned into the filled bucket.
		recipes.put("LiquidDeath", new CrucibleRecipe("LIQUIDDEATH", new ItemStack(LiquidDeath.BUCKET.get()), Ingredient.of(Items.BUCKET), new AspectList().add(Aspect.DEATH, 32).add(Aspect.POISON, 32).add(Aspect.ENTROPY, 32)));
		// Bottled Taint: 8 Taint, 8 Magic with a Phial of Taint (8) input.
		// Gated by BOTTLETAINT.
		recipes.put("BottleTaint", new CrucibleRecipe("BOTTLETAINT",
				new ItemStack(BottleTaint.ITEM.get()),
				DataComponentIngredient.of(true, EssentiaItems.phialOf(Aspect.TAINT, 8)),
				new AspectList().add(Aspect.TAINT, 8).add(Aspect.MAGIC, 8)));
		// Ethereal Bloom — 16 Magic + 16 Plant + 16 Heal + 8 Taint, from
		// Shimmerleaf.
		recipes.put("EtherealBloom", new CrucibleRecipe("ETHEREALBLOOM",
				new ItemStack(EtherealBloom.ITEM.get()),
				Ingredient.of(SilverwoodContent.SHIMMERLEAF.get()),
				new AspectList().add(Aspect.MAGIC, 16).add(Aspect.PLANT, 16)
						.add(Aspect.HEAL, 16).add(Aspect.TAINT, 8)));
		// Bath Salts — Mind/Aura/Order/Heal, from Salis Mundus.
		recipes.put("BathSalts", new CrucibleRecipe("BATHSALTS",
				new ItemStack(Hygiene.SALTS.get()),
				Ingredient.of(InfusionContent.SALIS.get()),
				new AspectList().add(Aspect.MIND, 6).add(Aspect.AURA, 6)
						.add(Aspect.ORDER, 6).add(Aspect.HEAL, 6)));
		// Sane Soap — Mind/Eldritch/Order/Heal, from tallow.
		recipes.put("SaneSoap", new CrucibleRecipe("SANESOAP",
				new ItemStack(Hygiene.SOAP.get()),
				Ingredient.of(Hygiene.TALLOW.get()),
				new AspectList().add(Aspect.MIND, 16).add(Aspect.ELDRITCH, 16)
						.add(Aspect.ORDER, 16).add(Aspect.HEAL, 16)));
		// Golem placers — MAN+MOTION+SOUL; the input block sets the golem
		// material. Tallow, flesh and thaumium cost double.
		recipes.put("GolemWood", new CrucibleRecipe("GOLEMWOOD",
				new ItemStack(Golemancy.placer(GolemMaterial.WOOD).get()),
				Ingredient.of(BuiltInRegistries.ITEM.get(ResourceLocation.parse("tc4modern:greatwood_log"))),
				new AspectList().add(Aspect.MAN, 4).add(Aspect.MOTION, 4)
						.add(Aspect.SOUL, 4)));
		// The block input is resolved by id as with the other placers. The cost of 8 per aspect
		// makes 24 in total, against 12 for wood.
		recipes.put("GolemTallow", new CrucibleRecipe("GOLEMTALLOW",
				new ItemStack(Golemancy.placer(GolemMaterial.TALLOW).get()),
				Ingredient.of(BuiltInRegistries.ITEM.get(ResourceLocation.parse("tc4modern:tallow_block"))),
				new AspectList().add(Aspect.MAN, 8).add(Aspect.MOTION, 8)
						.add(Aspect.SOUL, 8)));
		// minecraft:clay is the clay block, not the clay ball used by the AltClay entry above.
		recipes.put("GolemClay", new CrucibleRecipe("GOLEMCLAY",
				new ItemStack(Golemancy.placer(GolemMaterial.CLAY).get()),
				Ingredient.of(BuiltInRegistries.ITEM.get(ResourceLocation.parse("minecraft:clay"))),
				new AspectList().add(Aspect.MAN, 4).add(Aspect.MOTION, 4)
						.add(Aspect.SOUL, 4)));
		// Flesh uses the doubled cost, 24 in total, with a flesh block resolved by id.
		recipes.put("GolemFlesh", new CrucibleRecipe("GOLEMFLESH",
				new ItemStack(Golemancy.placer(GolemMaterial.FLESH).get()),
				Ingredient.of(BuiltInRegistries.ITEM.get(ResourceLocation.parse("tc4modern:flesh_block"))),
				new AspectList().add(Aspect.MAN, 8).add(Aspect.MOTION, 8)
						.add(Aspect.SOUL, 8)));
		// Stone bricks here are the same item that AltCrackedBrick consumes.
		recipes.put("GolemStone", new CrucibleRecipe("GOLEMSTONE",
				new ItemStack(Golemancy.placer(GolemMaterial.STONE).get()),
				Ingredient.of(BuiltInRegistries.ITEM.get(ResourceLocation.parse("minecraft:stone_bricks"))),
				new AspectList().add(Aspect.MAN, 4).add(Aspect.MOTION, 4)
						.add(Aspect.SOUL, 4)));
		// The iron block keeps the base cost of 4 per aspect, 12 in total.
		recipes.put("GolemIron", new CrucibleRecipe("GOLEMIRON",
				new ItemStack(Golemancy.placer(GolemMaterial.IRON).get()),
				Ingredient.of(BuiltInRegistries.ITEM.get(ResourceLocation.parse("minecraft:iron_block"))),
				new AspectList().add(Aspect.MAN, 4).add(Aspect.MOTION, 4)
						.add(Aspect.SOUL, 4)));
		// Thaumium uses the doubled cost, 24 in total, with a thaumium block resolved by id.
		recipes.put("GolemThaumium", new CrucibleRecipe("GOLEMTHAUMIUM",
				new ItemStack(Golemancy.placer(GolemMaterial.THAUMIUM).get()),
				Ingredient.of(BuiltInRegistries.ITEM.get(ResourceLocation.parse("tc4modern:thaumium_block"))),
				new AspectList().add(Aspect.MAN, 8).add(Aspect.MOTION, 8)
						.add(Aspect.SOUL, 8)));
		// Golem task cores, each made from a blank core (butcher from a guard
		// core).
		recipes.put("CoreFill", new CrucibleRecipe("COREFILL",
				new ItemStack(Golemancy.FILL.get()),
				Ingredient.of(Golemancy.BLANK.get()),
				new AspectList().add(Aspect.HUNGER, 5).add(Aspect.VOID, 5)));
		// Shares VOID with the fill core but swaps HUNGER for GREED. The blank core is consumed,
		// just as in the fill recipe.
		recipes.put("CoreEmpty", new CrucibleRecipe("COREEMPTY",
				new ItemStack(Golemancy.EMPTY.get()),
				Ingredient.of(Golemancy.BLANK.get()),
				new AspectList().add(Aspect.GREED, 5).add(Aspect.VOID, 5)));
		// Unlike the cores around it, this entry uses a hay block as catalyst and the golem placer
		// cost of 4 MAN, 4 MOTION and 4 SOUL, rather than a blank core.
		recipes.put("GolemStraw", new CrucibleRecipe("GOLEMSTRAW",
				new ItemStack(Golemancy.STRAW.get()),
				Ingredient.of(Items.HAY_BLOCK),
				new AspectList().add(Aspect.MAN, 4).add(Aspect.MOTION, 4)
						.add(Aspect.SOUL, 4)));
		// The liquid core costs WATER and VOID, 10 in total, from a blank core.
		recipes.put("CoreLiquid", new CrucibleRecipe("CORELIQUID",
				new ItemStack(Golemancy.LIQUID.get()),
				Ingredient.of(Golemancy.BLANK.get()),
				new AspectList().add(Aspect.WATER, 5).add(Aspect.VOID, 5)));
		// The guard core is also the input for the butcher core below, so it has to be made before
		// a butcher core can be.
		recipes.put("CoreGuard", new CrucibleRecipe("COREGUARD",
				new ItemStack(Golemancy.GUARD.get()),
				Ingredient.of(Golemancy.BLANK.get()),
				new AspectList().add(Aspect.WEAPON, 5).add(Aspect.TRAP, 5)));
		// The catalyst is a guard core, not a blank one. Reaching a butcher core from a blank
		// therefore costs 10 for the guard step plus 10 here, 20 in total.
		recipes.put("CoreButcher", new CrucibleRecipe("COREBUTCHER",
				new ItemStack(Golemancy.BUTCHER.get()),
				Ingredient.of(Golemancy.GUARD.get()),
				new AspectList().add(Aspect.FLESH, 5).add(Aspect.BEAST, 5)));
		// The harvest core pairs HARVEST with CROP, 10 in total, from a blank core.
		recipes.put("CoreHarvest", new CrucibleRecipe("COREHARVEST",
				new ItemStack(Golemancy.HARVEST.get()),
				Ingredient.of(Golemancy.BLANK.get()),
				new AspectList().add(Aspect.HARVEST, 5).add(Aspect.CROP, 5)));
		// The gather core uses GREED like the empty core, but pairs it with EARTH instead of VOID.
		recipes.put("CoreGather", new CrucibleRecipe("COREGATHER",
				new ItemStack(Golemancy.GATHER.get()),
				Ingredient.of(Golemancy.BLANK.get()),
				new AspectList().add(Aspect.GREED, 5).add(Aspect.EARTH, 5)));
		// This entry shares the VOIDMETAL gate with the ingot recipe below, so both unlock
		// together. It costs 18 in total and turns wheat seeds into a void seed.
		recipes.put("VoidSeed", new CrucibleRecipe("VOIDMETAL",
				new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("tc4modern:void_seed"))),
				Ingredient.of(Items.WHEAT_SEEDS),
				new AspectList().add(Aspect.DARKNESS, 8).add(Aspect.VOID, 8).add(Aspect.ELDRITCH, 2)));
		// The catalyst is the void seed produced by the entry above. Going from wheat seeds to a
		// void ingot costs 18 plus 8, 26 in total.
		recipes.put("VoidMetal", new CrucibleRecipe("VOIDMETAL",
				new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("tc4modern:void_ingot"))),
				Ingredient.of(BuiltInRegistries.ITEM.get(ResourceLocation.parse("tc4modern:void_seed"))),
				new AspectList().add(Aspect.METAL, 8)));
		// Only the read-only view leaves this method, and no other reference to the map is kept,
		// so the table cannot change after it is returned. A put on the result throws
		// UnsupportedOperationException.
		return Collections.unmodifiableMap(recipes);
	}

	/**
	 * Package-private helper. It combines two tag values into one ingredient that matches an item
	 * found in either tag, so an iron ore block or a piece of raw iron can each serve as the
	 * catalyst for PureIron.
	 */
	static Ingredient oreOrRaw(TagKey<Item> ore, TagKey<Item> raw) {
		return Ingredient.fromValues(Stream.of(new Ingredient.TagValue(ore), new Ingredient.TagValue(raw)));
	}
}

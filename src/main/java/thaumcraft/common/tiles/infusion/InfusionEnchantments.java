/*
 * Holds the infusion recipes that add enchantments to an item, and the arithmetic that prices each
 * infusion and decides whether it may happen. Each Recipe pairs an enchantment key with a base
 * instability, an aspect cost and component item suppliers. Its methods take the central item and
 * a resolved enchantment Holder and work out the XP cost, the instability, an essentia multiplier
 * and whether the item may take the enchantment. all() builds the recipe list once and caches it
 * in a static field. holder() turns a recipe's key into the Holder those methods need, so callers
 * resolve the key before using them.
 */
package thaumcraft.common.tiles.infusion;

import dev.dalmetec.tc4modern.BasicsEnchantments;
import dev.dalmetec.tc4modern.TC4Modern;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

public final class InfusionEnchantments {

	/**
	 * The components are suppliers, so registry-backed items are only looked up when get() is
	 * called, not when the recipe is built; instability is the fixed part that calcInstability
	 * adds to the item's own enchantment load.
	 */
	public record Recipe(
		String key,
		ResourceKey<Enchantment> enchantment,
		int instability,
		AspectList aspects,
		List<Supplier<Item>> components
	) {

		public int baseXP(Holder<Enchantment> holder) {
			// Uses a third of the enchantment's level-1 minimum cost, floored to at least 1; a
			// minimum cost of 10 gives 3, while a cost of 2 gives 0 and is raised to 1.
			return Math.max(1, holder.value().getMinCost(1) / 3);
		}

		public int calcInstability(ItemStack input) {
			// Sums the levels of every enchantment on the input, including the one being added, so
			// a more heavily enchanted item is less stable.
			int i = 0;
			for (Object2IntMap.Entry<Holder<Enchantment>> entry : EnchantmentHelper.getEnchantmentsForCrafting(input).entrySet()) {
				i += entry.getIntValue();
			}
			// Integer halving drops odd remainders: Sharpness III plus Unbreaking II sum to 5,
			// which halves to 2, and adding a base of 2 gives 4; an unenchanted item yields just
			// the base.
			return i / 2 + this.instability;
		}

		public int calcXP(ItemStack input, Holder<Enchantment> holder) {
			// The cost scales with the level the item will reach: with no existing level the
			// multiplier is 1, so a base of 3 on an item already at level 2 costs 3 * 3 = 9.
			return baseXP(holder) * (1 + EnchantmentHelper.getItemEnchantmentLevel(holder, input));
		}

		public float getEssentiaMod(ItemStack input, Holder<Enchantment> holder) {
			// Starts from the item's current level of the target enchantment, which is 0 when
			// absent.
			float mod = EnchantmentHelper.getItemEnchantmentLevel(holder, input);
			for (Object2IntMap.Entry<Holder<Enchantment>> entry : EnchantmentHelper.getEnchantmentsForCrafting(input).entrySet()) {
				if (entry.getKey().equals(holder)) {
					continue;
				}
				// Every other enchantment adds a tenth of its level; target Sharpness II alongside
				// Unbreaking III gives 2 + 0.3 = 2.3.
				mod += entry.getIntValue() * 0.1f;
			}
			return mod;
		}

		public boolean acceptsCentral(ItemStack central, Holder<Enchantment> holder) {
			// An item that is already enchanted passes even if isEnchantable() is false, so
			// existing enchantments can still be upgraded.
			if (!holder.value().canEnchant(central) || (!central.isEnchantable() && !central.isEnchanted())) {
				return false;
			}
			for (Object2IntMap.Entry<Holder<Enchantment>> testEntry : EnchantmentHelper.getEnchantmentsForCrafting(central).entrySet()) {
				Holder<Enchantment> test = testEntry.getKey();
				// The same enchantment is refused only once it has reached its maximum level, so
				// lower levels can be raised one step at a time.
				if (test.equals(holder) && testEntry.getIntValue() >= test.value().getMaxLevel()) {
					return false;
				}
				// Any other present enchantment that conflicts with the new one blocks the
				// infusion; an item with no enchantments skips the loop and is accepted.
				if (!test.equals(holder) && !Enchantment.areCompatible(holder, test)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Stays null until the first all() call, then holds the immutable list returned on every later
	 * call.
	 */
	private static List<Recipe> recipes;

	private InfusionEnchantments() { }

	// Arguments alternate between an aspect and its amount.
	private static AspectList aspectList(Object... keyValues) {
		AspectList list = new AspectList();
		// An odd-length argument list throws ArrayIndexOutOfBoundsException on the last key, and a
		// non-Aspect key or non-Integer amount throws ClassCastException.
		for (int i = 0; i < keyValues.length; i += 2) {
			list.add((Aspect) keyValues[i], (Integer) keyValues[i + 1]);
		}
		return list;
	}

	@SafeVarargs
	private static List<Supplier<Item>> componentList(Supplier<Item>... items) {
		// List.of gives an unmodifiable list and throws NullPointerException if any supplier is
		// null.
		return List.of(items);
	}

	private static Supplier<Item> itemSupplier(Item item) {
		// Wraps an item that is already resolved, so fixed vanilla items and lazily looked-up mod
		// items share the Supplier type.
		return () -> item;
	}

	public static List<Recipe> all(Supplier<Item> salisMundus) {
		// Once cached, the argument is ignored, so the salis supplier from the first call stays in
		// every recipe.
		if (recipes != null) {
			return recipes;
		}
		final Supplier<Item> salis = salisMundus;
		// NITOR and amber are wrapped in lambdas, so those registry reads happen only when a
		// component supplier is called.
		recipes = List.of(
			new Recipe("InfEnchRepair", BasicsEnchantments.REPAIR, 4, aspectList(Aspect.MAGIC, 8, Aspect.CRAFT, 10, Aspect.ORDER, 10), componentList(itemSupplier(Items.ANVIL), salis)),
			new Recipe("InfEnchHaste", BasicsEnchantments.HASTE, 3, aspectList(Aspect.MAGIC, 4, Aspect.TRAVEL, 8, Aspect.FLIGHT, 8), componentList(() -> TC4Modern.NITOR.get(), salis)),
			new Recipe("InfEnch0", Enchantments.PROTECTION, 1, aspectList(Aspect.MAGIC, 4, Aspect.ARMOR, 8), componentList(itemSupplier(Items.IRON_INGOT), salis)),
			new Recipe("InfEnch1", Enchantments.FIRE_PROTECTION, 1, aspectList(Aspect.MAGIC, 4, Aspect.ARMOR, 4, Aspect.FIRE, 4), componentList(itemSupplier(Items.IRON_INGOT), itemSupplier(Items.MAGMA_CREAM), salis)),
			new Recipe("InfEnch2", Enchantments.BLAST_PROTECTION, 1, aspectList(Aspect.MAGIC, 4, Aspect.ARMOR, 4, Aspect.ENTROPY, 4), componentList(itemSupplier(Items.IRON_INGOT), itemSupplier(Items.GUNPOWDER), salis)),
			new Recipe("InfEnch3", Enchantments.PROJECTILE_PROTECTION, 1, aspectList(Aspect.MAGIC, 4, Aspect.ARMOR, 4, Aspect.FLIGHT, 4), componentList(itemSupplier(Items.IRON_INGOT), itemSupplier(Items.ARROW), salis)),
			new Recipe("InfEnch4", Enchantments.FEATHER_FALLING, 1, aspectList(Aspect.MAGIC, 4, Aspect.AIR, 4, Aspect.FLIGHT, 4), componentList(itemSupplier(Items.FEATHER), salis)),
			new Recipe("InfEnch5", Enchantments.RESPIRATION, 2, aspectList(Aspect.MAGIC, 4, Aspect.AIR, 8, Aspect.WATER, 8), componentList(itemSupplier(Items.SUGAR_CANE), salis)),
			new Recipe("InfEnch6", Enchantments.AQUA_AFFINITY, 2, aspectList(Aspect.MAGIC, 4, Aspect.MOTION, 8, Aspect.WATER, 8), componentList(itemSupplier(Items.SUGAR_CANE), itemSupplier(Items.SLIME_BALL), salis)),
			new Recipe("InfEnch7", Enchantments.THORNS, 2, aspectList(Aspect.MAGIC, 4, Aspect.WEAPON, 8, Aspect.PLANT, 8), componentList(itemSupplier(Items.DEAD_BUSH), itemSupplier(Items.QUARTZ), salis)),
			new Recipe("InfEnch8", Enchantments.SHARPNESS, 2, aspectList(Aspect.MAGIC, 4, Aspect.WEAPON, 8), componentList(itemSupplier(Items.IRON_SWORD), salis)),
			new Recipe("InfEnch9", Enchantments.SMITE, 2, aspectList(Aspect.MAGIC, 4, Aspect.WEAPON, 4, Aspect.UNDEAD, 4), componentList(itemSupplier(Items.IRON_SWORD), itemSupplier(Items.GLOWSTONE_DUST), salis)),
			new Recipe("InfEnch10", Enchantments.BANE_OF_ARTHROPODS, 2, aspectList(Aspect.MAGIC, 4, Aspect.WEAPON, 4, Aspect.BEAST, 4),
				componentList(itemSupplier(Items.IRON_SWORD), () -> BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("tc4modern", "amber")), salis)),
			new Recipe("InfEnch11", Enchantments.KNOCKBACK, 1, aspectList(Aspect.MAGIC, 4, Aspect.WEAPON, 3, Aspect.MOTION, 3), componentList(itemSupplier(Items.PISTON), salis)),
			new Recipe("InfEnch12", Enchantments.FIRE_ASPECT, 3, aspectList(Aspect.MAGIC, 4, Aspect.WEAPON, 4, Aspect.FIRE, 8), componentList(itemSupplier(Items.IRON_SWORD), itemSupplier(Items.BLAZE_POWDER), salis)),
			new Recipe("InfEnch13", Enchantments.LOOTING, 3, aspectList(Aspect.MAGIC, 4, Aspect.WEAPON, 4, Aspect.GREED, 8), componentList(itemSupplier(Items.IRON_SWORD), itemSupplier(Items.DIAMOND), salis)),
			new Recipe("InfEnch14", Enchantments.EFFICIENCY, 2, aspectList(Aspect.MAGIC, 4, Aspect.TOOL, 4, Aspect.ORDER, 4), componentList(itemSupplier(Items.IRON_PICKAXE), salis)),
			new Recipe("InfEnch15", Enchantments.SILK_TOUCH, 5, aspectList(Aspect.MAGIC, 16, Aspect.TOOL, 16, Aspect.ORDER, 16, Aspect.HARVEST, 16, Aspect.MINE, 16), componentList(itemSupplier(Items.IRON_PICKAXE), itemSupplier(Items.COBWEB), salis)),
			new Recipe("InfEnch16", Enchantments.UNBREAKING, 2, aspectList(Aspect.MAGIC, 4, Aspect.TOOL, 4, Aspect.ORDER, 8), componentList(itemSupplier(Items.IRON_PICKAXE), itemSupplier(Items.OBSIDIAN), salis)),
			new Recipe("InfEnch17", Enchantments.FORTUNE, 3, aspectList(Aspect.MAGIC, 4, Aspect.TOOL, 4, Aspect.GREED, 8), componentList(itemSupplier(Items.IRON_PICKAXE), itemSupplier(Items.DIAMOND), salis)),
			new Recipe("InfEnch18", Enchantments.POWER, 2, aspectList(Aspect.MAGIC, 4, Aspect.WEAPON, 8), componentList(itemSupplier(Items.BOW), salis)),
			new Recipe("InfEnch19", Enchantments.PUNCH, 2, aspectList(Aspect.MAGIC, 4, Aspect.WEAPON, 3, Aspect.MOTION, 3), componentList(itemSupplier(Items.PISTON), salis)),
			new Recipe("InfEnch20", Enchantments.FLAME, 3, aspectList(Aspect.MAGIC, 4, Aspect.WEAPON, 4, Aspect.FIRE, 8), componentList(itemSupplier(Items.BOW), itemSupplier(Items.BLAZE_POWDER), salis)),
			new Recipe("InfEnch21", Enchantments.INFINITY, 5, aspectList(Aspect.MAGIC, 8, Aspect.WEAPON, 16, Aspect.VOID, 16, Aspect.EXCHANGE, 16), componentList(itemSupplier(Items.BOW), itemSupplier(Items.ARROW), salis))
		);
		return recipes;
	}

	public static Holder<Enchantment> holder(HolderLookup.Provider registries, ResourceKey<Enchantment> key) {
		// Throws rather than returning empty if the enchantment registry or the key is absent from
		// the given lookup.
		return registries.lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key);
	}
}

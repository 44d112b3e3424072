/*
 * Scripted server-side check that one researched player can craft and run a gathering straw golem
 * through real game mechanics. begin() runs once, after ProgressionInfusionAudit has its level,
 * player and wand and ProgressionAudit holds an earned nitor. It crafts the blank core and bell,
 * builds a floored arena with a heated, water-filled crucible, and sets phase 1. tick() is then
 * polled as a state machine over the shared static fields. It brews in the crucible, places the
 * golem, installs its core, and returns true once four cobblestones reach the chest and the bell
 * retrieves the golem. A phase that stalls beyond 1500 ticks throws.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.crafting.CrucibleRecipe;

final class ProgressionGolemAudit {
	/**
	 * POT sits 8 blocks east of HOME, just outside the cleared x range of -5 to 7, so the arena
	 * reset in begin() does not touch the crucible column.
	 */
	static final BlockPos POT = ProgressionAudit.BASE.offset(0, 0, 10), HOME = ProgressionAudit.BASE.offset(-8, 0, 10);
	static ServerLevel level;
	static ServerPlayer player;
	/**
	 * phase is the current state-machine step. since holds the tick of the last step change or
	 * feed. maxCarried is the largest stack the golem held during phase 6.
	 */
	static int phase, since, maxCarried;
	static ItemStack blank, placer, core, bell;
	static StrawGolem golem;

	static void check(boolean ok, String message) { ProgressionAudit.check(ok, message); }

	/**
	 * Drops the stack with no velocity just above the crucible's centre and records the player as
	 * its thrower.
	 */
	static void toss(ItemStack stack) {
		ItemEntity item = new ItemEntity(level, POT.getX() + .5, POT.getY() + .6, POT.getZ() + .5, stack);
		item.setDeltaMovement(Vec3.ZERO);
		item.setThrower(player);
		level.addFreshEntity(item);
	}

	static void begin() {
		level = ProgressionInfusionAudit.level;
		player = ProgressionInfusionAudit.player;
		ProgressionInfusionAudit.research("GOLEMSTRAW");
		check(ResearchProgress.completed(player.getPersistentData()).containsAll(Set.of("GOLEMSTRAW", "COREGATHER", "GOLEMBELL")),
				"learning straw golems legitimately unlocks gather core and bell siblings");
		// Each ingredient slot becomes its first listed item at count 1, or empty. The nitor slot
		// is swapped for the earned stack itself, so the following check can see the craft consume
		// it.
		var blankRecipe = ArcaneRecipes.entries().stream().filter(entry -> entry.key().equals("CoreBlank")).findFirst().orElseThrow();
		ArrayList<ItemStack> recipeInputs = new ArrayList<>();
		for (Ingredient ingredient : blankRecipe.ingredients()) {
			ItemStack input = ingredient.isEmpty() ? ItemStack.EMPTY : ingredient.getItems()[0].copyWithCount(1);
			if (input.is(TC4Modern.NITOR.get())) input = ProgressionAudit.earnedNitor;
			recipeInputs.add(input);
		}
		check(ProgressionAudit.earnedNitor.getCount() == 1, "the first crucible-made nitor is available for the blank core");
		blank = ProgressionInfusionAudit.arcane(blankRecipe, recipeInputs);
		check(ProgressionAudit.earnedNitor.isEmpty(), "blank core consumes that actual first nitor");
		bell = ProgressionInfusionAudit.arcane("GolemBell");
		// Clears a 13 by 11 area around HOME, with a stone floor at y -1 and air from y 0 to 3.
		for (int x = -5; x <= 7; x++) for (int z = -5; z <= 5; z++) for (int y = -1; y <= 3; y++)
			level.setBlock(HOME.offset(x, y, z), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), Block.UPDATE_ALL);
		// Removes stray item entities so later outputs and the gathered cobblestone come only from
		// this run.
		level.getEntitiesOfClass(ItemEntity.class, new AABB(HOME).inflate(12)).forEach(Entity::discard);
		level.setBlock(POT, Blocks.CAULDRON.defaultBlockState(), Block.UPDATE_ALL);
		// The wand turns the cauldron into a crucible. Lava below and a poured water bucket
		// follow, and phase 1 then waits for crucible.boiling().
		ProgressionAudit.use(player, ProgressionInfusionAudit.wand, POT);
		check(level.getBlockEntity(POT) instanceof CrucibleEntity, "same novice wand creates the golem crucible");
		level.setBlock(POT.below(), Blocks.LAVA.defaultBlockState(), Block.UPDATE_ALL);
		ItemStack water = new ItemStack(Items.WATER_BUCKET);
		player.setItemInHand(InteractionHand.MAIN_HAND, water);
		level.getBlockState(POT).useItemOn(water, level, player, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(POT), Direction.UP, POT, false));
		phase = 1;
		since = ProgressionAudit.ticks;
	}

	/**
	 * Works out how much of each required aspect the crucible still lacks, clamped at zero, and
	 * plans a set of ordinary items to cover it. It then tosses the items in as grouped stacks and
	 * resets since, so later steps wait from this moment.
	 */
	static void feed(String key) {
		CrucibleRecipe recipe = CrucibleRecipes.byKey().get(key);
		CrucibleEntity tile = (CrucibleEntity) level.getBlockEntity(POT);
		HashMap<Aspect, Integer> missing = new HashMap<>();
		for (Aspect aspect : recipe.aspects.getAspects()) missing.put(aspect, Math.max(0, recipe.aspects.getAmount(aspect) - tile.crucible.aspects.getAmount(aspect)));
		var vanillaInputs = List.of(Items.ROTTEN_FLESH, Items.SOUL_SAND, Items.FEATHER, Items.PISTON, Items.OAK_TRAPDOOR,
				Items.ENDER_PEARL, Items.SUGAR, Items.REDSTONE, Items.GOLD_INGOT, Items.DIAMOND, Items.EMERALD, Items.DIRT, Items.LEATHER, Items.WHEAT);
		LinkedHashMap<Item, Integer> inputs = new LinkedHashMap<>();
		// Greedily pick the ingredient whose aspects best cover what is still missing, bounded to 64 picks.
		for (int attempted = 0; missing.values().stream().anyMatch(count -> count > 0) && attempted < 64; attempted++) {
			Item best = null;
			double bestScore = 0;
			Map<String, Integer> bestAspects = null;
			for (Item candidate : vanillaInputs) {
				Map<String, Integer> aspects = RecipeAspects.get(new ItemStack(candidate), level);
				int covered = 0, total = aspects.values().stream().mapToInt(Integer::intValue).sum();
				for (Aspect aspect : missing.keySet()) covered += Math.min(missing.get(aspect), aspects.getOrDefault(aspect.getTag(), 0));
				// Score is the share of a candidate's aspect points that fill a current gap. For
				// example, with 3 of one aspect missing, an item giving 2 of it and 2 of another
				// scores 2/4 = 0.5, while one giving just 1 of it scores 1.0 and wins. Only a
				// strictly higher score replaces the pick, so ties keep the earlier item in list
				// order and items with zero coverage are never picked.
				double score = (double) covered / Math.max(1, total);
				if (score > bestScore) {
					best = candidate;
					bestAspects = aspects;
					bestScore = score;
				}
			}
			check(best != null, "ordinary ingredients cover " + key + " requirements " + missing);
			inputs.merge(best, 1, Integer::sum);
			// The pick's full contribution is subtracted, so any overshoot clamps at zero and the
			// pick's other aspects are ignored.
			for (Aspect aspect : missing.keySet()) missing.put(aspect, Math.max(0, missing.get(aspect) - bestAspects.getOrDefault(aspect.getTag(), 0)));
		}
		check(missing.values().stream().allMatch(count -> count == 0), "bounded ingredient plan covers " + key);
		inputs.forEach((item, count) -> toss(new ItemStack(item, count)));
		System.out.println("TC4_PROGRESSION GOLEM melted inputs " + key + " " + inputs);
		since = ProgressionAudit.ticks;
	}

	/**
	 * True once the crucible holds at least every amount the recipe requires.
	 */
	static boolean ready(String key) {
		AspectList have = ((CrucibleEntity) level.getBlockEntity(POT)).crucible.aspects;
		CrucibleRecipe recipe = CrucibleRecipes.byKey().get(key);
		return Arrays.stream(recipe.aspects.getAspects()).allMatch(aspect -> have.getAmount(aspect) >= recipe.aspects.getAmount(aspect));
	}

	/**
	 * Takes the first matching item entity within 3 blocks of the crucible and removes it from the
	 * world, or returns EMPTY if none matches.
	 */
	static ItemStack output(Item item) {
		for (ItemEntity entity : level.getEntitiesOfClass(ItemEntity.class, new AABB(POT).inflate(3.0))) if (entity.getItem().is(item)) {
			ItemStack stack = entity.getItem().copy();
			entity.discard();
			return stack;
		}
		return ItemStack.EMPTY;
	}

	static boolean tick() {
		int ticks = ProgressionAudit.ticks;
		CrucibleEntity tile = (CrucibleEntity) level.getBlockEntity(POT);
		if (phase == 1 && tile.crucible.boiling()) {
			feed("GolemStraw");
			phase = 2;
		} else if (phase == 2 && ticks - since >= 40 && ready("GolemStraw")) {
			// Hay goes in only after ready() confirms the straw aspects, and phase 3 collects the
			// result 40 ticks later.
			toss(new ItemStack(Items.HAY_BLOCK));
			phase = 3;
			since = ticks;
		} else if (phase == 3 && ticks - since >= 40) {
			placer = output(Golemancy.STRAW.get());
			check(placer.getCount() == 1, "researcher-thrown hay becomes one straw golem in the crucible");
			feed("CoreGather");
			phase = 4;
		} else if (phase == 4 && ticks - since >= 40 && ready("CoreGather")) {
			check(blank.is(Golemancy.BLANK.get()), "gather recipe uses the previously crafted blank core");
			toss(blank.copyWithCount(1));
			// A single-item copy is thrown, and the crafted blank is then emptied to match.
			blank.shrink(1);
			phase = 5;
			since = ticks;
		} else if (phase == 5 && ticks - since >= 40) {
			core = output(Golemancy.GATHER.get());
			check(core.getCount() == 1, "actual crucible transforms the crafted blank into a gather core");
			// A chest is placed at HOME, and the golem is placed against its east face.
			ProgressionInfusionAudit.place(HOME, ProgressionInfusionAudit.vanilla(Items.CHEST));
			player.moveTo(HOME.getX() + 3, HOME.getY(), HOME.getZ() + 2);
			player.setItemInHand(InteractionHand.MAIN_HAND, placer);
			UseOnContext placement = new UseOnContext(player, InteractionHand.MAIN_HAND,
					new BlockHitResult(Vec3.atCenterOf(HOME), Direction.EAST, HOME, false));
			// Placement counts as successful only if the action was consumed and the placer stack
			// is now empty.
			check(placer.getItem().onItemUseFirst(placer, placement).consumesAction() && placer.isEmpty(), "crafted golem places on chest and consumes its item");
			// The golem is found by matching the player's UUID against its owner.
			golem = level.getEntitiesOfClass(StrawGolem.class, new AABB(HOME).inflate(3.0)).stream()
					.filter(candidate -> player.getUUID().equals(candidate.owner)).findFirst().orElseThrow();
			player.setItemInHand(InteractionHand.MAIN_HAND, core);
			// The installed core must read 2. The retrieval check later expects the same value in
			// the dropped item's tag.
			check(golem.mobInteract(player, InteractionHand.MAIN_HAND).consumesAction() && core.isEmpty() && golem.core() == 2,
					"crafted gather core installs in the crafted straw golem");
			// Four cobblestones with no pickup delay, 4.5 blocks east of HOME, are the gathering
			// target.
			ItemEntity cobble = new ItemEntity(level, HOME.getX() + 4.5, HOME.getY(), HOME.getZ() + .5, new ItemStack(Items.COBBLESTONE, 4));
			cobble.setNoPickUpDelay();
			level.addFreshEntity(cobble);
			player.moveTo(HOME.getX() - 3, HOME.getY(), HOME.getZ() - 3);
			phase = 6;
			since = ticks;
		} else if (phase == 6) {
			// Records the peak carried count across ticks, so a final value of 1 shows the golem
			// never held more than one.
			maxCarried = Math.max(maxCarried, golem.carried().getCount());
			ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(HOME);
			int cobble = 0;
			// Sums cobblestone across all chest slots; the phase ends only when exactly 4 are
			// inside.
			for (int i = 0; i < chest.getContainerSize(); i++) if (chest.getItem(i).is(Items.COBBLESTONE)) cobble += chest.getItem(i).getCount();
			if (cobble == 4) {
				check(maxCarried == 1 && golem.carried().isEmpty(), "natural golem AI gathers four supplied cobblestone into chest one at a time");
				player.setItemInHand(InteractionHand.MAIN_HAND, bell);
				// The bell must report the click as handled and the golem must no longer be alive.
				check(((Golemancy.Bell) bell.getItem()).onLeftClickEntity(bell, player, golem) && !golem.isAlive(),
						"previously crafted bell retrieves the working golem");
				// Drops are searched within 2 blocks of where the golem last stood.
				var drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(golem.blockPosition()).inflate(2.0));
				check(drops.stream().anyMatch(drop -> drop.getItem().is(Golemancy.STRAW.get())
						&& NoteData.tag(drop.getItem()).getByte("core") == 2), "retrieved golem item preserves its crafted gather core");
				System.out.println("TC4_PROGRESSION GOLEM ALL PASS same novice researches, crafts, creates and operates a gather golem; supplied gathering inputs");
				return true;
			}
		}
		// since is not reset during phase 6, so gathering must finish within 1500 ticks of the
		// golem being set up.
		if (ticks - since > 1500) throw new IllegalStateException("TC4_PROGRESSION FAIL golem progression timeout phase " + phase);
		return false;
	}
}

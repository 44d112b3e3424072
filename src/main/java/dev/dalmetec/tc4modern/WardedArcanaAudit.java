/*
 * Runs a client-gated end-to-end check of the warded door, keys, pressure plate and glass by
 * driving real item use, block interaction, explosions and an arcane workbench on the integrated
 * server, then screenshots the world and the research pages. The client tick handler schedules
 * prepare on the server thread, and prepare calls check after each step, so the first failing step
 * throws and stops everything after it. prepare publishes success through the prepared flag, which
 * the client tick later reads together with the renderer counter from WardedArcanaClient.
 */
package dev.dalmetec.tc4modern;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;

/** Audit through actual block placement, interaction and research-gated shaped craftables. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class WardedArcanaAudit {
	/**
	 * The test area is fixed relative to the infusion audit's position; the door's lower half sits
	 * one block above POS because the door is placed by targeting POS's top face.
	 */
	static final BlockPos POS = InfusionAudit.POS.offset(-10, -2, 12);
	static final BlockPos DOOR = POS.above();
	static final BlockPos PLATE = DOOR.north();
	static int ticks;
	/**
	 * Written on the server thread at the very end of prepare and read on the client thread, so it
	 * only becomes true if no check inside prepare threw.
	 */
	static volatile boolean prepared;
	/**
	 * Bound keys are copied out of the owner's inventory so that the guest can use them later.
	 */
	static net.minecraft.world.item.ItemStack boundIron;
	static net.minecraft.world.item.ItemStack boundGold;

	/**
	 * A failed check throws instead of logging, which aborts the caller; passing checks print a
	 * line so that a run can be confirmed step by step.
	 */
	static void check(boolean condition, String label) {
		if (!condition)
			throw new IllegalStateException("TC4_ARCANA FAIL " + label);
		System.out.println("TC4_ARCANA PASS " + label);
	}

	/**
	 * Builds a main-hand click on the block's centre, hitting its top face.
	 */
	static UseOnContext context(Player player, BlockPos pos) {
		return new UseOnContext(player, InteractionHand.MAIN_HAND,
				new BlockHitResult(pos.getCenter(), Direction.UP, pos, false));
	}

	static void prepare(ServerPlayer player) {
		player.getInventory().selected = 0;
		// The infusion setup runs first; the crafting flag is cleared afterwards, and the runic
		// state is cleared after that.
		InfusionAudit.prepare(player);
		InfusionAudit.matrix.logic.crafting = false;
		RunicAudit.clear(player);
		ServerLevel level = player.serverLevel();
		level.setDayTime(6000);
		level.setWeatherParameters(10_000, 0, false, false);
		// Clears a 13 by 10 by 6 box with a stone floor at y 0; flag 2 updates clients without
		// neighbour updates, so no redstone or physics fires while clearing.
		for (int x = -4; x <= 8; x++)
			for (int z = -4; z <= 5; z++)
				for (int y = -1; y <= 4; y++)
					level.setBlock(POS.offset(x, y, z), y == 0 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
		// Moves the owner out of the plate's footprint so that later plate evaluations only see
		// whoever is teleported onto it.
		player.connection.teleport(POS.getX() + 7, POS.getY() + 2, POS.getZ() + 3, 0, 0);

		player.setItemInHand(InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(WardedArcana.DOOR.get()));
		InteractionResult result = player.getMainHandItem().getItem().useOn(context(player, POS));
		check(result.consumesAction()
				&& level.getBlockState(DOOR).is(WardedArcana.DOOR.get())
				&& level.getBlockState(DOOR.above()).is(WardedArcana.DOOR.get()), "actual door placement creates twohalves");
		WardedArcana.Owned owned = WardedArcana.owned(level, DOOR);
		check(owned.owner.equals(player.getGameProfile().getName())
				&& WardedArcana.owned(level, DOOR.above()).owner.equals(owned.owner), "both halves ownedbyplacer");

		// A name-derived UUID gives the guest the same identity on every run, so the access
		// entries checked below are always the name prefixed with 0 or 1.
		FakePlayer fake = FakePlayerFactory.get(level, new GameProfile(java.util.UUID.nameUUIDFromBytes("TC4ArcanaGuest".getBytes(StandardCharsets.UTF_8)), "ArcanaGuest"));
		fake.setPos(player.position());
		BlockHitResult hit = new BlockHitResult(DOOR.getCenter(), Direction.NORTH, DOOR, false);
		// The guest is tried before the owner, so a denial cannot be the result of an already open
		// door.
		WardedArcana.DOOR.get().useWithoutItem(level.getBlockState(DOOR), level, DOOR, fake, hit);
		check(!level.getBlockState(DOOR).getValue(DoorBlock.OPEN), "stranger dooraccess denied");
		WardedArcana.DOOR.get().useWithoutItem(level.getBlockState(DOOR), level, DOOR, player, hit);
		check(level.getBlockState(DOOR).getValue(DoorBlock.OPEN)
				&& level.getBlockState(DOOR.above()).getValue(DoorBlock.OPEN), "owner opens both halves");
		WardedArcana.ArcaneDoor.toggle(level, DOOR, false);
		// A redstone block beside the lower half must leave the closed door shut; it is removed
		// straight away so that it cannot affect the plate tests.
		level.setBlock(DOOR.east(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
		check(!level.getBlockState(DOOR).getValue(DoorBlock.OPEN), "ordinary redstone cannot opendoor");
		level.removeBlock(DOOR.east(), false);

		for (boolean gold : new boolean[] { false, true }) {
			// The stack holds two blanks, so binding must split off exactly one and leave a count
			// of 1; the key is used on the upper half but must record the lower half's
			// coordinates.
			net.minecraft.world.item.ItemStack blank = new net.minecraft.world.item.ItemStack(WardedArcana.key(gold), 2);
			player.setItemInHand(InteractionHand.MAIN_HAND, blank);
			blank.getItem().onItemUseFirst(blank, context(player, DOOR.above()));
			net.minecraft.world.item.ItemStack bound = player.getInventory().items.stream()
					.filter(stack -> stack.is(WardedArcana.key(gold)) && NoteData.tag(stack).contains("location"))
					.findFirst().orElseThrow();
			check(blank.getCount() == 1
					&& NoteData.tag(bound).getString("location").equals(DOOR.getX() + "," + DOOR.getY() + "," + DOOR.getZ())
					&& bound.hasFoil(), "actual boundkeylowerhalf location/glint/consume " + gold);
			if (gold) boundGold = bound.copy();
			else boundIron = bound.copy();
		}
		// The guest spends the iron key and is then expected to hold an entry prefixed with 0 on
		// both halves.
		fake.setItemInHand(InteractionHand.MAIN_HAND, boundIron.copy());
		fake.getMainHandItem().getItem().onItemUseFirst(fake.getMainHandItem(), context(fake, DOOR));
		check(owned.access.contains("0ArcanaGuest")
				&& WardedArcana.owned(level, DOOR.above()).access.contains("0ArcanaGuest")
				&& fake.getMainHandItem().isEmpty(), "iron keygrants permanent namedaccess bothhalves thenconsumed");
		WardedArcana.DOOR.get().useWithoutItem(level.getBlockState(DOOR), level, DOOR, fake, hit);
		check(level.getBlockState(DOOR).getValue(DoorBlock.OPEN), "guest opensdoor without carryingkey");
		WardedArcana.ArcaneDoor.toggle(level, DOOR, false);

		// The gold key turns the guest's entry into one prefixed with 1, which should then let the
		// guest bind iron blanks but not gold ones.
		fake.setItemInHand(InteractionHand.MAIN_HAND, boundGold.copy());
		fake.getMainHandItem().getItem().onItemUseFirst(fake.getMainHandItem(), context(fake, DOOR));
		check(owned.access.contains("1ArcanaGuest") && fake.getMainHandItem().isEmpty(), "gold keyupgradesguest todelegation");
		// The guest's inventory is emptied so that any key with a location found afterwards can
		// only be the one just minted.
		fake.getInventory().clearContent();
		net.minecraft.world.item.ItemStack blank = new net.minecraft.world.item.ItemStack(WardedArcana.key(false), 2);
		fake.setItemInHand(InteractionHand.MAIN_HAND, blank);
		blank.getItem().onItemUseFirst(blank, context(fake, DOOR));
		check(blank.getCount() == 1 && fake.getInventory().items.stream().anyMatch(stack -> NoteData.tag(stack).contains("location")),
				"gold guest canmintiron accesskeys");
		blank = new net.minecraft.world.item.ItemStack(WardedArcana.key(true), 2);
		fake.setItemInHand(InteractionHand.MAIN_HAND, blank);
		blank.getItem().onItemUseFirst(blank, context(fake, DOOR));
		// A refused gold bind must leave both blanks, so the count stays at 2.
		check(blank.getCount() == 2, "gold guest cannot mintgold masterkeys");

		level.setBlock(PLATE, WardedArcana.PLATE.get().defaultBlockState(), 3);
		WardedArcana.assign(level, PLATE, player);
		WardedArcana.Owned plate = WardedArcana.owned(level, PLATE);
		// Stands the owner on the plate; the evaluations below rely on entities actually being
		// inside the plate's bounds.
		player.connection.teleport(PLATE.getX() + 0.5, PLATE.getY() + 0.05, PLATE.getZ() + 0.5, 0, 0);
		plate.setting = 0;
		WardedArcana.ArcanePlate.evaluate(level, PLATE);
		check(level.getBlockState(PLATE).getValue(WardedArcana.ArcanePlate.POWERED)
				&& level.getBlockState(DOOR).getValue(DoorBlock.OPEN), "actual ownersteps compatibleplate opensdoor");
		// When powered, the plate gives a weak signal of 15 on every side but a strong signal only
		// upward.
		for (Direction direction : Direction.values()) {
			check(level.getBlockState(PLATE).getSignal(level, PLATE, direction) == 15
					&& level.getBlockState(PLATE).getDirectSignal(level, PLATE, direction) == (direction == Direction.UP ? 15 : 0),
					"plate weak15 strongUPonly " + direction);
		}
		plate.setting = 1;
		WardedArcana.ArcanePlate.evaluate(level, PLATE);
		check(!level.getBlockState(PLATE).getValue(WardedArcana.ArcanePlate.POWERED)
				&& !level.getBlockState(DOOR).getValue(DoorBlock.OPEN), "mode1 excludes owner closesdoor");
		plate.setting = 2;
		WardedArcana.ArcanePlate.evaluate(level, PLATE);
		check(level.getBlockState(PLATE).getValue(WardedArcana.ArcanePlate.POWERED), "mode2 includes authorizedowner");
		// The owner leaves and a dropped dirt item takes the owner's place, separating setting 2,
		// which ignores items, from setting 1, which still powers for them.
		player.connection.teleport(POS.getX() + 7, POS.getY() + 2, POS.getZ() + 3, 0, 0);
		ItemEntity item = new ItemEntity(level, PLATE.getX() + 0.5, PLATE.getY() + 0.05, PLATE.getZ() + 0.5,
				new net.minecraft.world.item.ItemStack(Items.DIRT));
		level.addFreshEntity(item);
		plate.setting = 2;
		WardedArcana.ArcanePlate.evaluate(level, PLATE);
		check(!level.getBlockState(PLATE).getValue(WardedArcana.ArcanePlate.POWERED), "mode2 excludes droppeditems");
		plate.setting = 1;
		WardedArcana.ArcanePlate.evaluate(level, PLATE);
		check(level.getBlockState(PLATE).getValue(WardedArcana.ArcanePlate.POWERED), "mode1 stillincludes droppeditems originalquirk");
		item.discard();
		plate.setting = 0;
		WardedArcana.ArcanePlate.evaluate(level, PLATE);
		check(!level.getBlockState(PLATE).getValue(WardedArcana.ArcanePlate.POWERED), "releasedplate clears power");

		// Copies the first wand found in the owner's inventory; the guest gets a second copy so
		// both try to remove blocks with the same wand.
		net.minecraft.world.item.ItemStack wand = player.getInventory().items.stream()
				.filter(WandData::isWand).findFirst().orElseThrow().copy();
		player.setItemInHand(InteractionHand.MAIN_HAND, wand);
		fake.setItemInHand(InteractionHand.MAIN_HAND, wand.copy());
		check(!WardedArcana.removeWithWand(fake.getMainHandItem(), context(fake, DOOR)),
				"even golddelegate cannot dismantle owneddoor");
		BlockPos glass = DOOR.east(3);
		level.setBlock(glass, WardedArcana.GLASS.get().defaultBlockState(), 3);
		WardedArcana.assign(level, glass, player);
		check(!fake.gameMode.destroyBlock(glass) && level.getBlockState(glass).is(WardedArcana.GLASS.get()),
				"actual gameMode creativewardbreak canceled");
		// An explosion of power 4 is passed straight to the block's explosion hook; the glass must
		// still be there afterwards.
		Explosion explosion = new Explosion(level, null, glass.getX() + 0.5, glass.getY() + 0.5,
				glass.getZ() + 0.5, 4, false, Explosion.BlockInteraction.DESTROY);
		level.getBlockState(glass).onBlockExploded(level, glass, explosion);
		check(level.getBlockState(glass).is(WardedArcana.GLASS.get()), "wardedglass explosion immune");
		check(wand.getItem().onItemUseFirst(wand, context(player, glass)).consumesAction()
				&& level.isEmptyBlock(glass), "actual wand interaction reclaimsown wardedglass");

		// Saving and loading the door's data into a fresh block entity must keep the owner and the
		// full access list.
		CompoundTag saved = owned.saveWithFullMetadata(level.registryAccess());
		WardedArcana.Owned copy = new WardedArcana.Owned(DOOR, level.getBlockState(DOOR));
		copy.loadWithComponents(saved, level.registryAccess());
		check(copy.owner.equals(owned.owner) && copy.access.equals(owned.access),
				"owner and bothpermanentaccess levels persist");

		for (String key : List.of("ArcaneDoor", "WardedGlass", "IronKey", "GoldKey", "ArcanePressurePlate"))
			craft(player, key);
		// Builds a 3 by 2 wall of owned glass so that the connected-glass renderer has neighbours
		// to join, which the screenshot then records.
		for (int x = 3; x <= 5; x++)
			for (int y = 1; y <= 2; y++) {
				BlockPos at = POS.offset(x, y, 0);
				level.setBlock(at, WardedArcana.GLASS.get().defaultBlockState(), 3);
				WardedArcana.assign(level, at, player);
			}
		plate.setting = 0;
		plate.changed();
		// The owner is made to fly and placed six blocks north of POS, looking at the wall, so
		// that the world screenshot at tick 160 frames the test area.
		player.getAbilities().mayfly = true;
		player.getAbilities().flying = true;
		player.onUpdateAbilities();
		player.connection.teleport(POS.getX() + 4, POS.getY() + 3, POS.getZ() - 6, 20, 15);
		prepared = true;
	}

	/**
	 * Checks a single arcane recipe by its key, first against the research gate and then through a
	 * real workbench, including the exact vis taken from the wand.
	 */
	static void craft(ServerPlayer player, String key) {
		ArcaneRecipes.Entry entry = ArcaneRecipes.entries().stream()
				.filter(candidate -> candidate.key().equals(key)).findFirst().orElseThrow();
		// Each ingredient index maps to the grid slot with the same number, filled with that
		// ingredient's first matching item; empty ingredients leave the slot empty.
		ArrayList<net.minecraft.world.item.ItemStack> grid = new ArrayList<>(Collections.nCopies(9, net.minecraft.world.item.ItemStack.EMPTY));
		for (int i = 0; i < entry.ingredients().size(); i++)
			if (!entry.ingredients().get(i).isEmpty())
				grid.set(i, entry.ingredients().get(i).getItems()[0].copy());
		check(entry.matches(grid, Set.of("WARDEDARCANA")) && !entry.matches(grid, Set.of()), "researchgate " + key);
		net.minecraft.world.item.ItemStack wand = WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood"));
		for (Aspect aspect : Aspect.getPrimalAspects())
			WandData.add(wand, aspect, 50, true);
		// The expected wand is the same wand after the recipe's cost has been charged directly, so
		// comparing each primal afterwards proves the workbench charged exactly that cost.
		net.minecraft.world.item.ItemStack expected = wand.copy();
		WandData.consumeCrafting(expected, entry.cost(), true, player);
		// Slots 0 to 8 of the table hold the grid and slot 9 holds the wand; slot 0 of the menu is
		// the result.
		SimpleContainer table = new SimpleContainer(10);
		for (int i = 0; i < 9; i++) table.setItem(i, grid.get(i));
		table.setItem(9, wand);
		ArcaneWorkbenchMenu menu = new ArcaneWorkbenchMenu(20, player.getInventory(), ContainerLevelAccess.NULL, table);
		check(ItemStack.isSameItemSameComponents(menu.getSlot(0).getItem(), entry.output())
				&& menu.getSlot(0).getItem().getCount() == entry.output().getCount(), "actualworkbench output " + key);
		// Removing the result and then calling onTake is what spends the ingredients and the vis;
		// removing alone would not run the take logic.
		net.minecraft.world.item.ItemStack output = menu.getSlot(0).remove(entry.output().getCount());
		menu.getSlot(0).onTake(player, output);
		for (int i = 0; i < 9; i++)
			check(table.getItem(i).isEmpty(), "ingredientconsumed " + key + "/" + i);
		for (Aspect aspect : Aspect.getPrimalAspects())
			check(WandData.get(wand, aspect) == WandData.get(expected, aspect),
					"exactvis " + key + "/" + aspect.getTag());
		menu.removed(player);
	}

	@SubscribeEvent
	static void tick(ClientTickEvent.Post event) {
		// Only runs when the system property is set; ticks only count once a player and a level
		// exist.
		if (!Boolean.getBoolean("tc4modern.arcanaAuditOnly")) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null) return;
		ticks++;
		IntegratedServer server = mc.getSingleplayerServer();
		java.util.UUID id = mc.player.getUUID();
		// Mechanics run on the server thread; by tick 160 prepared must be true and at least one
		// glass render must have happened.
		if (ticks == 80) server.execute(() -> prepare(server.getPlayerList().getPlayer(id)));
		if (ticks == 160) {
			check(prepared && WardedArcanaClient.rendered > 0, "servermechanics and actualconnectedglassrenderer");
			LiquidDeathAudit.shot(mc, "warded-arcana-world.png");
		}
		// From tick 180, every 20 ticks opens the next book view, with i from 0 to 4 showing page
		// i*2; for example tick 220 gives i 2 and page 4, and tick 280 gives i 5, which stops the
		// game.
		if (ticks >= 180 && (ticks - 180) % 20 == 0) {
			check(prepared, "allmechanics complete");
			int i = (ticks - 180) / 20;
			if (i >= 5) {
				mc.stop();
				return;
			}
			Inventory inv = mc.player.getInventory();
			ThaumonomiconScreen book = new ThaumonomiconScreen(new ThaumonomiconMenu(0, inv), inv, Component.empty());
			book.auditOpen(ResearchCategories.getResearch("WARDEDARCANA"), i * 2);
			mc.setScreen(book);
		}
		// Each screenshot is taken five ticks after its screen opens, so tick 225 saves book-2 for
		// the view opened at tick 220.
		if (ticks >= 185 && (ticks - 185) % 20 == 0)
			LiquidDeathAudit.shot(mc, "warded-arcana-book-" + ((ticks - 185) / 20) + ".png");
	}
}

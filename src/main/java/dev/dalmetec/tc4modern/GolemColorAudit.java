/*
 * Runs a server-side check of golem filter colours once the server has started, but only when the
 * JVM system property tc4modern.golemColorAudit is true. It builds three chests and a thaumium
 * straw golem in the overworld, then tests in turn colour matching on filter slots, item routing
 * for the empty core, taking from chests for the fill core, marker colouring by the bell, colour
 * buttons in the golem menu, and saving and restoring colours. Each step goes through check, which
 * prints a PASS line or throws on the first failure. The server is always halted at the end,
 * whether the run passes or fails.
 */
package dev.dalmetec.tc4modern;

import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

@EventBusSubscriber(modid = "tc4modern")
final class GolemColorAudit {
	/**
	 * Throws on failure, so later checks never run and the exception leaves the handler after the
	 * finally block halts the server.
	 */
	static void check(boolean ok, String message) {
		if (!ok) throw new IllegalStateException("TC4_GOLEM_COLOR FAIL " + message);
		System.out.println("TC4_GOLEM_COLOR PASS " + message);
	}

	/**
	 * Builds a marker in the same shape the golem's marker list and the bell use: the position
	 * packed into a long, the face as UP's 3D data value, and the colour as a byte, so -1 is
	 * stored as byte -1.
	 */
	static CompoundTag mark(BlockPos pos, int color) {
		CompoundTag marker = new CompoundTag();
		marker.putLong("pos", pos.asLong());
		marker.putByte("side", (byte) Direction.UP.get3DDataValue());
		marker.putByte("color", (byte) color);
		return marker;
	}

	/**
	 * Places a chest and empties it, so a chest left at the same spot by an earlier run starts
	 * with no items; the cast fails if the block entity is not a chest.
	 */
	static ChestBlockEntity chest(ServerLevel level, BlockPos pos) {
		level.setBlock(pos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
		ChestBlockEntity container = (ChestBlockEntity) level.getBlockEntity(pos);
		container.clearContent();
		return container;
	}

	/**
	 * Adds up stack sizes over all slots, so an empty chest counts 0 and four cobblestone in one
	 * slot count 4.
	 */
	static int count(ChestBlockEntity container) {
		int amount = 0;
		for (int index = 0; index < container.getContainerSize(); index++)
			amount += container.getItem(index).getCount();
		return amount;
	}

	@SubscribeEvent
	static void started(ServerStartedEvent event) {
		// Boolean.getBoolean reads a system property, such as -Dtc4modern.golemColorAudit=true,
		// not an environment variable.
		if (!Boolean.getBoolean("tc4modern.golemColorAudit")) return;
		MinecraftServer server = event.getServer();
		try {
			ServerLevel level = server.overworld();
			BlockPos pos = new BlockPos(0, 180, 0);
			ChestBlockEntity home = chest(level, pos);
			// The chest two blocks east is nearer to home than the one five blocks east, so each
			// routing check shows that colour, not distance, picked the chest.
			ChestBlockEntity ignored = chest(level, pos.east(2));
			ChestBlockEntity targetChest = chest(level, pos.east(5));
			StrawGolem golem = new StrawGolem(Golemancy.ENTITY.get(), level);
			golem.material(GolemMaterial.THAUMIUM, true);
			golem.home = pos.above();
			golem.homeFace = Direction.UP;
			golem.moveTo(0.5, pos.getY() + 1.0, 0.5, 0.0F, 0.0F);
			golem.getEntityData().set(StrawGolem.CORE, (byte) 1);
			// With no filter items set, every entry from colorsMatching must be -1, and an item
			// must be allowed at any marker colour, here 9.
			check(golem.colorsMatching(new ItemStack(Items.COBBLESTONE)).stream()
				.allMatch(color -> color == -1)
				&& golem.colorAllows(new ItemStack(Items.COBBLESTONE), 9),
				"no filters keep every slot at any colour, accepting all markers");
			// Slot 0 filters cobblestone at colour 5; slot 1 filters dirt and keeps the default
			// -1.
			golem.filters.setItem(0, new ItemStack(Items.COBBLESTONE));
			golem.colors[0] = 5;
			golem.filters.setItem(1, new ItemStack(Items.DIRT));
			check(golem.colorAllows(new ItemStack(Items.COBBLESTONE), 5)
				&& !golem.colorAllows(new ItemStack(Items.COBBLESTONE), 3)
				&& !golem.colorAllows(new ItemStack(Items.COBBLESTONE), -1),
				"coloured slot only accepts its marker colour, not an any-colour marker (Marker.equalsFuzzy)");
			check(golem.colorAllows(new ItemStack(Items.DIRT), 3)
					&& !golem.colorAllows(new ItemStack(Items.STONE), 3),
				"any-colour slot accepts every marker, unfiltered items match no colour");
			// Markers: east(2) gets colour 3 and east(5) gets colour 5, so only the farther chest
			// matches the cobblestone slot.
			golem.markers.add(mark(pos.east(2), 3));
			golem.markers.add(mark(pos.east(5), 5));

			GolemInventoryGoal delivery = new GolemInventoryGoal(golem);
			GolemInventoryGoal.Target choice = delivery.destination(new ItemStack(Items.COBBLESTONE, 4));
			check(choice != null && choice.pos().equals(pos.east(5)),
				"empty core skips the nearer wrong-colour chest for the lime-filtered item");
			choice = delivery.destination(new ItemStack(Items.DIRT, 4));
			check(choice != null && choice.pos().equals(pos.east(2)),
				"any-colour filtered item still goes to the nearest chest");
			// Puts the golem at the matching chest with a load of 4 and ticks the goal once by
			// hand, so the deposit happens without pathfinding.
			golem.carried(new ItemStack(Items.COBBLESTONE, 4));
			golem.moveTo(pos.east(5).getX() + 0.5, pos.getY() + 1.0, 0.5, 0.0F, 0.0F);
			golem.tickCount = GolemConfig.delay() * 10;
			delivery.tick();
			check(count(targetChest) == 4 && count(ignored) == 0 && golem.carried().isEmpty(),
				"real empty-core delivery puts the coloured load into the matching chest");

			// A second golem with core 0 checks taking items. Its filter stack of 8 sets the
			// amount it should carry, and both chests hold 20 cobblestone, so only the colour can
			// make it pick the farther one.
			StrawGolem needy = new StrawGolem(Golemancy.ENTITY.get(), level);
			needy.material(GolemMaterial.THAUMIUM, true);
			needy.home = pos.above();
			needy.homeFace = Direction.UP;
			needy.getEntityData().set(StrawGolem.CORE, (byte) 0);
			needy.filters.setItem(0, new ItemStack(Items.COBBLESTONE, 8));
			needy.colors[0] = 5;
			needy.markers.add(mark(pos.east(2), 3));
			needy.markers.add(mark(pos.east(5), 5));
			ignored.clearContent();
			targetChest.clearContent();
			ignored.setItem(0, new ItemStack(Items.COBBLESTONE, 20));
			targetChest.setItem(0, new ItemStack(Items.COBBLESTONE, 20));
			home.clearContent();
			GolemInventoryGoal fill = new GolemInventoryGoal(needy);
			needy.moveTo(pos.east(2).getX() + 0.5, pos.getY() + 1.0, 0.5, 0.0F, 0.0F);
			needy.tickCount = GolemConfig.delay() * 10;
			// Up to 60 ticks, stopping once the golem carries something. If the goal moved it more
			// than sqrt(3) blocks away, it is put back beside the matching chest. Taking 8 from 20
			// leaves 12 there, and the other chest keeps 20.
			for (int step = 0; step < 60 && needy.carried().isEmpty(); step++) {
				needy.tickCount++;
				if (needy.distanceToSqr(pos.east(5).getX() + 0.5, pos.getY() + 1.0, 0.5) > 3.0)
					needy.moveTo(pos.east(5).getX() + 0.5, pos.getY() + 1.0, 0.5, 0.0F, 0.0F);
				fill.tick();
			}
			check(needy.carried().getCount() == 8 && count(targetChest) == 12 && count(ignored) == 20,
				"real fill core ignores the nearer wrong-colour source and takes from the matching chest");

			ListTag bell = new ListTag();
			BlockPos block = pos.east(9);
			// Without the upgrade, both calls return -2: the first adds one marker at colour -1
			// and the second removes it again.
			check(Golemancy.Bell.changeMarkers(bell, block, Direction.UP, false, false) == -2
					&& bell.size() == 1 && bell.getCompound(0).getByte("color") == -1
					&& Golemancy.Bell.changeMarkers(bell, block, Direction.UP, false, false) == -2
					&& bell.isEmpty(),
				"without the order upgrade the bell only toggles an any-colour marker");
			// This call adds the any-colour marker. Each of the 16 later calls must return the new
			// colour 0 to 15 in order, and the call after colour 15 returns -2 and clears the
			// list.
			Golemancy.Bell.changeMarkers(bell, block, Direction.UP, true, false);
			boolean cycles = true;
			for (int color = 0; color < 16; color++) {
				cycles &= Golemancy.Bell.changeMarkers(bell, block, Direction.UP, true, false) == color
					&& bell.size() == 1 && bell.getCompound(0).getByte("color") == color;
			}
			check(cycles && Golemancy.Bell.changeMarkers(bell, block, Direction.UP, true, false) == -2
					&& bell.isEmpty(),
				"order upgrade cycles a marked face through all sixteen colours and removes it after black");
			// Adds a marker, then recolours it to 0, so the sneaking call below removes a marker
			// that has a colour.
			Golemancy.Bell.changeMarkers(bell, block, Direction.UP, true, false);
			Golemancy.Bell.changeMarkers(bell, block, Direction.UP, true, false);
			check(Golemancy.Bell.changeMarkers(bell, block, Direction.UP, true, true) == -2
				&& bell.isEmpty(), "sneaking with the order upgrade removes a coloured marker");

			FakePlayer player = FakePlayerFactory.getMinecraft(level);
			GolemMenu menu = new GolemMenu(0, player.getInventory(), needy);
			// Button 100 is refused before upgrade 4 is installed, and slot 0 stays at 5.
			check(!menu.clickMenuButton(player, 100) && needy.colors[0] == 5,
				"colour buttons need the order upgrade");
			check(needy.installUpgrade(4),
			"order upgrade installs");
			// Traced: button 110 raises slot 0 from 5 to 6, button 101 lowers slot 1 from -1 and
			// wraps to 15, and button 111 raises slot 1 from 15 and wraps back to -1.
			check(menu.clickMenuButton(player, 110)
					&& needy.colors[0] == 6
					&& menu.clickMenuButton(player, 101)
					&& needy.colors[1] == 15
					&& menu.clickMenuButton(player, 111)
					&& needy.colors[1] == -1,
				"menu buttons step colours up and down with the original -1/15 wrap");

			// Round-trips through itemData and restoreData on a fresh golem: slot 0 keeps 6, and
			// slots 1 and 2 keep -1.
			CompoundTag saved = needy.itemData();
			StrawGolem copy = new StrawGolem(Golemancy.ENTITY.get(), level);
			copy.material(GolemMaterial.THAUMIUM, true);
			copy.restoreData(saved);
			check(copy.colors[0] == 6 && copy.colors[1] == -1
				&& copy.colors[2] == -1,
				"filter colours survive golem item save and restore");
			StrawGolem old = new StrawGolem(Golemancy.ENTITY.get(), level);
			// An empty tag has no colour data, so all 18 slots must come out as -1.
			old.restoreData(new CompoundTag());
			check(IntStream.range(0, 18)
				.allMatch(slot -> old.colors[slot] == -1),
				"old saves without colours default to any colour");
			System.out.println("TC4_GOLEM_COLOR ALL PASS original marker colours for empty, fill, bell, menu and saving");
		} finally {
			// Stops the server without waiting, even when a check has thrown.
			server.halt(false);
		}
	}
}

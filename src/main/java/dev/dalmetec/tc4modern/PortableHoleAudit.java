/*
 * Runs a self-test at server start, but only when the system property tc4modern.portableHoleAudit
 * is "true". It checks the loaded blacklist config, hardness and mining speed of the eldritch
 * blocks, and real casts of the portable hole focus in the overworld and the Outer Lands. Each
 * check prints a PASS line or throws on the first failure. The helpers build a wand with the focus
 * and 100 of each primal vis, total its vis, and lay out a column to cast at. The server is halted
 * at the end either way.
 */
package dev.dalmetec.tc4modern;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import thaumcraft.api.aspects.Aspect;

@EventBusSubscriber(modid = "tc4modern")
final class PortableHoleAudit {
	/**
	 * A failure throws at once, so later checks never run, but the finally block still halts the
	 * server.
	 */
	static void check(boolean ok, String name) {
		if (!ok) throw new IllegalStateException("TC4_PORTABLE_HOLE FAIL " + name);
		System.out.println("TC4_PORTABLE_HOLE PASS " + name);
	}

	static ItemStack wand() {
		ItemStack wand = WandParts.make(WandParts.CAPS.get("gold"),
				WandParts.RODDEFS.get("greatwood"));
		for (Aspect aspect : Aspect.getPrimalAspects()) {
			WandData.add(wand, aspect, 100, true);
		}
		FociContent.setFocus(wand, new ItemStack((ItemLike) FociWorld.PORTABLE_HOLE.get()));
		return wand;
	}

	/**
	 * Used before and after a cast to tell whether the focus spent any vis.
	 */
	static int vis(ItemStack wand) {
		int total = 0;
		for (Aspect aspect : Aspect.getPrimalAspects()) {
			total += WandData.get(wand, aspect);
		}
		return total;
	}

	// Builds a three-block column north of the player with the target in the middle, then casts the focus at it.
	static boolean use(ServerLevel level, BlockPos column, Block target, ItemStack wand) {
		for (int i = 0; i < 3; i++) {
			level.setBlock(column.north(i), Blocks.STONE.defaultBlockState(), 3);
		}
		level.setBlock(column.north(1), target.defaultBlockState(), 3);
		// The fourth block north is air, and three blocks south plus one above the second are
		// cleared, so the caster stands in open space two blocks south of the column.
		level.setBlock(column.north(3), Blocks.AIR.defaultBlockState(), 3);
		for (int i = 1; i <= 3; i++) {
			level.setBlock(column.south(i), Blocks.AIR.defaultBlockState(), 3);
		}
		level.setBlock(column.south(2).above(), Blocks.AIR.defaultBlockState(), 3);
		FakePlayer player = FakePlayerFactory.get(level, new GameProfile(
				UUID.nameUUIDFromBytes("tc4-hole-audit".getBytes()), "tc4-hole-audit"));
		// Feet sit 1.62 below the column's centre height, so for column y 150 the eyes are at
		// 150.5 and the look ray runs through the middle of the row.
		player.moveTo(column.getX() + 0.5, column.getY() - 1.62 + 0.5,
				column.getZ() + 2.5, 180.0f, 0.0f);
		// Current and previous rotations are both set to yaw 180 so the look direction points
		// north whichever one is read.
		player.setYRot(180.0f);
		player.yRotO = 180.0f;
		player.setXRot(0.0f);
		player.xRotO = 0.0f;
		player.setYHeadRot(180.0f);
		player.setItemInHand(InteractionHand.MAIN_HAND, wand);
		return ((FociWorld.PortableHoleFocus) FociWorld.PORTABLE_HOLE.get())
				.onFocusRightClick(wand, level, player);
	}

	@SubscribeEvent
	static void started(ServerStartedEvent event) {
		if (!Boolean.getBoolean("tc4modern.portableHoleAudit")) return;
		MinecraftServer server = event.getServer();
		try {
			// Passes only if the loaded config file holds exactly "iron_door, minecraft:obsidian",
			// so the test depends on that TOML value.
			check(WarpConfig.SPEC.isLoaded()
					&& PortableHoleConfig.NAMES.get().equals(
					"iron_door, minecraft:obsidian"),
					"actual TOML loads the configured comma-delimited names");
			ServerLevel level = server.overworld();
			BlockPos column = new BlockPos(0, 150, 0);
			for (Block unbreakable : List.of(Blocks.RED_BED, Blocks.PISTON, Blocks.STICKY_PISTON,
					Blocks.PISTON_HEAD, Blocks.MOVING_PISTON, Blocks.OAK_DOOR,
					Blocks.SPRUCE_DOOR, Blocks.IRON_DOOR, CrimsonContent.ALTAR.get(),
					OuterContent.GLYPHED.get(), OuterContent.GLOWING.get(),
					(Block) OuterDevices.TRAP.get(), (Block) OuterDevices.VENT.get(),
					OuterGate.FRAME.get(),
					OuterGate.LOCK.get(), (Block) OuterPortal.BLOCK.get(),
					(Block) TC4Modern.INFERNAL_FURNACE.get())) {
				check(PortableHoleConfig.blocked(unbreakable.defaultBlockState()),
						"original blacklist covers " + BuiltInRegistries.BLOCK.getKey(unbreakable));
			}
			check(PortableHoleConfig.blocked(Blocks.OBSIDIAN.defaultBlockState())
					&& !PortableHoleConfig.blocked(Blocks.STONE.defaultBlockState())
					&& !PortableHoleConfig.blocked(Blocks.DIRT.defaultBlockState()),
					"configured obsidian joins the list while ordinary stone and dirt stay holeable");
			check(OuterContent.GLYPHED.get().defaultBlockState()
					.getDestroySpeed(level, column) == 2.0f
					&& OuterContent.GLYPHED.get().getExplosionResistance() == 30.0f
					&& OuterDevices.TRAP.get().defaultBlockState()
					.getDestroySpeed(level, column) == 15.0f
					&& OuterDevices.VENT.get().getExplosionResistance() == 30.0f,
					"BlockEldritch metadata 4/5 and 9/10 use original hardness 2/15 and resistance 30");
			// Survival mode, standing on the ground and having no effects keep getDestroyProgress
			// at the plain tool speed, free of airborne or effect scaling.
			FakePlayer miner = FakePlayerFactory.get(level, new GameProfile(
					UUID.nameUUIDFromBytes("tc4-mining-audit".getBytes()),
					"tc4-mining-audit"));
			miner.setGameMode(GameType.SURVIVAL);
			miner.setOnGround(true);
			miner.removeAllEffects();
			miner.moveTo(8.5, 150.0, 0.5);
			BlockPos eldritch = column.east(8);
			// Every facing of both devices must give these per-tick progress values. With hardness
			// 15, 1/450 equals 1/(15×30), and the iron and netherite values are 6 and 9 times
			// that.
			for (OuterDevices.DeviceBlock device : List.of(OuterDevices.VENT.get(),
					OuterDevices.TRAP.get())) {
				for (Direction facing : Direction.values()) {
					BlockState state = device.defaultBlockState().setValue(
							BlockStateProperties.FACING, facing);
					level.setBlock(eldritch, state, 3);
					miner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
					float hand = state.getDestroyProgress(miner, level, eldritch);
					miner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
					float iron = state.getDestroyProgress(miner, level, eldritch);
					miner.setItemInHand(InteractionHand.MAIN_HAND,
							new ItemStack(Items.NETHERITE_PICKAXE));
					float netherite = state.getDestroyProgress(miner, level, eldritch);
					check(Math.abs(hand - (1.0f / 450.0f)) < 1e-5
							&& Math.abs(iron - (1.0f / 75.0f)) < 1e-5
							&& Math.abs(netherite - (1.0f / 50.0f)) < 1e-5,
							"actual mining progress hand/iron/netherite 450/75/50 ticks: "
									+ BuiltInRegistries.BLOCK.getKey(device) + " " + facing);
					// Breaking the block also leaves the spot empty before the next facing is
					// placed.
					check(miner.gameMode.destroyBlock(eldritch)
							&& level.getBlockState(eldritch).isAir(),
							"survival pickaxe destroys device " + facing);
				}
			}
			ItemStack wand = wand();
			int before = vis(wand);
			boolean used = use(level, column, Blocks.STONE, wand);
			check(used && level.getBlockEntity(column) instanceof FociWorld.HoleEntity hole
					&& hole.count == 4 && hole.old.is(Blocks.STONE) && vis(wand) < before,
					"real focus opens a hole sized for all three stone blocks and spends vis");
			// A new fully charged wand for each cast makes the vis comparison start from the same
			// total.
			wand = wand();
			before = vis(wand);
			use(level, column, Blocks.OBSIDIAN, wand);
			// With obsidian in the middle, the hole count must drop to 2 and a direct createHole
			// on the obsidian must fail and leave it in place.
			check(level.getBlockEntity(column) instanceof FociWorld.HoleEntity tunnel
					&& tunnel.count == 2
					&& level.getBlockState(column.north()).is(Blocks.OBSIDIAN)
					&& !FociWorld.createHole(level, column.north(),
					Direction.SOUTH.get3DDataValue(), (byte) 1, (short) 120)
					&& level.getBlockState(column.north()).is(Blocks.OBSIDIAN),
					"configured blacklisted block stops the tunnel depth and cannot itself become a hole");
			BlockPos doorColumn = column.east(4);
			level.setBlock(doorColumn, Blocks.STONE.defaultBlockState(), 3);
			level.setBlock(doorColumn.above(), Blocks.STONE.defaultBlockState(), 3);
			level.setBlock(doorColumn.above(), Blocks.OAK_DOOR.defaultBlockState(), 3);
			// The door stands on the stone placed below it, and createHole on the door must fail.
			check(!FociWorld.createHole(level, doorColumn.above(), 0, (byte) 1,
					(short) 120) && level.getBlockState(doorColumn.above()).is(Blocks.OAK_DOOR),
					"wooden doors stay intact like the original fixed list");
			ServerLevel outer = server.getLevel(OuterDimension.KEY);
			check(outer != null, "Outer Lands dimension loaded");
			BlockPos outerColumn = new BlockPos(8, 120, 8);
			wand = wand();
			before = vis(wand);
			// In the Outer Lands the cast still returns true, but the stone must stay and no vis
			// may be spent.
			check(use(outer, outerColumn, Blocks.STONE, wand)
					&& outer.getBlockState(outerColumn).is(Blocks.STONE)
					&& vis(wand) == before,
					"Outer Lands refuses the portable hole without spending vis like the original");
			System.out.println("TC4_PORTABLE_HOLE ALL PASS original blacklist, configured names, eldritch hardness and Outer Lands refusal");
		} finally {
			// The server always stops, whether every check passed or one threw.
			server.halt(false);
		}
	}
}

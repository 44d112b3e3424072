/*
 * Runs a scripted test of golem colours in a real client, only when the system property
 * tc4modern.golemColorClientAuditOnly is true. Each client tick after a player and level exist
 * raises a counter, and fixed tick numbers start steps in order: preparing the player, clearing
 * old golems, building the fixture, two real bell clicks, opening the golem screen, two mouse
 * clicks on a colour strip, and cleanup. Work on the integrated server is queued with
 * server.execute. Results come back through volatile static fields, which probe fills and the
 * client reads five ticks later. The gaps between tick numbers give each queued step time to run
 * before its result is checked.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class GolemColorClientAudit {
	/**
	 * Fixed fixture origin; tick 60 clears a 13 by 13 area around it, five blocks high, over a
	 * stone floor.
	 */
	static final BlockPos BASE = new BlockPos(192, 200, 192);
	/**
	 * The stone block whose top face the bell marks.
	 */
	static final BlockPos MARK = BASE.east(2);
	/**
	 * Counts only ticks where the client has both a player and a level, so the schedule starts
	 * once the world is loaded.
	 */
	static int ticks;
	static StrawGolem golem;
	static volatile boolean ready;
	static volatile boolean restored;
	/**
	 * -9 is also what probe reports for an empty marker list; no valid colour (-1 to 15) is that
	 * low.
	 */
	static volatile int serverColor = -9;
	static volatile int serverSlot = -9;
	/**
	 * Saved at tick 10 and put back at tick 215, but only if it was recorded.
	 */
	static volatile GameType previousMode;

	static void check(boolean ok, String message) {
		if (!ok) throw new IllegalStateException("TC4_GOLEM_COLOR_CLIENT FAIL " + message);
		System.out.println("TC4_GOLEM_COLOR_CLIENT PASS " + message);
	}

	/**
	 * Uses the selected bell on the top face of MARK: half a block above its centre is the surface
	 * of that face, and the face matches Direction.UP.
	 */
	static void click(Minecraft minecraft) {
		minecraft.gameMode.useItemOn(minecraft.player, InteractionHand.MAIN_HAND,
			new BlockHitResult(Vec3.atCenterOf(MARK).add(0.0, 0.5, 0.0),
				Direction.UP, MARK, false));
	}

	/**
	 * Reads on the server thread. Exactly one marker reports its colour; any other count gives -9
	 * minus the count, so 0 markers gives -9 and 2 gives -11, and neither can be taken for a
	 * colour.
	 */
	static void probe(MinecraftServer server) {
		server.execute(() -> {
			ListTag markers = golem.markers;
			serverColor = markers.size() == 1
				? markers.getCompound(0).getByte("color")
				: -9 - markers.size();
			serverSlot = golem.colors[0];
		});
	}

	@SubscribeEvent
	static void tick(ClientTickEvent.Post event) {
		if (!Boolean.getBoolean("tc4modern.golemColorClientAuditOnly")) return;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.level == null) return;
		ticks++;
		IntegratedServer server = minecraft.getSingleplayerServer();
		UUID playerId = minecraft.player.getUUID();
		if (ticks == 10) {
			// The player is put in creative mode, made invulnerable and set flying on the server,
			// then teleported to face the fixture.
			if (minecraft.player.isDeadOrDying()) minecraft.player.respawn();
			minecraft.options.renderDistance().set(3);
			server.execute(() -> {
				ServerPlayer player = server.getPlayerList().getPlayer(playerId);
				player.setInvulnerable(true);
				previousMode = player.gameMode.getGameModeForPlayer();
				player.setGameMode(GameType.CREATIVE);
				player.getAbilities().flying = true;
				player.onUpdateAbilities();
				player.connection.teleport(BASE.getX() + 0.5, BASE.getY(), BASE.getZ() - 2.5, 0.0F, 30.0F);
			});
		}
		if (ticks == 45) {
			// Removes straw golems within 32 blocks of BASE, so golems from an earlier run cannot
			// be counted with the new one.
			server.execute(() -> server.getPlayerList().getPlayer(playerId).serverLevel()
				.getEntitiesOfClass(StrawGolem.class, new AABB(BASE).inflate(32.0))
				.forEach(entity -> entity.discard()));
		}
		if (ticks == 60) {
			server.execute(() -> {
				ServerPlayer player = server.getPlayerList().getPlayer(playerId);
				ServerLevel level = player.serverLevel();
				level.setDayTime(6000L);
				for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) {
					level.setBlock(BASE.offset(x, -1, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
					for (int y = 0; y < 5; y++)
						level.setBlock(BASE.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
				}
				level.setBlock(BASE, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
				((ChestBlockEntity) level.getBlockEntity(BASE)).clearContent();
				level.setBlock(MARK, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
				StrawGolem subject = new StrawGolem(Golemancy.ENTITY.get(), level);
				subject.material(GolemMaterial.THAUMIUM, true);
				subject.home = BASE.above();
				subject.homeFace = Direction.UP;
				subject.getEntityData().set(StrawGolem.CORE, (byte) 0);
				// Upgrade 4 lets the bell and menu use colours; upgrade 5 is installed as well.
				subject.installUpgrade(4);
				subject.installUpgrade(5);
				subject.filters.setItem(0, new ItemStack(Items.COBBLESTONE, 8));
				subject.colors[0] = 5;
				subject.filters.setItem(1, new ItemStack(Items.DIRT, 4));
				subject.moveTo(BASE.getX() - 2.5, BASE.getY(), BASE.getZ() + 0.5, 0.0F, 0.0F);
				level.addFreshEntity(subject);
				golem = subject;
				ItemStack scanner = new ItemStack(Golemancy.BELL.get());
				// Using the bell on the golem server-side links it before it is placed in slot 0
				// of an otherwise empty inventory. broadcastChanges sends that inventory to the
				// client.
				scanner.getItem().interactLivingEntity(scanner, player, subject, InteractionHand.MAIN_HAND);
				player.getInventory().clearContent();
				player.getInventory().setItem(0, scanner);
				player.getInventory().selected = 0;
				player.inventoryMenu.broadcastChanges();
				player.connection.teleport(BASE.getX() + 0.5, BASE.getY(), BASE.getZ() - 2.5, 0.0F, 30.0F);
				ready = true;
			});
		}
		if (ticks == 100) {
			check(ready && golem.upgrades(4) > 0, "golem with the order upgrade and linked bell ready");
			// The packet tells the server the selected slot too, so the click uses the bell on
			// both sides.
			minecraft.player.getInventory().selected = 0;
			minecraft.getConnection().send(new ServerboundSetCarriedItemPacket(0));
			// Cleared so that the notifications read at tick 140 can only come from these clicks.
			ClientKnowledge.notifications.clear();
			click(minecraft);
		}
		if (ticks == 115) probe(server);
		if (ticks == 120) {
			check(serverColor == -1, "first real bell click marks the face with any colour");
			click(minecraft);
		}
		if (ticks == 135) probe(server);
		if (ticks == 140) {
			List<NotificationQueue.Entry> visible =
				ClientKnowledge.notifications.update(System.nanoTime() / 1_000_000L);
			check(serverColor == 0, "second real bell click recolours the marker to white");
			check(visible.stream().anyMatch(entry -> entry.text().contains("White")),
				"client shows the original marker colour notification ("
					+ visible.stream().map(NotificationQueue.Entry::text).toList() + ")");
		}
		if (ticks == 150) {
			server.execute(() -> {
				ServerPlayer player = server.getPlayerList().getPlayer(playerId);
				// The extra buffer data sends the golem's entity id, so the client menu can bind
				// to the same golem.
				player.openMenu(golem, buf -> buf.writeVarInt(golem.getId()));
			});
		}
		if (ticks == 175) {
			check(minecraft.screen instanceof GolemClient.Screen, "real golem screen opened");
			GolemMenu menu = ((GolemClient.Screen) minecraft.screen).getMenu();
			check(menu.colorsEnabled() && menu.visibleColors[0] == 5 && menu.visibleColors[1] == -1,
				"client menu receives the synchronised slot colours");
			minecraft.options.hideGui = false;
			LiquidDeathAudit.shot(minecraft, "golem-color-strips.png");
			// Centres a 176 by 166 panel on the scaled window. A click at x offset 114 is on the
			// right of the first strip and steps colour 5 up to 6; the click at offset 98 below
			// steps it back down.
			int left = (minecraft.getWindow().getGuiScaledWidth() - 176) / 2;
			int top = (minecraft.getWindow().getGuiScaledHeight() - 166) / 2;
			minecraft.screen.mouseClicked(left + 96 + 18, top + 4 + 5, 0);
		}
		if (ticks == 190) probe(server);
		if (ticks == 195) {
			check(serverSlot == 6, "real click on the right of the first strip steps the server colour to pink");
			GolemMenu menu = ((GolemClient.Screen) minecraft.screen).getMenu();
			check(menu.visibleColors[0] == 6, "strip colour updates on the client");
			int left = (minecraft.getWindow().getGuiScaledWidth() - 176) / 2;
			int top = (minecraft.getWindow().getGuiScaledHeight() - 166) / 2;
			minecraft.screen.mouseClicked(left + 96 + 2, top + 4 + 5, 0);
		}
		if (ticks == 210) probe(server);
		if (ticks == 215) {
			check(serverSlot == 5, "real click on the left steps it back to lime");
			LiquidDeathAudit.shot(minecraft, "golem-color-strips-after.png");
			minecraft.setScreen(null);
			// Cleanup runs on the server: it discards the golem, empties the inventory and undoes
			// the changes to invulnerability, game mode and flying. The restored flag lets tick
			// 235 confirm it ran.
			server.execute(() -> {
				ServerPlayer player = server.getPlayerList().getPlayer(playerId);
				golem.discard();
				player.getInventory().clearContent();
				player.setInvulnerable(false);
				if (previousMode != null) player.setGameMode(previousMode);
				player.getAbilities().flying = false;
				player.onUpdateAbilities();
				restored = true;
			});
		}
		if (ticks == 235) {
			check(restored, "fixture removed and flags restored");
			System.out.println("TC4_GOLEM_COLOR_CLIENT ALL PASS real bell recolouring, notification and golem screen colour strips");
			minecraft.stop();
		}
	}
}

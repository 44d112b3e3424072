/*
 * Scripted client-side check, run only when tc4modern.grateShowOnly is true, that builds a small
 * test scene and photographs the grate block and item from several angles and in the inventory. It
 * then checks that the sanity checker HUD draws. Stage times come from a client tick counter that
 * starts once a player exists. World changes are queued onto the integrated server with
 * server.execute, while screenshots, screens and checks run on the client. Failures don't throw:
 * check keeps the latest failing message in failed, which chooses the summary line printed before
 * the game stops.
 */
package dev.dalmetec.tc4modern;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Screenshot verifier for grates and the sanity checker HUD. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class GrateShow {
    /**
     * Anchor of the test scene in the overworld; every placement and camera position is an offset
     * from it.
     */
    static final BlockPos BASE = new BlockPos(680, 121, -90);
    static int ticks;
    /**
     * Only the most recent failure message is kept; null at the end means every check passed.
     */
    static volatile String failed;

    static void check(boolean ok, String message) {
        if (!ok) {
            failed = message;
            System.out.println("TC4_GRATE FAIL " + message);
        } else {
            System.out.println("TC4_GRATE PASS " + message);
        }
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.grateShowOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        // The tick counter only starts once a client player exists.
        if (mc.player == null) return;
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        if (ticks == 40) server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            ServerLevel level = server.overworld();
            // A cross-level teleport is needed only when the player is outside the overworld;
            // later repositioning uses connection.teleport within the same level.
            if (player.level() != server.overworld())
                player.teleportTo(server.overworld(), BASE.getX(), BASE.getY(), BASE.getZ(), 0, 0);
            player.setGameMode(GameType.CREATIVE);
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            level.setDayTime(6000L);
            // Removes every non-player entity within 12 blocks of BASE so leftovers don't appear
            // in the shots.
            level.getEntitiesOfClass(Entity.class,
                    new AABB(BASE).inflate(12))
                .stream().filter(e -> !(e instanceof Player)).forEach(Entity::discard);
            // Clears a 13x13 area from BASE.y to BASE.y + 4 and lays grass one block below; flag 3
            // updates neighbours and sends the change to clients.
            for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) for (int y = -1; y < 5; y++) {
                level.setBlock(BASE.offset(x, y, z),
                    (y == -1 ? Blocks.GRASS_BLOCK : Blocks.AIR).defaultBlockState(), 3);
            }
            // An open grate on the left and a closed one on the right, each on a gold block, so
            // both states appear side by side.
            level.setBlock(BASE.offset(-1, 1, 0), ArtificeDevices.GRATE.get().defaultBlockState(), 3);
            level.setBlock(BASE.offset(1, 1, 0), ArtificeDevices.GRATE.get().defaultBlockState()
                .setValue(ArtificeDevices.GrateBlock.CLOSED, true), 3);
            level.setBlock(BASE.offset(-1, 0, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 3);
            level.setBlock(BASE.offset(1, 0, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 3);
            player.getInventory().clearContent();
            player.getInventory().setItem(0, new ItemStack(ArtificeDevices.GRATE.get()));
            player.getInventory().selected = 0;
            // A floating grate item entity that cannot be picked up, placed in front of the scene,
            // shows the dropped-item rendering.
            ItemEntity drop = new ItemEntity(level,
                BASE.getX() + .5, BASE.getY() + .3, BASE.getZ() - 1.5,
                new ItemStack(ArtificeDevices.GRATE.get()));
            drop.setDeltaMovement(Vec3.ZERO);
            drop.setNoGravity(true);
            drop.setNeverPickUp();
            level.addFreshEntity(drop);
            // The pitch of 55 points the camera down at the scene for the top view.
            player.connection.teleport(BASE.getX() + .5, BASE.getY() + 2.6, BASE.getZ() - 2.2, 0, 55);
            player.containerMenu.broadcastChanges();
        });
        if (ticks == 80) {
            BakedModel model = mc.getItemRenderer().getModel(
                new ItemStack(ArtificeDevices.GRATE.get()), mc.level, mc.player, 0);
            // Getting the missing-model instance back means the grate item has no model.
            check(model != mc.getModelManager().getMissingModel(), "grate item model");
            LiquidDeathAudit.shot(mc, "grate-top.png");
        }
        // Moves the camera low and in front for the side shot 25 ticks later.
        if (ticks == 85)
            server.execute(() -> server.getPlayerList().getPlayer(id).connection.teleport(
                BASE.getX() + .5, BASE.getY() + 1.7, BASE.getZ() - 2.6, 0, 15));
        if (ticks == 110) LiquidDeathAudit.shot(mc, "grate-side.png");
        // Puts the camera beside the left grate and looking up (pitch -80) for the view from
        // below.
        if (ticks == 115)
            server.execute(() -> server.getPlayerList().getPlayer(id).connection.teleport(
                BASE.getX() - 1 + .5, BASE.getY() + 1.1, BASE.getZ() + .5, 0, -80));
        if (ticks == 140) LiquidDeathAudit.shot(mc, "grate-from-below.png");
        if (ticks == 145) mc.setScreen(new InventoryScreen(mc.player));
        if (ticks == 160) {
            LiquidDeathAudit.shot(mc, "grate-inventory.png");
            mc.setScreen(null);
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                // Second stage: the sanity checker goes into slot 1, and fixed warp values
                // (permanent 12, sticky 9, temporary 15) are saved and synced so the HUD has
                // numbers to show.
                player.getInventory().setItem(1, new ItemStack(SanityChecker.ITEM.get()));
                player.getInventory().selected = 1;
                WarpState warp = PlayerWarp.load(player);
                warp.set(WarpState.Kind.PERMANENT, 12);
                warp.set(WarpState.Kind.STICKY, 9);
                warp.set(WarpState.Kind.TEMPORARY, 15);
                PlayerWarp.save(player, warp);
                WarpNetwork.sync(player);
                player.containerMenu.broadcastChanges();
                player.connection.teleport(BASE.getX() + .5, BASE.getY() + 1, BASE.getZ() - 3, 0, 10);
            });
        }
        // Also selects slot 1 on the client's copy of the inventory, ten ticks after the
        // server-side change was queued.
        if (ticks == 170) mc.player.getInventory().selected = 1;
        if (ticks == 190) {
            // Hud.rendered is a counter; any positive value means the HUD drew at least once.
            check(SanityChecker.Hud.rendered > 0,
                "sanity checker HUD drawn " + SanityChecker.Hud.rendered);
            LiquidDeathAudit.shot(mc, "sanity-checker-hud.png");
            System.out.println(failed == null ? "TC4_GRATE ALL PASS" : "TC4_GRATE FAILED " + failed);
            mc.stop();
        }
    }
}

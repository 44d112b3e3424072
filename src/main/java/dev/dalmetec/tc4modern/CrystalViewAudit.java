/*
 * Client tick hook that, only when the tc4modern.crystalViewAudit system property is true, stages
 * a scripted scene and captures it. It counts ticks once a player and level exist and closes any
 * open screen every tick. At tick 40 it builds a cleared platform with the cluster blocks and
 * dropped cluster items on the integrated server. It then pins the player's view on the scene
 * until the screenshot at tick 160 and quits the client at tick 165.
 */
package dev.dalmetec.tc4modern;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class CrystalViewAudit {
    /**
     * Counts only ticks that pass the property and player checks; it is never reset.
     */
    static int tick;
    /**
     * Set on the client thread at tick 40 before the server task is queued, and read by the later
     * teleport tasks.
     */
    static BlockPos base;

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.crystalViewAudit")) return;
        var minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) return;
        var server = minecraft.getSingleplayerServer();
        var playerId = minecraft.player.getUUID();
        tick++;
        if (minecraft.screen != null) minecraft.setScreen(null);
        if (tick == 40) {
            var jump = new Random();
            // Random x and z from 28000 to 30999, at height 200.
            base = new BlockPos(28000 + jump.nextInt(3000), 200, 28000 + jump.nextInt(3000));
            // World edits are queued onto the integrated server's thread through execute instead
            // of being made from the client tick.
            server.execute(() -> {
                var serverPlayer = server.getPlayerList().getPlayer(playerId);
                var level = serverPlayer.serverLevel();
                level.setDayTime(6000L);
                // Clears a 13 by 13 area six blocks tall around base, with a stone-brick floor one
                // block below base; flag 3 updates neighbours and sends the change to clients.
                for (int x = -6; x <= 6; x++) {
                    for (int z = -6; z <= 6; z++) {
                        for (int y = -1; y <= 4; y++) {
                            level.setBlock(base.offset(x, y, z),
                                    y == -1 ? Blocks.STONE_BRICKS.defaultBlockState()
                                            : Blocks.AIR.defaultBlockState(),
                                    3);
                        }
                    }
                }
                // Front row: one of each cluster kind.
                for (int i = 0; i < 7; i++) {
                    // i - 3 spreads the seven clusters from x -3 to x +3, two blocks north of
                    // base.
                    level.setBlock(base.offset(i - 3, 0, -2),
                            BasicsContent.CLUSTERS.get(i).get().defaultBlockState(), 3);
                }
                // Gold block behind the row, then three cluster items dropped in front of it.
                level.setBlock(base.offset(0, 0, -4), Blocks.GOLD_BLOCK.defaultBlockState(), 3);
                for (int i = 0; i < 3; i++) {
                    // The items use clusters 0, 2 and 4 at x offsets -1, 0 and 1, each centred on
                    // its block.
                    var drop = new ItemEntity(level, base.getX() - 1 + i + 0.5, base.getY() + 0.2,
                            base.getZ() + 0.5,
                            new ItemStack(BasicsContent.CLUSTERS.get(i * 2).get()));
                    drop.setDeltaMovement(0, 0, 0);
                    // The maximum pickup delay keeps the creative player from collecting the items
                    // during the shot.
                    drop.setPickUpDelay(Short.MAX_VALUE);
                    drop.setNoGravity(false);
                    level.addFreshEntity(drop);
                }
                serverPlayer.setGameMode(GameType.CREATIVE);
                serverPlayer.getAbilities().flying = true;
                serverPlayer.onUpdateAbilities();
                serverPlayer.getInventory().clearContent();
                serverPlayer.getInventory().setItem(0,
                        new ItemStack(BasicsContent.CLUSTERS.get(2).get()));
                serverPlayer.getInventory().selected = 0;
            });
        }
        // Teleporting again every tick from 41 onward holds the view fixed; the 300 bound is never
        // reached because the client stops at 165.
        if (tick > 40 && tick < 300 && base != null) {
            server.execute(() -> {
                var serverPlayer = server.getPlayerList().getPlayer(playerId);
                if (serverPlayer != null) {
                    // Hold the camera south of the front row, looking north at it.
                    serverPlayer.connection.teleport(base.getX() + 0.5, base.getY() + 0.3,
                            base.getZ() + 2.6, 180, 25);
                }
            });
        }
        if (tick == 160) LiquidDeathAudit.shot(minecraft, "crystal-view.png");
        if (tick == 165) {
            System.out.println("TC4_CRYSTAL_VIEW shot");
            minecraft.stop();
        }
    }
}

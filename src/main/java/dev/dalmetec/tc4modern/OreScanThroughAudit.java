/*
 * Client audit, active only when the tc4modern.oreScanThroughAudit system property is true. At
 * tick 40 it builds a stone cube holding four diamond ores at a random spot and makes the player a
 * spectator, and from then on it keeps teleporting them just outside the cube. It starts the ore
 * scan at 150, screenshots and prints the scanned count and amber pixel count at 160, and stops
 * the client at 165. World edits and teleports run on the server thread through execute.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Visual audit for the covered-ore wand scanner. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class OreScanThroughAudit {
    /**
     * Counts ticks only once the property is set and a player and level exist, so the schedule is
     * measured from joining the world.
     */
    static int ticks;
    static BlockPos base;

    /**
     * Returns how many sampled pixels pass the amber test; e.g. red 200, blue 100 counts (200 >
     * 160 and 200 > 120), while red 150, blue 100 does not (150 < 160).
     */
    static int warm(Minecraft minecraft) {
        try (NativeImage image = Screenshot.takeScreenshot(minecraft.getMainRenderTarget())) {
            // Scan a coarse, fixed grid. This keeps the “is anything showing?” check cheap while still
            // being sensitive to the bright orange/amber reveal outlines.
            int far = 0;
            for (int x = 0; x < image.getWidth(); x += 2)
                for (int y = 0; y < image.getHeight(); y += 2) {
                    int pixel = image.getPixelRGBA(x, y);
                    // NativeImage stores RGBA little-endian: bits 0-7 are R, 8-15 are G, 16-23 are B.
                    int red = pixel & 0xff;
                    int green = (pixel >> 8) & 0xff;
                    int blue = (pixel >> 16) & 0xff;
                    // Orange/amber trace colour: red clearly dominates blue and is bright enough to
                    // be distinct from terrain.
                    if (red > blue + 60 && red > 120) far++;
                }
            return far;
        }
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.oreScanThroughAudit")) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) return;
        IntegratedServer server = minecraft.getSingleplayerServer();
        UUID id = minecraft.player.getUUID();
        ticks++;
        if (minecraft.screen != null) minecraft.setScreen(null);
        if (ticks == 40) {
            Random random = new Random();
            // Random x in -27,999..-25,000 and z in 25,000..27,999, at y 200.
            base = new BlockPos(-25_000 - random.nextInt(3_000), 200, 25_000 + random.nextInt(3_000));
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                ServerLevel level = player.serverLevel();
                level.setDayTime(6000L);
                // 9×9×9 = 729 stone blocks centred on base; flag 3 notifies neighbours and sends
                // the change to clients.
                for (int x = -4; x <= 4; x++)
                    for (int y = -4; y <= 4; y++)
                        for (int z = -4; z <= 4; z++)
                            level.setBlock(base.offset(x, y, z), Blocks.STONE.defaultBlockState(), 3);
                // Four diamond ores embedded in the stone cube.
                for (BlockPos o : new BlockPos[]{base, base.offset(1, 1, 0), base.offset(-1, 0, 1), base.offset(0, -1, -1)})
                    level.setBlock(o, Blocks.DIAMOND_ORE.defaultBlockState(), 3);
                player.setGameMode(GameType.SPECTATOR);
            });
        }
        if (ticks > 40 && ticks < 400 && base != null)
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                // Re-applied every tick to hold the camera still, 2.5 blocks beyond the cube's +Z
                // face, with yaw 180 facing -Z toward it.
                if (player != null) player.connection.teleport(base.getX() + 0.5, base.getY() - 1.1, base.getZ() + 7.5, 180F, 0F);
            });
        // Runs only if the client has already received the diamond ore at base; otherwise the scan
        // never starts in this run.
        if (ticks == 150 && minecraft.level.getBlockState(base).is(Blocks.DIAMOND_ORE))
            ElementalToolsClient.startScan(base.offset(0, 0, 4));
        if (ticks == 160) {
            LiquidDeathAudit.shot(minecraft, "ore-scan-through.png");
            System.out.println("TC4_ORE_SCAN scanned " + ElementalToolsClient.scanned.size() + " warm pixels " + warm(minecraft));
        }
        if (ticks == 165) minecraft.stop();
    }
}

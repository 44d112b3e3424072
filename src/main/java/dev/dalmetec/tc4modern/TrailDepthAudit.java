/*
 * Drives a client-tick audit, active only when the system property tc4modern.trailDepthAuditOnly
 * is true. It builds a wall of stone and then a wall of infusion pillars 60 blocks above the
 * player, spawns red essentia trails behind each wall, then saves a screenshot and prints a
 * red-pixel count. The tick counter sequences everything: the eye point is fixed at tick 30, each
 * wall gets a 120-tick window starting at tick 40, and the client stops at tick 280. Block changes
 * are handed to the integrated server thread, while particles and screenshots stay on the client.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class TrailDepthAudit {
    /**
     * Counts client ticks since the player and level became available. Every phase of the audit is
     * keyed off it.
     */
    static int ticks;
    /**
     * Set once at tick 30. It anchors the cleared volume, the wall, the spectator position and the
     * trail endpoints.
     */
    static BlockPos eye;

    // Counts clearly red pixels in the central half of the screen, sampling every other pixel.
    static int red(Minecraft mc) {
        try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            int w = image.getWidth(), h = image.getHeight(), n = 0;
            for (int x = w / 4; x < w * 3 / 4; x += 2) for (int y = h / 4; y < h * 3 / 4; y += 2) {
                // Red is read from the low byte of the pixel value, then green and blue from the
                // next two bytes.
                int c = image.getPixelRGBA(x, y), r = c & 255, g = c >> 8 & 255, b = c >> 16 & 255;
                // A pixel counts only when red exceeds both green and blue by more than 40.
                if (r > g + 40 && r > b + 40) n++;
            }
            return n;
        }
    }

    /**
     * Twelve trails start 0.45 blocks apart along x, from -2.5 to +2.45, and all converge on a
     * point 3 blocks east. The z offset passed in (9 by the caller) puts them behind the wall at z
     * offset 5.
     */
    static void spawn(Minecraft mc, double z) {
        for (int i = 0; i < 12; i++) {
            Vec3 a = new Vec3(eye.getX() - 2.5 + i * 0.45, eye.getY() + 1.6, eye.getZ() + z);
            Vec3 b = new Vec3(eye.getX() + 3.0, eye.getY() + 1.7, eye.getZ() + z);
            mc.particleEngine.add(new InfusionFx.EssentiaTrail(mc.level, a, b, ticks + i, 0xFF2020, 1.5f));
        }
    }

    @SubscribeEvent static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.trailDepthAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        String[] walls = {"minecraft:stone", "tc4modern:infusion_pillar"};
        // Worked example: tick 165 gives wall = 125/120 = 1 and r = 5, so the second wall is in
        // its sixth tick. Ticks below 40 yield out-of-range values, so every use below is guarded
        // by ticks >= 40.
        int wall = (ticks - 40) / 120, r = (ticks - 40) % 120;
        if (ticks == 30) eye = mc.player.blockPosition().above(60);
        // Closes any open screen after tick 30 so that screenshots show the world.
        if (mc.screen != null && ticks > 30) mc.setScreen(null);
        // At the start of each window, builds the wall on the server thread, looking the player up
        // again by UUID there.
        if (ticks >= 40 && wall < walls.length && r == 0) server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            ServerLevel l = p.serverLevel();
            l.setDayTime(6000);
            BlockState block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(walls[wall])).defaultBlockState();
            // Clears a 21 by 13 by 15 volume around the eye. Flag 2 sends each change to clients
            // without neighbour updates.
            for (int x = -10; x <= 10; x++) for (int y = -4; y <= 8; y++) for (int z = -2; z <= 12; z++) l.setBlock(eye.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
            if (walls[wall].equals("tc4modern:infusion_pillar")) {
                BlockState upper = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("tc4modern:infusion_pillar_top")).defaultBlockState();
                // Pillars alternate base and top blocks every two rows, so each pillar pair fills
                // two blocks.
                for (int x = -9; x <= 9; x++) for (int y = -4; y <= 8; y += 2) {
                    l.setBlock(eye.offset(x, y + 1, 5), upper, 2);
                    l.setBlock(eye.offset(x, y, 5), block, 2);
                }
            } else for (int x = -9; x <= 9; x++) for (int y = -4; y <= 8; y++) l.setBlock(eye.offset(x, y, 5), block, 2);
            // Spectator mode at the eye point, facing south toward the wall with nothing
            // colliding.
            p.setGameMode(GameType.SPECTATOR);
            p.teleportTo(l, eye.getX() + 0.5, eye.getY(), eye.getZ() + 0.5, 0, 0);
        });
        // Spawns trails on even ticks from 50 to 80 of each window, giving particles time to
        // accumulate before the screenshot at tick 82.
        if (ticks >= 40 && wall < walls.length && r >= 50 && r <= 80 && r % 2 == 0) spawn(mc, 9);
        if (ticks >= 40 && wall < walls.length && r == 82) {
            LiquidDeathAudit.shot(mc, "trail-behind-" + walls[wall].replace(':', '_') + ".png");
            System.out.println("TC4_TRAIL behind " + walls[wall] + " red=" + red(mc));
        }
        // Fires once, after both windows have finished.
        if (ticks == 40 + walls.length * 120) mc.stop();
    }
}

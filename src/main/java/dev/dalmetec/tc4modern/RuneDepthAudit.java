/*
 * Runs a fixed client timeline counted in ticks. At tick 80 the server thread sets up the infusion
 * scene, a stone wall and a filled jar, and puts goggles on the player. On later ticks the player
 * is held in a fixed spot behind the wall. At ticks 200, 260 and 320 it saves a screenshot and
 * prints the matrix crafting flag together with a magenta pixel count, and at tick 330 the client
 * stops.
 */
package dev.dalmetec.tc4modern;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;

/**
 * Client test run, enabled by the tc4modern.runeDepthAudit system property: sets up the infusion audit
 * behind a stone wall, takes screenshots of it and prints how many magenta pixels each one shows.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class RuneDepthAudit {
    /**
     * The run's clock, which only advances once a player and a level exist.
     */
    static int ticks;

    // Counts strongly magenta pixels, sampling every second row and column.
    static int purple(Minecraft minecraft) {
        int count = 0;
        // Try-with-resources closes the screenshot image after counting.
        try (var image = Screenshot.takeScreenshot(minecraft.getMainRenderTarget())) {
            int width = image.getWidth();
            int height = image.getHeight();
            // Because of the stride of 2, only a quarter of the pixels are sampled, so the count
            // is of samples.
            for (int x = 0; x < width; x += 2) {
                for (int y = 0; y < height; y += 2) {
                    int pixel = image.getPixelRGBA(x, y);
                    // The low byte is taken as red and bits 16–23 as blue.
                    int r = pixel & 255;
                    int g = pixel >> 8 & 255;
                    int b = pixel >> 16 & 255;
                    // For example, r 200, g 40, b 180 counts, since 200 > 90 and 180 > 90, while r
                    // 200, g 160, b 200 does not.
                    if (r > g + 50 && b > g + 50) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.runeDepthAudit"))
            return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null)
            return;
        IntegratedServer server = minecraft.getSingleplayerServer();
        // The UUID is captured so that the server-thread tasks can find their own ServerPlayer.
        UUID id = minecraft.player.getUUID();
        ticks++;
        // Any open screen is closed on every tick so that the screenshots show the world.
        if (minecraft.screen != null)
            minecraft.setScreen(null);
        if (ticks == 80)
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                InfusionAudit.prepare(player);
                // Stone wall between the player and the matrix.
                var level = player.serverLevel();
                // The wall is 13 blocks wide and 8 tall, five blocks on the -z side of the matrix.
                for (int x = -6; x <= 6; x++)
                    for (int y = -3; y <= 4; y++)
                        level.setBlock(InfusionAudit.POS.offset(x, y, -5),
                                Blocks.STONE.defaultBlockState(), 3);
                // A jar of water essentia behind the wall.
                var jarPos = InfusionAudit.POS.offset(0, 0, -7);
                level.setBlock(jarPos, EssentiaDevices.JAR.get().defaultBlockState(), 3);
                WardedJarEntity jar = (WardedJarEntity) level.getBlockEntity(jarPos);
                jar.state.aspect = Aspect.WATER;
                jar.state.amount = 32;
                jar.changed();
                player.setItemSlot(EquipmentSlot.HEAD,
                        new ItemStack(TC4Modern.GOGGLES.get()));
            });
        // Hold the player in front of the wall, facing the matrix, on every tick of the run.
        if (ticks > 80 && ticks < 400)
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                if (player == null)
                    return;
                // Creative flight keeps the player from falling between teleports.
                player.setGameMode(GameType.CREATIVE);
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
                var cube = InfusionAudit.POS;
                // The player is placed 8.5 blocks on the -z side of the matrix, behind both the
                // wall and the jar; a yaw of 0 faces +z, toward the matrix.
                player.connection.teleport(cube.getX() + 0.5, cube.getY() - 1.3, cube.getZ() - 8.5, 0f, 8f);
            });
        // The three screenshots are 60 ticks apart.
        if (ticks == 200 || ticks == 260 || ticks == 320) {
            LiquidDeathAudit.shot(minecraft, "rune-depth-" + ticks + ".png");
            System.out.println("TC4_RUNE_DEPTH tick " + ticks + " crafting="
                    + (InfusionAudit.matrix != null && InfusionAudit.matrix.logic.crafting)
                    + " purple pixels " + purple(minecraft));
        }
        if (ticks == 330)
            minecraft.stop();
    }
}

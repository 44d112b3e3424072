/*
 * Runs a fixed, tick-timed client script in a singleplayer world, enabled by a system property, to
 * check the magical forest's grass and foliage colours. At tick 10 the server-side player is made
 * invulnerable, creative and flying above BASE. At tick 60 the server thread builds a grass pad
 * with greatwood leaves, fills the biome and sets ready. At 140 it checks config defaults and
 * colour values. At 190 and 240 it averages screenshots with the blue option off and then on, and
 * at 260 it confirms the player's flags and the preference are restored and stops the client.
 * Server work is queued with server.execute, and the volatile flags bring its completion back to
 * the client thread.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Exercises the original magical-forest colour override on real rendered pixels. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class BlueForestAudit {
    /**
     * Centre of the fixture: grass is laid at y 199 and air is cleared from y 200 to 208 across a
     * 21 by 21 square.
     */
    static final BlockPos BASE = new BlockPos(96, 200, 96);
    static int ticks;
    /**
     * Saves the preference at tick 140 so tick 240 can put it back and tick 260 can compare
     * against it.
     */
    static boolean oldBlue;
    /**
     * Mean red, green and blue of the screenshot centre, taken with the option off (green) and
     * then on (blue).
     */
    static long[] green, blue;
    /**
     * Written on the server thread and read on the client thread.
     */
    static volatile boolean ready, restored;

    /**
     * The first failing check throws, which ends the run; passing checks only print.
     */
    static void check(boolean good, String text) {
        if (!good) throw new IllegalStateException("TC4_BLUE_FOREST FAIL " + text);
        System.out.println("TC4_BLUE_FOREST PASS " + text);
    }

    /**
     * Averages a 300 by 300 pixel square centred on the screen, so the window must be at least 300
     * pixels in each direction.
     */
    static long[] average(Minecraft mc) {
        try (NativeImage im = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            long r = 0, g = 0, b = 0, n = 0;
            int w = im.getWidth(), h = im.getHeight();
            for (int x = w / 2 - 150; x < w / 2 + 150; x++) {
                for (int y = h / 2 - 150; y < h / 2 + 150; y++) {
                    int c = im.getPixelRGBA(x, y);
                    // The low byte is taken as red and bits 16 to 23 as blue, matching the byte
                    // order of NativeImage's packed pixels.
                    r += c & 255; g += c >> 8 & 255; b += c >> 16 & 255; n++;
                }
            }
            // Integer mean per channel over n = 90000 pixels.
            return new long[] {r / n, g / n, b / n};
        }
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.blueForestAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        // Needs a singleplayer world, because all fixture changes are queued on the integrated
        // server.
        IntegratedServer server = mc.getSingleplayerServer();
        UUID uuid = mc.player.getUUID();
        if (ticks == 10) {
            if (mc.player.isDeadOrDying()) mc.player.respawn();
            mc.options.renderDistance().set(3);
            // Queued on the server thread, where the player is looked up by UUID because the
            // client player is a separate object.
            server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                p.setInvulnerable(true); p.setGameMode(GameType.CREATIVE);
                p.getAbilities().flying = true; p.onUpdateAbilities();
                // Pitch 90 looks straight down from six blocks above BASE onto the pad.
                p.connection.teleport(BASE.getX() + 0.5, BASE.getY() + 6, BASE.getZ() + 0.5, 0, 90);
            });
        }
        if (ticks == 60) {
            server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                ServerLevel l = p.serverLevel();
                // 6000 is midday, so both screenshots are taken in the same daylight.
                l.setDayTime(6000);
                for (int x = -10; x <= 10; x++) {
                    for (int z = -10; z <= 10; z++) {
                        // Flag 3 applies the change with block updates and sends it to clients.
                        l.setBlock(BASE.offset(x, -1, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
                        for (int y = 0; y <= 8; y++)
                            l.setBlock(BASE.offset(x, y, z), Blocks.AIR.defaultBlockState(), 3);
                    }
                }
                // Persistent greatwood leaves so their foliage colour shows up in the shots.
                for (int x = -2; x <= 2; x++) for (int z = 1; z <= 3; z++)
                    l.setBlock(BASE.offset(x, 0, z), TC4Modern.GREATWOOD_LEAVES.get()
                        .defaultBlockState().setValue(LeavesBlock.PERSISTENT, true), 3);
                // Permission level 4 lets the command run, and suppressed output keeps its
                // feedback out of chat.
                CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput().withPermission(4);
                // Fills the box from (80,192,80) to (112,216,112), which covers the pad, the
                // leaves and the cleared air.
                server.getCommands().performPrefixedCommand(source,
                    "fillbiome " + (BASE.getX()-16) + ' ' + (BASE.getY()-8) + ' ' + (BASE.getZ()-16)
                     + ' ' + (BASE.getX()+16) + ' ' + (BASE.getY()+16) + ' ' + (BASE.getZ()+16)
                     + " tc4modern:magical_forest");
                // Ready is set only after the whole fixture exists, and the check at tick 140
                // requires it.
                p.connection.teleport(BASE.getX() + 0.5, BASE.getY() + 6, BASE.getZ() + 0.5, 0, 90);
                ready = true;
            });
        }
        if (ticks == 140) {
            // The option must read false here, so the real config default is the green forest.
            check(ready && WarpClientConfig.SPEC.isLoaded() && !WarpClientConfig.blueMagicalForest(),
                "real client configuration loaded with original default green forest");
            var registry = mc.level.registryAccess().registryOrThrow(Registries.BIOME);
            Biome forest = registry.getOrThrow(MagicalForestContent.BIOME);
            Biome plains = registry.getOrThrow(Biomes.PLAINS);
            check(mc.level.getBiome(BASE).is(MagicalForestContent.BIOME),
                "client sees the filled magical forest biome");
            // 0x55FF81 is 5635969 and 0x66FFC5 is 6750149, the decimal values quoted in the
            // message.
            check(forest.getGrassColor(BASE.getX(), BASE.getZ()) == 0x55FF81
                    && forest.getFoliageColor() == 0x66FFC5,
                "default keeps original green grass 5635969 and foliage 6750149");
            // Because the previous check demanded the option off, this saves false.
            oldBlue = WarpClientConfig.blueMagicalForest();
            // Plains colours are read before the option is flipped so the next check can show they
            // did not change.
            int plainsGrass = plains.getGrassColor(0, 0), plainsFoliage = plains.getFoliageColor();
            WarpClientConfig.BLUE_MAGICAL_FOREST.set(true);
            check(forest.getGrassColor(BASE.getX(), BASE.getZ()) == 0x66AACC
                    && forest.getFoliageColor() == 0x77CCEE,
                "option restores original blue grass 0x66AACC and foliage 0x77CCEE");
            check(plains.getGrassColor(0, 0) == plainsGrass
                    && plains.getFoliageColor() == plainsFoliage,
                "other biomes keep their colours");
            // Offset (0,0,2) is the middle block of the 5 by 3 leaf patch placed at tick 60.
            check(GreatwoodColors.foliage(mc.level, BASE.offset(0, 0, 2)) == 0x77CCEE,
                "greatwood leaves average the blue foliage like original BlockMagicalLeaves");
            // The option is switched back off and the GUI hidden, and every chunk is rebuilt so
            // the tick-190 screenshot shows the green forest.
            WarpClientConfig.BLUE_MAGICAL_FOREST.set(false);
            mc.options.hideGui = true;
            mc.levelRenderer.allChanged();
        }
        if (ticks == 190) {
            green = average(mc); LiquidDeathAudit.shot(mc, "magical-forest-green.png");
            WarpClientConfig.BLUE_MAGICAL_FOREST.set(true);
            // Chunks are rebuilt again so the tick-240 screenshot renders with the blue colours.
            mc.levelRenderer.allChanged();
        }
        if (ticks == 240) {
            blue = average(mc); LiquidDeathAudit.shot(mc, "magical-forest-blue.png");
            // The green shot must have more green than blue, and the blue shot more blue than
            // green, with its blue at least 21 above the green shot's.
            check(green[1] > green[2] && blue[2] > blue[1] && blue[2] > green[2] + 20,
                "rendered grass and leaves turn from green to blue (rgb "
                    + green[0] + ',' + green[1] + ',' + green[2] + " -> "
                    + blue[0] + ',' + blue[1] + ',' + blue[2] + ')');
            // Puts back the saved preference and the GUI; on the server the player loses
            // invulnerability and flight but stays in creative mode.
            WarpClientConfig.BLUE_MAGICAL_FOREST.set(oldBlue);
            mc.options.hideGui = false;
            mc.levelRenderer.allChanged();
            server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                p.setInvulnerable(false); p.getAbilities().flying = false; p.onUpdateAbilities();
                restored = true;
            });
        }
        if (ticks == 260) {
            // Both the server-side restore and the preference must have taken effect before the
            // final pass line.
            check(restored && WarpClientConfig.blueMagicalForest() == oldBlue,
                "fixture flags and original preference restored");
            System.out.println("TC4_BLUE_FOREST ALL PASS original blue magical forest grass and foliage colours");
            mc.stop();
        }
    }
}

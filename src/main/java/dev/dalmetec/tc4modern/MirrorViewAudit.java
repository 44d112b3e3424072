/*
 * Runs a client-side screenshot audit of paired mirrors, active only when the system property
 * tc4modern.mirrorViewAudit is true and a singleplayer server is running. At tick 40 it picks a
 * random spot high above the far negative corner of the world. On the server thread it clears a
 * pocket there, builds two mirror pairs with MagicMirrorsAudit and puts glass and gold behind two
 * of the mirrors. From tick 140 it teleports the spectator to each camera offset in VIEWS for 30
 * ticks and takes a screenshot 25 ticks into each window. After the last window it stops the
 * client.
 */
package dev.dalmetec.tc4modern;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class MirrorViewAudit {
    static int ticks;
    static BlockPos base;
    static final double[][] VIEWS = {{0, 0}, {-1.2, 0}, {1.2, 0}, {0, .9}};
    /**
     * How far south of the mirrors the camera stands, in blocks; the property
     * tc4modern.mirrorViewDist can override the default of 2.6.
     */
    static final double DIST = Double.parseDouble(System.getProperty("tc4modern.mirrorViewDist", "2.6"));

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        if (!Boolean.getBoolean("tc4modern.mirrorViewAudit")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        ticks++;
        // Any open screen is closed on every tick, so no menu covers the world in the screenshots.
        if (mc.screen != null) mc.setScreen(null);
        if (ticks == 40) {
            var r = new Random();
            // X and z fall in -30000 to -32999, which puts the scene at y 220 well away from
            // generated terrain.
            base = new BlockPos(-30000 - r.nextInt(3000), 220, -30000 - r.nextInt(3000));
            server.execute(() -> {
                var p = server.getPlayerList().getPlayer(id);
                var l = p.serverLevel();
                p.setGameMode(GameType.SPECTATOR);
                l.setDayTime(6000);
                // Clear a pocket far from any terrain, with a grass wall at z = -1.
                for (int x = -6; x <= 6; x++) for (int y = -3; y <= 4; y++) for (int z = -6; z <= 6; z++)
                    l.setBlock(base.offset(x, y, z), z == -1 ? Blocks.GRASS_BLOCK.defaultBlockState()
                        : Blocks.AIR.defaultBlockState(), 3);
                // The first pair sits at base and four blocks west of it, with false as the third
                // argument; the second pair sits two and four blocks east, with true; all of them
                // face south.
                var first = MagicMirrorsAudit.put(l, base, false, Direction.SOUTH);
                var pair = MagicMirrorsAudit.put(l, base.offset(-4, 0, 0), false, Direction.SOUTH);
                MagicMirrorsAudit.pair(first, pair);
                var passageFirst = MagicMirrorsAudit.put(l, base.offset(2, 0, 0), true, Direction.SOUTH);
                var passagePair = MagicMirrorsAudit.put(l, base.offset(4, 0, 0), true, Direction.SOUTH);
                MagicMirrorsAudit.pair(passageFirst, passagePair);
                // Behind the first mirror of each pair, the grass wall cell one block north
                // becomes glass, and a gold block goes two blocks north.
                for (BlockPos m : new BlockPos[]{base, base.offset(2, 0, 0)}) {
                    l.setBlock(m.north(), Blocks.GLASS.defaultBlockState(), 3);
                    l.setBlock(m.north(2), Blocks.GOLD_BLOCK.defaultBlockState(), 3);
                }
            });
        }
        // Integer division truncates toward zero, so ticks 111 to 169 give view 0, tick 170 gives
        // 1, and ticks 41 to 110 give negative values, which the Math.max below clamps to 0.
        int view = (ticks - 140) / 30;
        if (ticks > 40 && base != null && view < VIEWS.length) {
            var v = VIEWS[Math.max(0, view)];
            // Step through the camera offsets in VIEWS, facing the mirrors.
            server.execute(() -> {
                var p = server.getPlayerList().getPlayer(id);
                // X lies halfway between the first mirror and the first passage mirror, plus the
                // view's offset. Yaw is 180 (north) plus the angle toward x+1; for view {0,0} and
                // DIST 2.6, atan2(1, 2.6) is about 21 degrees, giving about 201. Pitch is v[1]*15,
                // so 13.5 degrees for the 0.9 view.
                if (p != null) p.connection.teleport(base.getX() + 1.5 + v[0],
                    base.getY() - 1.12 + v[1], base.getZ() + DIST,
                    180f + (float) Math.toDegrees(Math.atan2(v[0] + 1, DIST)),
                    (float) (v[1] * 15));
            });
        }
        // With four views, shots are taken at ticks 165, 195, 225 and 255.
        if (ticks >= 140 && (ticks - 140) % 30 == 25 && view < VIEWS.length)
            LiquidDeathAudit.shot(mc, "mirror-view-" + view + ".png");
        // With four views, this is tick 260, after the last shot.
        if (ticks == 140 + 30 * VIEWS.length) {
            System.out.println("TC4_MIRROR_VIEW shots taken");
            mc.stop();
        }
    }
}

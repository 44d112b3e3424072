/*
 * Runs a client-side self-test of the fibre overlay, only when the system property
 * tc4modern.taintGlowAuditOnly is true, by acting at fixed tick counts in a singleplayer session.
 * Tick 10 prepares the player, tick 60 builds a dark stone room floored with fibres and picks one
 * overlay position and one blank one, and tick 140 compares model quad counts with the setting on
 * and off. Ticks 190 and 240 count bright screenshot pixels with the setting on and then off. Tick
 * 240 also restores the changed state, and tick 260 confirms the restore and stops the client.
 * Static fields carry results between steps, and any failed check throws.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class TaintGlowAudit {
    /**
     * Centre of the fixture room; the floor of fibres sits at this height and the player hovers
     * seven blocks above it.
     */
    static final BlockPos BASE = new BlockPos(48, 200, 48);
    static int ticks, glowing, oldTickSpeed;
    static long litOn, litOff;
    static boolean oldGlow;
    /**
     * lit is the first inner floor position whose DOWN roll is nonzero and plain the first inner
     * one whose roll is zero.
     */
    static BlockPos lit, plain;
    /**
     * Volatile because these are set inside server.execute tasks on the server thread and read on
     * the client tick thread.
     */
    static volatile boolean ready, restored;

    static void check(boolean cond, String what) {
        // A failure throws IllegalStateException, so a PASS line is printed only for a condition
        // that held.
        if (!cond) throw new IllegalStateException("TC4_TAINT_GLOW FAIL " + what);
        System.out.println("TC4_TAINT_GLOW PASS " + what);
    }

    static long bright(Minecraft client) {
        // The screenshot image is closed by try-with-resources once the pixels are counted.
        try (var shot = Screenshot.takeScreenshot(client.getMainRenderTarget())) {
            long n = 0;
            for (int x = 0; x < shot.getWidth(); x++) {
                for (int y = 0; y < shot.getHeight(); y++) {
                    int c = shot.getPixelRGBA(x, y);
                    // Counts pixels whose three low colour bytes sum past 150, e.g. bytes 60, 50,
                    // 50 sum to 160 and count.
                    if ((c & 0xff) + (c >> 8 & 0xff) + (c >> 16 & 0xff) > 150) n++;
                }
            }
            return n;
        }
    }

    static List<BakedQuad> quads(Minecraft client, BlockPos p, BlockState s, RenderType t) {
        var m = client.getBlockRenderer().getBlockModel(s);
        // Calling getModelData first lets Glowing attach the position; the null face then requests
        // the unculled list where overlays are added.
        var d = m.getModelData(client.level, p, s, ModelData.EMPTY);
        // A fixed seed gives both calls in extra the same randomness, so only the setting differs.
        return m.getQuads(s, null, RandomSource.create(0), d, t);
    }

    static int extra(Minecraft client, BlockPos p, BlockState s, RenderType t) {
        // Returns how many quads the setting adds, by counting with it on and off and then putting
        // the previous value back.
        boolean old = WarpClientConfig.glowingTaint();
        WarpClientConfig.GLOWING_TAINT.set(true);
        int on = quads(client, p, s, t).size();
        WarpClientConfig.GLOWING_TAINT.set(false);
        int off = quads(client, p, s, t).size();
        WarpClientConfig.GLOWING_TAINT.set(old);
        return on - off;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.taintGlowAuditOnly")) return;
        var client = Minecraft.getInstance();
        var player = client.player;
        if (player == null || client.level == null) return;
        ticks++;
        var server = client.getSingleplayerServer();
        var id = player.getUUID();
        if (ticks == 10) {
            // A dead player is respawned so the later server-side changes apply to a live player.
            if (player.isDeadOrDying()) client.player.respawn();
            client.options.renderDistance().set(3);
            // Server-side player changes run through server.execute on the server thread, finding
            // the player again by UUID.
            server.execute(() -> {
                var p = server.getPlayerList().getPlayer(id);
                p.setInvulnerable(true);
                p.setGameMode(GameType.CREATIVE);
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
                // Pitch 90 points the camera straight down at the fibre floor seven blocks below.
                p.connection.teleport(BASE.getX() + 0.5, BASE.getY() + 7, BASE.getZ() + 0.5, 0F, 90F);
            });
        }
        if (ticks == 60) {
            server.execute(() -> {
                var p = server.getPlayerList().getPlayer(id);
                var level = p.serverLevel();
                var rule = level.getGameRules().getRule(GameRules.RULE_RANDOMTICKING);
                oldTickSpeed = rule.get();
                // Random ticking is switched off so the fibres stay as placed, the old rate being
                // saved for tick 240, and day time 18000 makes the room dark.
                rule.set(0, server);
                level.setDayTime(18000);
                for (int x = -7; x <= 7; x++) {
                    for (int z = -7; z <= 7; z++) {
                        for (int y = -1; y <= 10; y++) {
                            var p2 = BASE.offset(x, y, z);
                            // Stone forms the floor at y=-1, the ceiling at y=10 and the walls
                            // where |x| or |z| is 7; everything inside is cleared to air.
                            boolean shell = y == -1 || y == 10 || Math.abs(x) == 7 || Math.abs(z) == 7;
                            level.setBlock(p2, shell ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
                        }
                    }
                }
                glowing = 0;
                lit = plain = null;
                for (int x = -6; x <= 6; x++) {
                    for (int z = -6; z <= 6; z++) {
                        var p2 = BASE.offset(x, 0, z);
                        level.setBlock(p2, TC4Modern.TAINT_FIBRES.get().defaultBlockState(), 3);
                        // lit and plain are picked only from the inner 11 by 11 area, away from
                        // the ring of fibres beside the walls.
                        boolean inner = Math.abs(x) <= 5 && Math.abs(z) <= 5;
                        // Rolls the DOWN side with the same function the model uses, since the
                        // checks at tick 140 expect these fibres to be attached to the floor
                        // below.
                        if (TaintFibreClient.overlay(p2.getX(), p2.getY(), p2.getZ(), Direction.DOWN) != 0) {
                            glowing++;
                            if (inner && lit == null) lit = p2;
                        } else if (inner && plain == null) plain = p2;
                    }
                }
                p.connection.teleport(BASE.getX() + 0.5, BASE.getY() + 7, BASE.getZ() + 0.5, 0F, 90F);
                ready = true;
            });
        }
        if (ticks == 140) {
            // Checked 80 ticks after the room is built, which gives time for the blocks to reach
            // the client.
            check(ready && WarpClientConfig.SPEC.isLoaded(), "real client configuration and dark fibre room loaded");
            check(glowing >= 2 && lit != null && plain != null,
                    "fixture floor holds " + glowing + " positions with an original non-blank overlay");
            var state = client.level.getBlockState(lit);
            check(state.is(TC4Modern.TAINT_FIBRES.get()) && state.getValue(TaintFibresBlock.FACES.get(Direction.DOWN)),
                    "client fibre state is attached to the floor");
            oldGlow = WarpClientConfig.glowingTaint();
            WarpClientConfig.GLOWING_TAINT.set(true);
            // Both a translucent request and a layer-agnostic (null) request must gain exactly one
            // quad at lit.
            check(extra(client, lit, state, RenderType.translucent()) == 1 && extra(client, lit, state, null) == 1,
                    "selected position adds exactly one overlay quad on the attached face");
            check(extra(client, plain, client.level.getBlockState(plain), RenderType.translucent()) == 0, "blank original overlay roll adds nothing");
            check(extra(client, lit, state, RenderType.cutout()) == 0, "other render layers stay untouched");
            // A variant 1 state is not wrapped by TaintFibreClient.bake, so its model adds
            // nothing.
            check(extra(client, lit, state.setValue(TaintFibresBlock.VARIANT, 1), RenderType.translucent()) == 0,
                    "tall fibre variants get no nodules like the original metadata check");
            var quads = quads(client, lit, state, RenderType.translucent());
            // The overlay quad is appended after the base quads, so it is the last element.
            var quad = quads.getLast();
            int n = TaintFibreClient.overlay(lit.getX(), lit.getY(), lit.getZ(), Direction.DOWN);
            check(quad.getSprite().contents().name().getPath().endsWith("taint_over_" + n)
                            && quad.getDirection() == Direction.UP && quad.getTintIndex() == -1,
                    "overlay quad uses original taint_over_" + n + " icon, faces up and is untinted");
            // In the standard eight-int vertex layout, index 6 is the first vertex's packed light:
            // 192 in the low half is block light 12 (12 << 4), and the high half is sky light.
            int light = quad.getVertices()[6];
            check((light & 0xffff) == 192 && (light >>> 16) == 0,
                    "overlay quad bakes original brightness two hundred as block light twelve, sky zero");
            int hits = 0;
            // Rolls 20,000 spread-out positions cycling through all six sides; five percent would
            // be about 1,000 hits, and 600 to 1,400 is accepted.
            for (int i = 0; i < 20_000; i++) {
                if (TaintFibreClient.overlay(i * 7 - 7000, 64 + i % 50, i * 13 - 9000, Direction.values()[i % 6]) != 0) hits++;
            }
            check(hits > 600 && hits < 1400, "overlay roll keeps original five percent frequency (" + hits + "/20000)");
            // Hiding the GUI and rebuilding all chunks makes the screenshot at tick 190 show the
            // newly enabled quads.
            client.options.hideGui = true;
            client.levelRenderer.allChanged();
        }
        if (ticks == 190) {
            litOn = bright(client);
            LiquidDeathAudit.shot(client, "taint-glow-on.png");
            WarpClientConfig.GLOWING_TAINT.set(false);
            check(quads(client, lit, client.level.getBlockState(lit), RenderType.translucent()).size()
                    == quads(client, plain, client.level.getBlockState(plain), RenderType.translucent()).size(),
                    "glowing_taint false removes nodules from the model");
            client.levelRenderer.allChanged();
        }
        if (ticks == 240) {
            litOff = bright(client);
            LiquidDeathAudit.shot(client, "taint-glow-off.png");
            // The enabled shot must have more than 40 bright pixels beyond the disabled one.
            check(litOn > litOff + 40,
                    "rendered dark room shows glowing nodules only when enabled (bright pixels " + litOn + " vs " + litOff + ")");
            WarpClientConfig.GLOWING_TAINT.set(oldGlow);
            client.options.hideGui = false;
            client.levelRenderer.allChanged();
            // Random ticking, invulnerability and flying are restored on the server thread, and
            // restored is set last so tick 260 sees it only after these run.
            server.execute(() -> {
                var p = server.getPlayerList().getPlayer(id);
                p.serverLevel().getGameRules().getRule(GameRules.RULE_RANDOMTICKING)
                        .set(oldTickSpeed, server);
                p.setInvulnerable(false);
                p.getAbilities().flying = false;
                p.onUpdateAbilities();
                restored = true;
            });
        }
        if (ticks == 260) {
            check(restored && WarpClientConfig.glowingTaint() == oldGlow, "fixture rules and original preference restored");
            System.out.println("TC4_TAINT_GLOW ALL PASS original nodule selection, brightness, variant gate and glowing_taint toggle");
            // Stops the client after the final pass line, ending the test session.
            client.stop();
        }
    }

}

/*
 * Runs a scripted client-side check of golem bell link ribbons and cultist ritual beams, active
 * only when the system property tc4modern.golemLinkAuditOnly is true. Each client tick raises a
 * counter, and fixed tick numbers trigger the steps. Setup work is queued onto the integrated
 * server thread. The client then sets the link quality config to 16, 3 and 32, and after each
 * change compares render counters in GolemBellClient and CultistRenderer with snapshots kept in
 * static fields. A failed check throws; the last step prints an all-pass line and stops the
 * client.
 */
package dev.dalmetec.tc4modern;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class GolemLinkAudit {
    /**
     * ticks counts client ticks from the first tick with a player and level present; oldQuality
     * holds the player's quality setting so it can be put back at tick 610.
     */
    static int ticks, oldQuality;
    /**
     * Written inside server-thread lambdas and read on the client thread, hence volatile.
     */
    static volatile boolean ready, restored;
    /**
     * Counter snapshots taken at tick 450; later steps compare against them to tell whether
     * anything was drawn while quality was 3.
     */
    static long links, marks, homes, beams;
    /**
     * Throws on a false condition, which aborts the run from inside the tick handler; otherwise
     * logs a PASS line with the same label.
     */
    static void check(boolean good, String text) {
        if (!good) throw new IllegalStateException("TC4_GOLEM_LINK FAIL " + text);
        System.out.println("TC4_GOLEM_LINK PASS " + text);
    }
    @SubscribeEvent static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.golemLinkAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        if (ticks == 1) mc.options.renderDistance().set(3);
        IntegratedServer server = mc.getSingleplayerServer();
        final UUID uuid = mc.player.getUUID();
        if (ticks == 10 && mc.player.isDeadOrDying()) mc.player.respawn();
        // Server-thread lambdas cannot use the client player, so they look the ServerPlayer up by
        // the UUID captured here.
        if (ticks == 20) server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(uuid);
            BlockPos b = GolemBellShowcase.BASE; p.connection.teleport(b.getX()+.5, b.getY()+4, b.getZ()-8, 0, 28);
            p.setGameMode(GameType.CREATIVE); p.getAbilities().flying = true; p.onUpdateAbilities();
        });
        // Spawns a ritualist cleric with AI off, restricted to 8 blocks around the base, so it
        // stays still in view while the beams are drawn. ready is set last, so the check at tick
        // 205 passes only after every step here has run.
        if (ticks == 150) server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(uuid); p.getInventory().selected = 0;
            GolemBellShowcase.setup(p); BlockPos base = GolemBellShowcase.BASE;
            CultistEntity.Cleric cleric = CrimsonContent.CLERIC.get().create(p.serverLevel());
            cleric.moveTo(base.getX()-2, base.getY()+1, base.getZ()-1, 0, 0); cleric.restrictTo(base, 8);
            cleric.setRitualist(true); cleric.setNoAi(true); p.serverLevel().addFreshEntity(cleric);
            p.connection.teleport(base.getX()+.5, base.getY()+4, base.getZ()-8, 0, 28); ready = true;
        });
        if (ticks == 205) {
            check(ready, "original bell fixture and ritualist loaded"); mc.player.getInventory().selected = 0;
            // The slot is set locally and also sent to the server, so both sides treat slot 0 as
            // the held item that GolemBellClient.selected inspects at tick 450.
            mc.getConnection().send(new ServerboundSetCarriedItemPacket(0)); mc.options.hideGui = false;
            // Quality 16 is the reference level for the first round of render checks.
            oldQuality = WarpClientConfig.GOLEM_LINK_QUALITY.get(); WarpClientConfig.GOLEM_LINK_QUALITY.set(16);
        }
        if (ticks == 450) {
            check(GolemBellClient.selected(mc.player.getMainHandItem(), mc) != null, "client bell has a tracked live golem: " + mc.player.getMainHandItem());
            check(GolemBellClient.links > 0 && GolemBellClient.lastQuality == 16, "actual default bell ribbon quality16");
            // Beam quality is half the link quality: 16 gives 8f here, and 32 gives 16f at tick
            // 610.
            check(CrimsonRenderers.CultistRenderer.lineRenders > 0
                    && CrimsonRenderers.CultistRenderer.lastLineQuality == 8f,
                    "actual cultist ritual beam uses original half quality8");
            LiquidDeathAudit.shot(mc, "golem-link-quality16.png"); WarpClientConfig.GOLEM_LINK_QUALITY.set(3);
            // Snapshots are taken after switching to 3, so any ribbon drawn between ticks 450 and
            // 530 would make links differ.
            links = GolemBellClient.links; marks = GolemBellClient.marks; homes = GolemBellClient.homes;
            beams = CrimsonRenderers.CultistRenderer.lineRenders;
        }
        if (ticks == 530) {
            // At quality 3, golemLinkQuality() must report 0 and the ribbon counter must stay at
            // its snapshot, while the marker and home counters must still grow.
            check(WarpClientConfig.golemLinkQuality() == 0 && GolemBellClient.links == links,
                    "original below-four quality disables actual bell ribbons");
            check(GolemBellClient.marks > marks && GolemBellClient.homes > homes,
                    "disabling ribbons preserves actual home and dyed-marker overlays");
            check(CrimsonRenderers.CultistRenderer.lineRenders == beams,
                    "same setting disables actual ritual beams");
            LiquidDeathAudit.shot(mc, "golem-link-disabled.png"); WarpClientConfig.GOLEM_LINK_QUALITY.set(32);
        }
        if (ticks == 610) {
            // lastSegments must be a multiple of the quality, for example 32 or 64 at quality 32.
            check(GolemBellClient.links > links && GolemBellClient.lastQuality == 32
                    && GolemBellClient.lastSegments % 32 == 0, "quality32 restores actual bell ribbon segments");
            check(CrimsonRenderers.CultistRenderer.lineRenders > beams
                    && CrimsonRenderers.CultistRenderer.lastLineQuality == 16f,
                    "quality32 restores actual cultist beam at half quality16");
            LiquidDeathAudit.shot(mc, "golem-link-quality32.png"); WarpClientConfig.GOLEM_LINK_QUALITY.set(oldQuality);
            // Flight is switched off on the server; restored then lets the check at tick 800 pass.
            server.execute(() -> { ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                p.getAbilities().flying = false; p.onUpdateAbilities(); restored = true; });
        }
        if (ticks == 800) {
            check(restored, "original client preference restored");
            System.out.println("TC4_GOLEM_LINK ALL PASS bell ribbons, preserved marker overlays and shared ritual beam quality");
            mc.stop();
        }
    }
}

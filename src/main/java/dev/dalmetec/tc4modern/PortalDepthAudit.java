/*
 * Runs a scripted scene check on client ticks, only when the system property
 * tc4modern.portalDepthAuditOnly is true. After a player and level exist it counts ticks, and at
 * fixed ticks it sets the render distance, makes the player a flying creative player and moves
 * them, and builds an outer portal between two obelisk body blocks. It then places a banner
 * behind, in front of and at the edge of the portal, with a screenshot for each, and finally stops
 * the client. World edits run on the integrated server thread through server.execute, and the
 * volatile ready flag reports to the client thread that the build task has run.
 */
package dev.dalmetec.tc4modern;

import java.util.UUID;

import net.minecraft.client.Minecraft;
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

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class PortalDepthAudit {
    /**
     * A failure throws out of the tick handler with a FAIL prefix; a success prints a PASS line.
     */
    static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(
                "TC4_PORTAL_DEPTH FAIL " + message);
        System.out.println("TC4_PORTAL_DEPTH PASS " + message);
    }

    /**
     * Counts only ticks where the property is set and a player and level exist, so the schedule
     * starts from world join.
     */
    static int ticks;
    static final BlockPos BASE = new BlockPos(1040, 161, -160);
    /**
     * Written by the server-thread build task and read on the client thread at tick 250.
     */
    static volatile boolean ready;

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.portalDepthAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID uuid = mc.player.getUUID();
        if (ticks == 1) mc.options.renderDistance().set(3);
        if (ticks == 20) server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            player.setGameMode(GameType.CREATIVE);
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            // Places the player at the block's centre on x, 1.12 below it and five blocks north,
            // with yaw 0 facing south toward the portal.
            player.connection.teleport(BASE.getX()+.5, BASE.getY()-1.12,
                    BASE.getZ()-5, 0, 0);
        });
        if (ticks == 130) server.execute(() -> {
            ServerLevel level = server.overworld();
            // Clears a 13 by 14 by 8 box around BASE with a stone floor at dy = -3; flag 3
            // notifies neighbours and sends the change to clients.
            for (int dx = -6; dx <= 6; dx++) for (int dz = -7; dz <= 6; dz++)
                for (int dy = -3; dy <= 4; dy++)
                    level.setBlock(BASE.offset(dx, dy, dz),
                            (dy == -3 ? Blocks.STONE : Blocks.AIR)
                                    .defaultBlockState(), 3);
            level.setDayTime(6000);
            level.setBlock(BASE.above(), CrimsonContent.OBELISK_BODY.get()
                    .defaultBlockState(), 3);
            level.setBlock(BASE.below(), CrimsonContent.OBELISK_BODY.get()
                    .defaultBlockState(), 3);
            level.setBlock(BASE, OuterPortal.BLOCK.get().defaultBlockState(), 3);
            // Directly south of the portal, on the far side from the player.
            level.setBlock(BASE.south(), CrimsonContent.BANNER.get()
                    .defaultBlockState(), 3);
            ready = true;
        });
        if (ticks == 250) {
            // Needs both the finished build task and the portal block entity present in the client
            // level.
            check(ready && mc.level.getBlockEntity(BASE) instanceof OuterPortal.Portal,
                    "actual open portal and banner behind it loaded");
            // Hide the HUD for the screenshots.
            mc.options.hideGui = true;
            // Runs with tc4modern.portalBaseline set get a -baseline file name.
            LiquidDeathAudit.shot(mc, "portal-banner-behind"
                    + (Boolean.getBoolean("tc4modern.portalBaseline")
                            ? "-baseline" : "") + ".png");
        }
        if (ticks == 280) server.execute(() -> {
            ServerLevel level = server.overworld();
            level.removeBlock(BASE.south(), false);
            // North puts the banner between the player and the portal.
            level.setBlock(BASE.north(), CrimsonContent.BANNER.get()
                    .defaultBlockState(), 3);
        });
        if (ticks == 350) {
            LiquidDeathAudit.shot(mc, "portal-banner-front"
                    + (Boolean.getBoolean("tc4modern.portalBaseline")
                            ? "-baseline" : "") + ".png");
        }
        if (ticks == 380) server.execute(() -> {
            ServerLevel level = server.overworld();
            level.removeBlock(BASE.north(), false);
            // South-east puts the banner diagonal to the portal, beside its edge.
            level.setBlock(BASE.south().east(), CrimsonContent.BANNER.get()
                    .defaultBlockState(), 3);
        });
        if (ticks == 450) {
            LiquidDeathAudit.shot(mc, "portal-banner-edge"
                    + (Boolean.getBoolean("tc4modern.portalBaseline")
                            ? "-baseline" : "") + ".png");
        }
        if (ticks == 550) {
            mc.options.hideGui = false;
            System.out.println("TC4_PORTAL_DEPTH ALL PASS "
                    + "actual behind/front/transparent-edge scenes captured");
        }
        if (ticks == 650) mc.stop();
    }
}

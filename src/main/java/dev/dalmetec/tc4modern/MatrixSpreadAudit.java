/*
 * A client-side script, switched on by tc4modern.matrixSpreadAudit, has the server prepare an
 * infusion matrix at tick 60. From then on, each tick it forces the matrix's instability to -100,
 * syncs it, and holds the player in front of it. At ticks 200 and 230 it takes screenshots and
 * prints the client's copy of instability, startUp and craftCount. It stops the client at tick
 * 235.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class MatrixSpreadAudit {
    static int ticks;

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        if (!Boolean.getBoolean("tc4modern.matrixSpreadAudit")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        var s = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        ticks++;
        if (mc.screen != null) mc.setScreen(null);
        if (ticks == 60) s.execute(() -> {
            var p = s.getPlayerList().getPlayer(id);
            InfusionAudit.prepare(p);
        });
        // Applied on the server thread every tick and followed by sync so the client copy matches;
        // the upper bound of 400 is never reached because the client stops at 235.
        if (ticks > 60 && ticks < 400 && InfusionAudit.prepared) s.execute(() -> {
            var p = s.getPlayerList().getPlayer(id);
            if (p == null) return;
            // Re-forced every tick because this tick handler sets instability directly rather than
            // through any setter.
            InfusionAudit.matrix.logic.instability = -100;
            InfusionAudit.matrix.sync();
            var c = InfusionAudit.POS.getCenter();
            p.connection.teleport(c.x, c.y - 1.62, c.z - 2.4, 0, 0);
        });
        if (ticks == 200 || ticks == 230) {
            LiquidDeathAudit.shot(mc, "matrix-spread-" + ticks + ".png");
            // When no block entity is present each printed field shows "?" instead of a value.
            var t = (InfusionContent.MatrixEntity) mc.level.getBlockEntity(InfusionAudit.POS);
            System.out.println("TC4_MATRIX_SPREAD client instability "
                    + (t == null ? "?" : t.logic.instability)
                    + " startUp " + (t == null ? "?" : t.startUp)
                    + " craftCount " + (t == null ? "?" : t.craftCount));
        }
        if (ticks == 235) mc.stop();
    }
}

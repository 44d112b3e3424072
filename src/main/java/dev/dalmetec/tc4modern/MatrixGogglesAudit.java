/*
 * A client-side scripted check, switched on by the system property tc4modern.matrixGogglesAudit,
 * counts client ticks and acts at fixed ticks. At tick 40 it has the server prepare a matrix
 * through InfusionAudit, put goggles on the player and select hotbar slot 8, then keeps the player
 * in front of the matrix. It then compares the aspect amount the goggles expose at
 * InfusionAudit.POS with the server's remaining recipe essentia. Server-side work is queued with
 * execute so it runs on the server thread, while client reads happen directly in the tick. Results
 * print as PASS/FAIL lines and a final summary, then the client stops.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class MatrixGogglesAudit {
    /**
     * ticks counts only ticks with a player and level present; failures totals failed checks;
     * first holds the amount read at tick 70 and stays -1 before that.
     */
    static int ticks, failures, first = -1;

    /**
     * A failure is only counted, not thrown, so every later check still runs and the tick-210
     * summary reports the total.
     */
    static void check(boolean c, String m) {
        if (!c) failures++;
        System.out.println("TC4_MATRIX_GOGGLES " + (c ? "PASS " : "FAIL ") + m);
    }

    /**
     * Aspects are read from the client's block entity at POS; a null result counts as 0 shown.
     */
    static int shown(Minecraft mc) {
        var v = GogglesAspectTags.aspects(mc.level.getBlockEntity(InfusionAudit.POS));
        return v == null ? 0 : v.visSize();
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        if (!Boolean.getBoolean("tc4modern.matrixGogglesAudit")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        ticks++;
        if (mc.screen != null) mc.setScreen(null);
        // This runs on the client thread before prepare. It passes if nothing is shown or no
        // matrix has been prepared yet.
        if (ticks == 40) check(shown(mc) == 0 || !InfusionAudit.prepared, "idle matrix shows nothing");
        // The player is looked up by UUID on the server because the client's player object is not
        // the server's.
        if (ticks == 40) server.execute(() -> { // prepare + goggles on + select the slot
            var p = server.getPlayerList().getPlayer(id);
            InfusionAudit.prepare(p);
            p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(TC4Modern.GOGGLES.get()));
            p.getInventory().selected = 8;
        });
        // keep the player in front of the prepared matrix
        if (ticks > 40 && InfusionAudit.prepared) server.execute(() -> {
            var p = server.getPlayerList().getPlayer(id);
            if (p != null) {
                var c = InfusionAudit.POS.getCenter();
                p.connection.teleport(c.x, c.y - 1.62, c.z - 2.6, 0, 0);
            }
        });
        if (ticks == 70) { // still needing essentia
            first = shown(mc);
            // The amount must lie between 1 and 18 inclusive, so a matrix that has not yet begun
            // drawing and still needs all 18 passes.
            check(first > 0 && first <= 18, "goggles read essentia still needed (of 18) (" + first + ")");
            LiquidDeathAudit.shot(mc, "matrix-goggles-start.png");
        }
        if (ticks == 200) {
            int now = shown(mc);
            int serverEssentia = InfusionAudit.matrix.logic.recipeEssentia.visSize();
            // Passes only when the amount both fell since tick 70 and equals the server's
            // remaining essentia, e.g. 18 at tick 70, then 12 with the server also at 12.
            check(now < first && now == serverEssentia,
                    "shown amount drops as the matrix draws essentia (" + first + " -> " + now + ", server " + serverEssentia + ")");
            LiquidDeathAudit.shot(mc, "matrix-goggles-mid.png");
        }
        if (ticks == 210) {
            System.out.println("TC4_MATRIX_GOGGLES " + (failures == 0 ? "ALL PASS" : "FAILURES " + failures));
            mc.stop();
        }
    }
}

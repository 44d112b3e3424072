/*
 * Draws a dial of primal vis gauges for the wand in the player's main hand, after the GUI renders,
 * unless there is no player, the GUI is hidden or a screen is open. Each frame it reads the wand's
 * current amounts and compares them with a snapshot kept per hotbar slot. That snapshot is
 * refreshed at most once a second, and the comparison picks the rise or fall marks. Every
 * transform is pushed and popped in matched pairs, so each gauge's rotation stays local. The Y
 * offset it used is left in lastDialY.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

import thaumcraft.api.aspects.Aspect;

/** Draws the wand's aspect gauges on RenderGuiEvent.Post. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class WandHud {
    private WandHud() {}

    static final ResourceLocation HUD = AlchemyContent.id("textures/gui/hud.png");

    /**
     * Snapshot of primal amounts keyed by hotbar slot index, in the same order as
     * Aspect.getPrimalAspects().
     */
    private static final Map<Integer, int[]> OLD = new HashMap<>();
    /**
     * One timer is shared by all slots, so when it expires only the slot held at that moment is
     * re-snapshotted.
     */
    private static long nextSync;
    /** Screen-space Y the dials were last drawn at (-1 = not drawn yet). */
    static int lastDialY = -1;

    private static void quad(net.minecraft.client.gui.GuiGraphics g, int x, int y, int u, int v, int w, int h) {
        // The two 256 values give the texture sheet size used to turn u and v into UV coordinates.
        g.blit(HUD, x, y, u, v, w, h, 256, 256);
    }

    @SubscribeEvent
    static void render(net.neoforged.neoforge.client.event.RenderGuiEvent.Post event) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        var player = mc.player;
        if (player == null || mc.options.hideGui || mc.screen != null) return;
        var wand = player.getMainHandItem();
        if (!WandData.isWand(wand)) return;

        var primals = Aspect.getPrimalAspects();
        int[] now = new int[primals.size()];
        for (int i = 0; i < now.length; i++) now[i] = WandData.get(wand, primals.get(i));
        int slot = player.getInventory().selected;
        long time = System.currentTimeMillis();
        // Record old amounts every second.
        if (!OLD.containsKey(slot) || nextSync <= time) {
            OLD.put(slot, now.clone());
            nextSync = time + 1000L;
        }
        // An amount that changed within the last second differs from this snapshot, and that
        // difference drives the delta marks below.
        int[] old = OLD.get(slot);

        var g = event.getGuiGraphics();
        var pose = g.pose();
        pose.pushPose();
        // With dialBottom the dial sits 32 pixels above the bottom edge; otherwise it sits at the
        // top, y 0.
        lastDialY = WarpClientConfig.dialBottom() ? g.guiHeight() - 32 : 0;
        pose.translate(0, lastDialY, 0);
        RenderSystem.enableBlend();

        // Dial frame at half scale.
        pose.pushPose();
        pose.scale(0.5f, 0.5f, 0.5f);
        // The 64x64 frame region is drawn at half scale, so it covers 32x32 on screen, and its
        // center is at (16,16).
        quad(g, 0, 0, 0, 0, 64, 64);
        pose.popPose();

        // Gauges pivot at the frame's center.
        pose.translate(16, 16, 0);
        int max = WandData.capacity(wand);
        var focusItem = FociContent.getFocusItem(wand);
        var focus = focusItem.getItem() instanceof FociContent.Focus f ? f : null;

        for (int count = 0; count < primals.size(); count++) {
            var aspect = primals.get(count);
            int amt = now[count];
            pose.pushPose();
            // Away from the bottom of the screen the dials are turned 90°.
            if (!WarpClientConfig.dialBottom()) {
                pose.mulPose(Axis.ZP.rotationDegrees(90f));
            }
            // Gauges fan out in 24° steps starting at -15°, so gauges 0, 1 and 2 sit at -15°, 9°
            // and 33°.
            pose.mulPose(Axis.ZP.rotationDegrees(-15 + count * 24));
            pose.translate(0, -32, 0);
            pose.scale(0.5f, 0.5f, 0.5f);
            // Bar height runs from 0 to 30 texture pixels: amt 2500 with max 5000 gives 15. A
            // capacity of zero or less gives an empty bar and avoids dividing by zero.
            int loc = max <= 0 ? 0 : (int) (30.0f * amt / max);
            // Fill tinted with the aspect's colour.
            int c = aspect.getColor();
            // Flushes the queued draws first, so the earlier quads are not drawn with the tint set
            // next.
            g.flush();
            RenderSystem.enableBlend();
            // Unpacks 0xRRGGBB into 0–1 floats and applies 0.8 alpha.
            g.setColor((c >> 16 & 255) / 255f, (c >> 8 & 255) / 255f,
                    (c & 255) / 255f, 0.8f);
            // The fill's top moves up as loc grows while its bottom stays at y 35.
            quad(g, -4, 35 - loc, 104, 0, 8, loc);
            // Resets the tint to white, so the bar frame and the marks are drawn untinted.
            g.setColor(1f, 1f, 1f, 1f);
            quad(g, -8, -3, 72, 0, 16, 42);
            // The focus-cost mark sits ABOVE the delta mark, same column.
            int sh = 0;
            // True only when a focus is held and its vis cost uses this aspect.
            boolean costs = focus != null && focus.getVisCost(focusItem).getAmount(aspect) > 0;
            // When the cost mark is drawn, sh pushes the delta mark 8 pixels higher, so the two
            // don't overlap.
            if (costs) { quad(g, -4, -8, 136, 0, 8, 8); sh = 8; }
            // Aspect delta mark ▲/▼ above the bar.
            if (old[count] > amt) quad(g, -4, -8 - sh, 128, 0, 8, 8);
            else if (old[count] < amt) quad(g, -4, -8 - sh, 120, 0, 8, 8);
            // Shift-held number readouts.
            if (player.isShiftKeyDown()) {
                pose.pushPose();
                pose.mulPose(Axis.ZP.rotationDegrees(-90f));
                // Shows whole hundreds through integer division: 2550 displays as "25".
                g.drawString(mc.font, "" + amt / 100, -32, -4, 0xFFFFFF);
                g.flush();
                pose.popPose();
                if (costs) {
                    float mod = WandData.craftingModifier(wand, player, aspect);
                    pose.pushPose();
                    pose.mulPose(Axis.ZP.rotationDegrees(-90f));
                    // Shows the focus cost after the wand's crafting modifier, in hundredths: cost
                    // 50 with mod 0.9 gives 0.45, shown as "0.45".
                    g.drawString(mc.font, new java.text.DecimalFormat("#####.##")
                            .format(focus.getVisCost(focusItem).getAmount(aspect) * mod / 100.0f), 8, -4, 0xFFFFFF);
                    pose.popPose();
                }
            }
            pose.popPose();
        }

        // Focus icon + cooldown seconds.
        if (focus != null) {
            pose.pushPose();
            // Offsets the item to the frame's corner and raises z to 90, so it draws over the
            // gauges.
            pose.translate(-24, -24, 90);
            g.renderItem(focusItem, 16, 16);
            pose.popPose();
            float cd = FociContent.cooldownSeconds(player);
            if (cd > 0) {
                pose.pushPose();
                // z 150 puts the cooldown text above the focus item.
                pose.translate(0, 0, 150);
                pose.scale(0.5f, 0.5f, 0.5f);
                String secs = new java.text.DecimalFormat("#######.#").format(cd) + "s";
                // Centers the text horizontally by subtracting half its width.
                g.drawString(mc.font, secs, -mc.font.width(secs) / 2, -4, 0xFFFFFF);
                pose.popPose();
            }
        }
        RenderSystem.disableBlend();
        pose.popPose();
    }
}

/*
 * Queues completed research on the client and shows the head entry for three seconds as a banner
 * that slides in at the top-left and back out, then moves to the next entry. enqueue also records
 * the research key and category in the public highlighted set, and logout empties both. started
 * holds the display start time of the head entry.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import thaumcraft.api.research.ResearchItem;

/** Shows a "Research Completed!" popup for each queued research, one at a time. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class ResearchPopup {
    private static final ResourceLocation FRAME = ResourceLocation.fromNamespaceAndPath("tc4modern", "textures/gui/original_achievement_background.png");
    private static final ArrayDeque<ResearchItem> queue = new ArrayDeque<>();
    private static long started;
    public static final Set<String> highlighted = new HashSet<>();

    private ResearchPopup() {}

    public static void enqueue(ResearchItem research) {
        // Timing starts when the first popup is queued into an empty queue.
        if (queue.isEmpty()) started = System.nanoTime();
        queue.add(research);
        highlighted.add(research.key);
        highlighted.add(research.category);
    }

    /**
     * Maps progress 0..1 to a vertical offset, and only the first and last eighth move, by
     * -36*edge^4. For example, progress 0.05 gives triangle 0.1, edge 0.6 and offset -4; from
     * 0.125 to 0.875 the offset is 0.
     */
    public static int slide(double progress) {
        double triangle = progress * 2;
        if (triangle > 1) triangle = 2 - triangle;
        double edge = Math.max(0, 1 - triangle * 4);
        return -(int)(edge * edge * edge * edge * 36);
    }

    @SubscribeEvent public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || queue.isEmpty()) return;
        long now = System.nanoTime();
        double progress = (now - started) / 3_000_000_000.0;
        // Once the head's three seconds have passed it is dropped and the next entry starts now,
        // so this frame draws nothing.
        if (progress < 0 || progress > 1) { queue.remove(); started = queue.isEmpty() ? 0 : now; return; }
        ResearchItem research = queue.peek();
        GuiGraphics gui = event.getGuiGraphics();
        int y = slide(progress);
        gui.blit(FRAME, 0, y, 96, 202, 160, 32, 256, 256);
        gui.drawString(mc.font, "Research Completed!", 30, y + 7, 0xFFFFFF00, false);
        String name = research.getName();
        int width = mc.font.width(name);
        if (width <= 125) gui.drawString(mc.font, name, 30, y + 18, 0xFFFFFFFF, false);
        else {
            // Names wider than 125 pixels are shrunk to fit; width 250 gives scale 0.5 and a y
            // offset of 16 + 4.
            float scale = 125f / width;
            gui.pose().pushPose();
            gui.pose().translate(30, y + 16 + 2 / scale, 0);
            gui.pose().scale(scale, scale, 1);
            gui.drawString(mc.font, name, 0, 0, 0xFFFFFFFF, false);
            gui.pose().popPose();
        }
        ThaumonomiconScreen.drawResearchIcon(gui, research, 8, y + 8);
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        queue.clear();
        highlighted.clear();
        started = 0;
    }
}

/*
 * Draws the client's notification queue in the bottom-right corner after each GUI render, one row
 * per entry up to the configured maximum, and clears the queue on logout. Times are wall-clock
 * milliseconds. An entry whose created time is still ahead is arriving, and one within delay of
 * expiring fades out. displayed counts the rows drawn in the latest frame.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class ResearchNotificationHud {
    static int displayed;
    private ResearchNotificationHud() {}

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientKnowledge.notifications.clear();
    }

    @SubscribeEvent public static void render(RenderGuiEvent.Post event) { draw(event.getGuiGraphics()); }

    public static void draw(GuiGraphics gui) {
        displayed = 0;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        long time = System.nanoTime() / 1_000_000L;
        List<NotificationQueue.Entry> entries = ClientKnowledge.notifications.update(time);
        int delay = ClientKnowledge.notifications.delay();
        float shift = -8;
        // Row i sits i*8 pixels above the bottom edge, so index 0 is lowest.
        for (int i = 0; i < entries.size() && i < WarpClientConfig.notificationMax(); i++) {
            displayed++;
            NotificationQueue.Entry entry = entries.get(i);
            int alpha = 255;
            // Only the newest row fades in: with delay 400 and 50 ms left, alpha drops by
            // 50/100*240 to 135.
            if (i == entries.size() - 1 && entry.created() > time) alpha -= (int)((entry.created() - time) / (float)(delay / 4) * 240);
            // In the last delay ms, alpha falls from 255 toward 15 and shift shrinks toward 0.
            // Delay 400 with 200 ms left gives alpha 135 and a shift of about -4.2. shift is not
            // reset per row, so later rows keep it.
            if (entry.expire() < time + delay) { alpha = (int)(255 - (time + delay - entry.expire()) / (float)delay * 240); shift = -8 * (alpha / 255.0f); }
            int size = mc.font.width(entry.text()) / 2;
            gui.pose().pushPose();
            gui.pose().translate(gui.guiWidth() - size - 10, gui.guiHeight() - i * 8 + shift, 0);
            gui.pose().scale(0.5f, 0.5f, 0.5f);
            // Alpha is halved into the top byte of the ARGB color.
            gui.drawString(mc.font, entry.text(), -4, -8, (alpha / 2 << 24) | 0xffffff, true);
            gui.pose().popPose();
            if (entry.image() != null) {
                int c = entry.color();
                gui.pose().pushPose();
                gui.pose().translate(gui.guiWidth() - 9, gui.guiHeight() - i * 8 + shift - 6, 0);
                gui.pose().scale(1 / 32f, 1 / 32f, 1);
                RenderSystem.enableBlend();
                // Tints the icon by the entry color at half the row alpha; resetting the color
                // afterwards keeps later draws untinted.
                gui.setColor((c >> 16 & 255) / 255f, (c >> 8 & 255) / 255f, (c & 255) / 255f, alpha / 511f);
                gui.blit(entry.image(), 0, 0, 0, 0, 256, 256, 256, 256);
                gui.setColor(1, 1, 1, 1);
                gui.pose().popPose();
            }
            if (i == entries.size() - 1 && entry.created() > time) {
                // scale falls from 1 to 0 as arrival nears. The sparkle shrinks and slides left by
                // up to size*3, cycling 16 frames by tick count.
                float scale = (float)(entry.created() - time) / (delay / 4);
                int arrivalAlpha = 255 - (int)(scale * 240);
                gui.pose().pushPose();
                gui.pose().translate(gui.guiWidth() - 5 - 8 * scale - (1 - scale) * (1 - scale) * (1 - scale) * size * 3, gui.guiHeight() - i * 8 + shift - 2 - 8 * scale, 0);
                gui.pose().scale(scale, scale, scale);
                gui.setColor(1, 1, 1, 0.5f - arrivalAlpha / 511f);
                // finally restores color and pose even if the blit throws.
                try {
                    int frame = (mc.player.tickCount + i * 3) % 16;
                    gui.blit(ResourceLocation.fromNamespaceAndPath("tc4modern", "textures/misc/particles.png"),
                            0, 0, frame * 16, 80, 16, 16, 256, 256);
                } finally {
                    gui.setColor(1, 1, 1, 1);
                    gui.pose().popPose();
                }
            }
        }
    }
}

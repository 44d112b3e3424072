/*
 * Draws a GUI overlay while either hand holds a thaumometer, with no screen open and the GUI
 * shown. It has three parts: a row of the target's aspects below the crosshair, drawn only once
 * the target is scanned; a scan progress bar while the thaumometer is in use; and a timed status
 * line. The aspect row and the bar are skipped when the in-hand screen is already showing the
 * readout, as signalled by ThaumometerFirstPerson.readoutVisible.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import thaumcraft.api.aspects.Aspect;

/** Screen overlay while a thaumometer is held: known aspects, scan progress and status line. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class ThaumometerHud {
    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.screen != null || mc.options.hideGui) return;
        if (!(mc.player.getMainHandItem().is(TC4Modern.THAUMOMETER.get())
                || mc.player.getOffhandItem().is(TC4Modern.THAUMOMETER.get()))) return;
        var scan = ScanTarget.look(mc.player);
        var g = event.getGuiGraphics();
        int cx = mc.getWindow().getGuiScaledWidth() / 2;
        int cy = mc.getWindow().getGuiScaledHeight() / 2;
        // This is true only with a first-person camera and a main-hand thaumometer, because the
        // in-hand screen is drawn only for the main hand. An off-hand thaumometer therefore always
        // uses this overlay.
        boolean firstPerson = ThaumometerFirstPerson.readoutVisible
                && mc.options.getCameraType().isFirstPerson()
                && mc.player.getMainHandItem().is(TC4Modern.THAUMOMETER.get());
        if (scan != null && !firstPerson) {
        Map<String, Integer> aspects = scan.aspects();
        boolean known = ResearchKnowledge.isScanned(ClientKnowledge.knowledge, scan.knowledgeKey());
        if (known && !aspects.isEmpty()) {
            var sorted = aspects.entrySet().stream().sorted(Map.Entry.comparingByKey()).toList();
            // Each entry takes 28 pixels and the row is centred; with 3 aspects x starts at cx -
            // 42.
            int x = cx - sorted.size() * 28 / 2;
            for (var entry : sorted) {
                var aspect = Aspect.getAspect(entry.getKey());
                int color = aspect == null ? 0xFFFFFF : aspect.getColor();
                // Tints the icon through the shader colour using the aspect's RGB, then resets it
                // to white so later draws are not tinted.
                RenderSystem.setShaderColor(((color >> 16) & 255) / 255f,
                        ((color >> 8) & 255) / 255f, (color & 255) / 255f, 1f);
                g.blit(ResourceLocation.fromNamespaceAndPath(
                        "tc4modern", "textures/aspects/" + entry.getKey() + ".png"),
                        x, cy + 38, 0, 0, 16, 16, 16, 16);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                g.drawString(mc.font, Integer.toString(entry.getValue()), x + 17, cy + 44, 0xFFFFFF);
                x += 28;
            }
        }
        }
        // Scan progress bar, hidden while the in-hand screen shows the readout.
        if (!firstPerson && mc.player.isUsingItem()
                && mc.player.getUseItem().is(TC4Modern.THAUMOMETER.get())) {
            // The bar advances 4 pixels per use tick and reaches its 80-pixel cap after 20 ticks,
            // filling from cx - 40 to cx + 40 inside the 82-pixel background.
            int progress = Math.min(80, mc.player.getTicksUsingItem() * 80 / 20);
            g.fill(cx - 41, cy + 62, cx + 41, cy + 68, 0xCC241C35);
            g.fill(cx - 40, cy + 63, cx - 40 + progress, cy + 67, 0xFFB597E8);
        }
        // Status line until its expiry time.
        if (!ClientKnowledge.status.isEmpty() && System.nanoTime() < ClientKnowledge.messageUntil) {
            // Statuses prefixed "missing:" (8 characters) or "combined:" (9 characters) pass the
            // rest of the string as the translation argument; any other status is used directly as
            // the key suffix.
            g.drawCenteredString(mc.font, ClientKnowledge.status.startsWith("missing:")
                    ? Component.translatable("hud.tc4modern.missing",
                    ClientKnowledge.status.substring(8))
                    : ClientKnowledge.status.startsWith("combined:")
                    ? Component.translatable("hud.tc4modern.combined",
                    ClientKnowledge.status.substring(9))
                    : Component.translatable("hud.tc4modern." + ClientKnowledge.status), cx, cy + 80, 0xEADCB4);
        }
    }
}

package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * The dark purple vignette that pulses over the screen when a warp event strikes, alongside
 * {@link WarpClientFog} and {@link WarpPostEffects}.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class WarpVignette {
    private WarpVignette() {
    }

    static final ResourceLocation VIGNETTE = ResourceLocation.withDefaultNamespace("textures/misc/vignette.png");
    /** Ticks one pulse lasts. */
    static final int PULSE_TICKS = 40;

    /** Ticks left of the current pulse; 0 when none shows. */
    static int pulse;

    /** Starts a full pulse, replacing any that is fading. */
    public static void eventPulse() {
        pulse = PULSE_TICKS;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (pulse > 0 && !Minecraft.getInstance().isPaused()) pulse--;
    }

    /** Strength rises fast and falls slowly: full a quarter of the way in, zero at the end. */
    static float strength(float partial) {
        float left = Math.max(0.0F, pulse - partial) / PULSE_TICKS;
        return left > 0.75F ? (1.0F - left) * 4.0F : left / 0.75F;
    }

    @SubscribeEvent
    static void render(RenderGuiEvent.Post event) {
        if (pulse <= 0 || Minecraft.getInstance().options.hideGui) return;
        float strength = strength(event.getPartialTick().getGameTimeDeltaPartialTick(false));
        GuiGraphics gui = event.getGuiGraphics();
        gui.flush();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        gui.setColor(0.3F, 0.0F, 0.4F, 0.8F * strength);
        gui.blit(VIGNETTE, 0, 0, 0.0F, 0.0F, gui.guiWidth(), gui.guiHeight(), gui.guiWidth(), gui.guiHeight());
        gui.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    @SubscribeEvent
    static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        pulse = 0;
    }
}

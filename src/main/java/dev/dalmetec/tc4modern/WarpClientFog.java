/*
 * Keeps one sphere-fog state on the client and advances it on each client tick while a player
 * exists and the game is unpaused. During fog rendering, an active state with positive density
 * replaces the fog planes and shape. Logging out swaps in a fresh state, so nothing carries over
 * to the next session.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.shaders.FogShape;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/// Drives original Thaumcraft's sphere-fog state on the physical client.
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class WarpClientFog {
  private static WarpFogState state = new WarpFogState();

  private WarpClientFog() {}

  /**
   * Logout replaces the instance, so callers should re-read through here rather than keep the
   * returned object.
   */
  public static WarpFogState state() {
    return state;
  }

  @SubscribeEvent
  public static void tick(ClientTickEvent.Pre event) {
    var minecraft = Minecraft.getInstance();
    if (minecraft.player != null && !minecraft.isPaused()) state.tick();
  }

  @SubscribeEvent
  public static void renderFog(ViewportEvent.RenderFog event) {
    if (!state.active() || state.density() <= 0f) return;
    // Near plane is the negated density and far plane a fixed -420; canceling the event is what
    // makes NeoForge apply these edited values.
    event.setNearPlaneDistance(-state.density());
    event.setFarPlaneDistance(-420f);
    event.setFogShape(FogShape.SPHERE);
    event.setCanceled(true);
  }

  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
    state = new WarpFogState();
  }
}

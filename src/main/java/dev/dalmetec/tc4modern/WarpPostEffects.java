/*
 * Applies screen-wide post-processing shader chains on the client while the local player has any
 * of four warp effects. Each GUI render pass checks the four effects. It builds the chain for each
 * active effect from a JSON under shaders/post on first use, resizes it when the window size
 * changes, and processes it. Chains for effects that have ended are closed. CHAINS, FAILED, width
 * and height are static state shared by render, logout and the resource-reload listener, and each
 * of these can clear that state through reset.
 */
package dev.dalmetec.tc4modern;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class WarpPostEffects {
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Index order must match the active array in render: desaturatetc pairs with DEATH_GAZE,
     * blurtc with BLURRED_VISION, hunger with UNNATURAL_HUNGER and sunscorned with SUN_SCORNED.
     */
    private static final String[] NAMES = {"desaturatetc", "blurtc", "hunger", "sunscorned"};
    private static final PostChain[] CHAINS = new PostChain[NAMES.length];
    /**
     * Marks a chain whose load threw, so render does not try to rebuild it on every frame until
     * the effect ends or reset runs.
     */
    private static final boolean[] FAILED = new boolean[NAMES.length];
    /**
     * Window size from the previous processed frame; reset sets it to zero, so the next frame
     * always counts as a size change.
     */
    private static int width;
    private static int height;

    private WarpPostEffects() {
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Pre event) {
        var minecraft = Minecraft.getInstance();
        // Without a player, a level or enabled shaders, every chain is released so no GPU
        // resources stay open.
        if (minecraft.player == null || minecraft.level == null || !WarpClientConfig.shaders()) {
            reset();
            return;
        }
        var active = new boolean[]{
                minecraft.player.hasEffect(WarpEffects.DEATH_GAZE),
                minecraft.player.hasEffect(WarpEffects.BLURRED_VISION),
                minecraft.player.hasEffect(WarpEffects.UNNATURAL_HUNGER),
                minecraft.player.hasEffect(WarpEffects.SUN_SCORNED)
        };
        var nextWidth = minecraft.getWindow().getWidth();
        var nextHeight = minecraft.getWindow().getHeight();
        for (var index = 0; index < CHAINS.length; index++) {
            // Clearing FAILED here lets a shader that failed once be retried the next time its
            // effect starts.
            if (!active[index]) {
                close(index);
                FAILED[index] = false;
                continue;
            }
            if (CHAINS[index] == null && !FAILED[index]) {
                try {
                    CHAINS[index] = new PostChain(minecraft.getTextureManager(), minecraft.getResourceManager(), minecraft.getMainRenderTarget(),
                            ResourceLocation.fromNamespaceAndPath("tc4modern", "shaders/post/" + NAMES[index] + ".json"));
                    CHAINS[index].resize(nextWidth, nextHeight);
                } catch (Exception exception) {
                    close(index);
                    FAILED[index] = true;
                    LOG.error("Failed to load original warp shader {}", NAMES[index], exception);
                }
            }
            if (CHAINS[index] != null) {
                // A chain created this frame during a size change is resized twice, which is
                // harmless.
                if (width != nextWidth || height != nextHeight)
                    CHAINS[index].resize(nextWidth, nextHeight);
                CHAINS[index].process(event.getPartialTick().getGameTimeDeltaPartialTick(true));
            }
        }
        // Stored only after the loop so that every chain compares against the same previous size.
        width = nextWidth;
        height = nextHeight;
        // Processing a chain binds its own render targets, so the main target is rebound for the
        // GUI drawing that follows this handler.
        minecraft.getMainRenderTarget().bindWrite(true);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut ignored) {
        reset();
    }

    /**
     * Registered on the mod bus, where the reload-listener event fires; after every resource
     * reload all chains are dropped and then rebuilt from the new resources.
     */
    @EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((ResourceManagerReloadListener) manager -> reset());
        }
    }

    /**
     * Closes and clears one slot, and does nothing when the slot is already empty.
     */
    private static void close(int index) {
        if (CHAINS[index] != null) {
            CHAINS[index].close();
            CHAINS[index] = null;
        }
    }

    public static void reset() {
        for (var index = 0; index < CHAINS.length; index++) {
            close(index);
            FAILED[index] = false;
        }
        height = 0;
        width = 0;
    }
}

/*
 * Registers an uncommon single-stack item. On the client, while that item is in the main hand and
 * no screen is open, it draws a warp gauge in the top-left corner. The gauge stacks temporary,
 * sticky and permanent warp from PlayerWarp from the top down in a 48-pixel column. A frame is
 * then drawn over it, plus a marker once total warp reaches 100.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class SanityChecker {
    public static final DeferredHolder<Item, Item> ITEM = DeferredHolder.create(Registries.ITEM, AlchemyContent.id("sanity_checker"));

    @EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
    static final class Registration {
        @SubscribeEvent
        static void register(RegisterEvent e) {
            // Registered under the id ITEM already holds, so ITEM.get() resolves to this item
            // after registration.
            e.register(Registries.ITEM, h -> h.register(ITEM.getId(), new Item(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON))));
        }
    }

    @EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
    static final class Hud {
        static int rendered;

        /**
         * Samples the wand HUD texture as a 256 by 256 sheet.
         */
        static void quad(GuiGraphics g, int x, int y, int u, int v, int w, int h) { g.blit(WandHud.HUD, x, y, u, v, w, h, 256, 256); }

        @SubscribeEvent
        static void render(RenderGuiEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            if (player == null || mc.options.hideGui || mc.screen != null || !player.getMainHandItem().is(ITEM.get())) return;
            GuiGraphics g = event.getGuiGraphics();
            WarpState warp = PlayerWarp.load(player);
            float tw = warp.total();
            int p = warp.get(WarpState.Kind.PERMANENT), s = warp.get(WarpState.Kind.STICKY), t = warp.get(WarpState.Kind.TEMPORARY);
            RenderSystem.enableBlend(); quad(g, 1, 1, 152, 0, 20, 76);
            // Scale the bars down so that a total warp above 100 still fits the gauge.
            float mod = 1.0F;
            if (tw > 100.0F) { mod = 100.0F / tw; tw = 100.0F; }
            // Empty space above the bars. With total warp 60 it is (int)(40 / 100 × 48) = 19
            // pixels.
            int gap = (int) ((100.0F - tw) / 100.0F * 48.0F);
            // With temporary 10 and sticky 20 the bars are 4 and 9 pixels. With total 200 the
            // factor 0.5 turns temporary 50 into 12.
            int wt = (int) (t / 100.0f * 48.0F * mod), ws = (int) (s / 100.0f * 48.0F * mod);
            // The source v matches the screen offset, so each bar shows the texture slice behind
            // its place in the column.
            if (t > 0) { g.setColor(1.0F, 0.5F, 1.0F, 1.0F); quad(g, 7, 21 + gap, 200, gap, 8, wt); }
            if (s > 0) { g.setColor(0.75F, 0.0F, 0.75F, 1.0F); quad(g, 7, 21 + wt + gap, 200, wt + gap, 8, ws); }
            // Permanent warp fills whatever remains to the column bottom: 48 − 32 = 16 pixels in
            // the example above.
            if (p > 0) { g.setColor(0.5F, 0.0F, 0.5F, 1.0F); quad(g, 7, 21 + wt + ws + gap, 200, wt + ws + gap, 8, 48 - (wt + ws + gap)); }
            g.setColor(1, 1, 1, 1); quad(g, 1, 1, 176, 0, 20, 76);
            // Since tw is clamped above, this marker shows for any total of 100 or more.
            if (tw >= 100.0F) quad(g, 1, 1, 216, 0, 20, 16);
            rendered++;
        }
    }
}

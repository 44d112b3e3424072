/*
 * Registers a client-only custom renderer for the aura node item and draws it as node layers. The
 * renderer is created on the first request and then reused. renderByItem builds layers from the
 * stack's aspects using wall-clock time, then draws each layer as a textured quad sampling one
 * 1/32 cell.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import thaumcraft.api.nodes.NodeType;
import thaumcraft.common.lib.vis.NodeVisuals;

/**
 * Renders the aura-node block item from its aspects as camera-facing node
 * layers, without a beam.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class AuraNodeItemRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * Private, so instances come only from the registered extension.
     */
    private AuraNodeItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(),
                Minecraft.getInstance().getEntityModels());
    }

    @SubscribeEvent
    public static void register(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            private AuraNodeItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (this.renderer == null) this.renderer = new AuraNodeItemRenderer();
                return this.renderer;
            }
        }, (Item) TC4Modern.AURA_NODE_ITEM.get());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poses,
                             MultiBufferSource buffers, int ignored1, int ignored2) {
        Minecraft mc = Minecraft.getInstance();
        // Turns wall-clock time into 20 ticks per second. For example, 1e11 ns gives 2000, and the
        // modulo keeps the value within int range.
        int ticks = (int) ((System.nanoTime() / 50_000_000L) % 1_000_000L);
        // The item is treated as a NORMAL node with no modifier, at distance 0 and range 64, with
        // the thaumometer view on.
        List<NodeVisuals.Layer> layers = NodeVisuals.layers(System.nanoTime(), 0, ticks, 0.0,
                64.0, true, AuraNodeItem.aspects(stack), NodeType.NORMAL, null);

        poses.pushPose();
        poses.translate(0.5, 0.5, 0.5);
        // GUI icons stay flat; in hand or in the world the quads face the camera.
        if (context != ItemDisplayContext.GUI) {
            poses.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        }
        for (NodeVisuals.Layer layer : layers) {
            poses.pushPose();
            VertexConsumer builder = buffers.getBuffer(NodeRenderTypes.get(layer.additive(), false));
            // The quad spans ±scale, so the 0.48 factor keeps a scale-1 layer inside the block.
            float scale = layer.scale() * 0.48f;
            float u0 = layer.frame() / 32.0f;
            float v0 = layer.strip() / 32.0f;
            int color = layer.color();
            // Alpha is quartered for strip 0, halved otherwise, and capped at 255. For example, a
            // layer alpha of 1.0 gives 63 on strip 0 and 127 elsewhere.
            int alpha = Math.min(255, (int) (255.0f * layer.alpha()
                    * (layer.strip() == 0 ? 0.25f : 0.5f)));
            // Each corner is x, y, then u and v offsets within the cell; the bottom corners take v
            // = 1.
            float[][] corners = {
                    {-1.0f, -1.0f, 0.0f, 1.0f},
                    {1.0f, -1.0f, 1.0f, 1.0f},
                    {1.0f, 1.0f, 1.0f, 0.0f},
                    {-1.0f, 1.0f, 0.0f, 0.0f}
            };
            for (float[] corner : corners) {
                builder.addVertex(poses.last(), corner[0] * scale, corner[1] * scale, 0.0f)
                        .setColor((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha)
                        .setUv(u0 + corner[2] / 32.0f, v0 + corner[3] / 32.0f);
            }
            poses.popPose();
        }
        poses.popPose();
    }
}

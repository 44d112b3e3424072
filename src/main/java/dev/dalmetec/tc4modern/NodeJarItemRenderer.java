/*
 * Client-side item renderer for the node jar: it draws the jar's baked model and then the stored
 * node as textured quads. During model baking the jar's inventory model is saved in base and
 * replaced by a wrapper marked as custom-rendered, so the game calls renderByItem for it. The
 * client-extension hook supplies a single renderer, created the first time it is requested. Until
 * baking sets base, nothing draws.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.nodes.NodeModifier;
import thaumcraft.api.nodes.NodeType;
import thaumcraft.common.lib.vis.NodeVisuals;

@EventBusSubscriber(value = Dist.CLIENT, modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class NodeJarItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Holds the unwrapped inventory model, so renderByItem can draw the glass without recursing
     * into the wrapper.
     */
    private static BakedModel base;

    private NodeJarItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @SubscribeEvent
    static void model(ModelEvent.ModifyBakingResult event) {
        var id = new ModelResourceLocation(AlchemyContent.id("node_jar"), "inventory");
        base = event.getModels().get(id);
        // If the model is missing, nothing is wrapped and base stays null.
        if (base != null) event.getModels().put(id, new Wrapped(base));
    }

    private static final class Wrapped extends BakedModelWrapper<BakedModel> {
        Wrapped(BakedModel model) {
            super(model);
        }

        @Override
        public boolean isCustomRenderer() {
            return true;
        }

        @Override
        public BakedModel applyTransform(ItemDisplayContext context, PoseStack poses, boolean leftHand) {
            // The display transform comes from the original model, but returning the wrapper keeps
            // the custom-renderer flag in effect.
            originalModel.applyTransform(context, poses, leftHand);
            return this;
        }

        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
            return List.of(this);
        }
    }

    @SubscribeEvent
    static void item(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            private NodeJarItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is created on first request because its constructor reads the
                // game's renderers.
                if (renderer == null) renderer = new NodeJarItemRenderer();
                return renderer;
            }
        }, BasicsContent.NODE_JAR.get().asItem());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
        var mc = Minecraft.getInstance();
        if (base == null) return;

        poses.pushPose();
        poses.translate(.5, .5, .5);
        // The display transform has already been applied, so the glass is drawn with NONE, centred
        // by the half-block translate.
        mc.getItemRenderer().render(stack, ItemDisplayContext.NONE, false, poses, buffers, light, overlay, base);
        poses.popPose();

        var nbt = NoteData.tag(stack);
        var aspects = new AspectList();
        aspects.readFromNBT(nbt);
        // An empty jar shows only the glass.
        if (aspects.size() == 0) return;
        var type = nbt.getByte("type");
        // A missing modifier means none. An out-of-range type falls back to the first NodeType,
        // and an out-of-range modifier becomes null.
        var modifier = nbt.contains("modifier") ? nbt.getByte("modifier") : -1;
        var nodeTypes = NodeType.values();
        var modifiers = NodeModifier.values();
        // The third argument is a counter that advances 20 steps per second (nanoTime / 50 ms) and
        // wraps at 1,000,000.
        var layers = NodeVisuals.layers(System.nanoTime(), 0, (int) ((System.nanoTime() / 50_000_000) % 1_000_000), 0, 64, true, aspects,
            type >= 0 && type < nodeTypes.length ? nodeTypes[type] : nodeTypes[0],
            modifier >= 0 && modifier < modifiers.length ? modifiers[modifier] : null);

        poses.pushPose();
        poses.translate(.5, .5, .5);
        // Outside the GUI the quads turn to face the camera; in the GUI they stay flat.
        if (context != ItemDisplayContext.GUI) poses.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        for (var layer : layers) {
            poses.pushPose();
            poses.mulPose(Axis.ZP.rotation(layer.angle()));
            // Each quad spans ±0.2 × scale. Frame and strip select a cell in a 32 × 32 texture
            // grid, with each cell 1/32 wide.
            var size = layer.scale() * .2f;
            var u = layer.frame() / 32f;
            var v = layer.strip() / 32f;
            var consumer = buffers.getBuffer(NodeRenderTypes.get(layer.additive(), true));
            var color = layer.color();
            // Each entry gives a corner's x and y sign followed by its u and v cell offsets. z =
            // 0.001 lifts the quad slightly off the plane.
            for (var point : new float[][] {{-1, -1, 0, 1}, {1, -1, 1, 1}, {1, 1, 1, 0}, {-1, 1, 0, 0}}) {
                consumer.addVertex(poses.last(), point[0] * size, point[1] * size, .001f)
                    .setColor(color >> 16 & 255, color >> 8 & 255, color & 255, Math.min(255, (int) (layer.alpha() * 255)))
                    .setUv(u + point[2] / 32f, v + point[3] / 32f);
            }
            poses.popPose();
        }
        poses.popPose();
    }
}

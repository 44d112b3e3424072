/*
 * Draws the Thaumometer in inventory slots as the `scanner` group of an OBJ model with a
 * flickering screen quad over it. During model baking, the item's inventory model is swapped for a
 * wrapper that flags itself as custom-rendered. That routes GUI rendering to this renderer, which
 * is registered through the client item extension. In other display contexts the wrapper hands
 * back the original model's own transform result. renderByItem draws only the GUI context and
 * builds its whole pose itself.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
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

/**
 * Inventory presentation of the Thaumometer: the `scanner` OBJ group plus a lit screen quad.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class ThaumometerInventoryRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Loaded once for the class and shared by every renderer instance; only its `scanner` group is
     * drawn.
     */
    private static final ObjParts MODEL = new ObjParts(AlchemyContent.id("models/scanner_original.obj"));

    /**
     * Package-private and created lazily in items(), because construction reads the client
     * Minecraft instance's block entity dispatcher and entity models.
     */
    ThaumometerInventoryRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    @SubscribeEvent
    public static void models(ModelEvent.ModifyBakingResult event) {
        // Looks up the item's inventory variant; if that key has no baked model, the map is left
        // untouched and the item keeps its normal rendering.
        var key = new ModelResourceLocation(AlchemyContent.id("thaumometer"), "inventory");
        var original = event.getModels().get(key);

        // Wrap the inventory model so the GUI pass goes through the custom renderer;
        // all other display contexts keep the original model's transforms.
        if (original != null) event.getModels().put(key, new GuiModel(original));
    }

    /**
     * The custom-renderer flag sends item rendering to renderByItem. In the GUI context the
     * wrapper returns itself without applying the original model's transforms, since renderByItem
     * sets up its own pose.
     */
    private static final class GuiModel extends BakedModelWrapper<BakedModel> {
        GuiModel(BakedModel original) { super(original); }
        public boolean isCustomRenderer() { return true; }
        public BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean left) {
            return context == ItemDisplayContext.GUI ? this : originalModel.applyTransform(context, pose, left);
        }

        // Returning only this wrapper keeps the original model's pass from being drawn.
        public java.util.List<BakedModel> getRenderPasses(net.minecraft.world.item.ItemStack stack, boolean fabulous) {
            return java.util.List.of(this);
        }
    }

    @SubscribeEvent
    public static void items(RegisterClientExtensionsEvent event) {
        // The renderer is built on the first request and then reused, so it is never constructed
        // before the client asks for it.
        event.registerItem(new IClientItemExtensions() {
            private ThaumometerInventoryRenderer renderer;

            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new ThaumometerInventoryRenderer();
                return renderer;
            }
        }, TC4Modern.THAUMOMETER.get());
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // Only the GUI pass is drawn here: the mesh first, then the screen on top of it.
        if (context != ItemDisplayContext.GUI) return;

        // All transforms below go onto the caller's pose stack and are popped at the end, so the
        // caller's transform is unchanged afterwards.
        pose.pushPose();
        LegacyInventoryTransforms.helper(pose);
        pose.scale(0.5F, 0.5F, 0.5F);
        pose.mulPose(Axis.XP.rotationDegrees(60.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(-30.0F));
        pose.mulPose(Axis.YP.rotationDegrees(-248.0F));
        MODEL.render("scanner", AlchemyContent.id("textures/models/scanner.png"), pose, buffers, light, overlay, 0xffffffff);

        // Starting from the scanner's pose, the screen is lifted 0.11 units, rotated, and scaled
        // 2.5 times, so the unit quad spans 2.5 units in the scanner's space.
        pose.translate(0.0F, 0.11F, 0.0F);
        pose.mulPose(Axis.XP.rotationDegrees(90.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(90.0F));
        pose.scale(2.5F, 2.5F, 2.5F);

        // Flickering packed light value for the screen, driven by the player's tick count.
        var player = Minecraft.getInstance().player;
        int ticks = player == null ? 0 : player.tickCount;
        // Always lies between 190 and 210: ten times the sine of the raw tick count (in radians),
        // plus 200, truncated. For example, 0 ticks gives 200 and 1 tick gives about 208 (sin 1 ≈
        // 0.841). With no player it stays at 200.
        int screenLight = (int) (190.0 + Math.sin(ticks) * 10.0 + 10.0);

        // Screen quad corners as x, y, u, v.
        var out = buffers.getBuffer(RenderType.entityTranslucent(AlchemyContent.id("textures/models/scanscreen.png")));
        var last = pose.last();
        // The corners (-0.5,-0.5), (0.5,-0.5), (0.5,0.5), (-0.5,0.5) form a unit square centred on
        // the origin, with UVs covering the whole texture and a +Z normal.
        for (float[] pair : new float[][]{{-0.5F, -0.5F, 0.0F, 0.0F}, {0.5F, -0.5F, 1.0F, 0.0F},
                {0.5F, 0.5F, 1.0F, 1.0F}, {-0.5F, 0.5F, 0.0F, 1.0F}}) {
            out.addVertex(last, pair[0], pair[1], 0.0F)
                    .setColor(0xffffffff).setUv(pair[2], pair[3]).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(screenLight).setNormal(last, 0.0F, 0.0F, 1.0F);
        }
        pose.popPose();
    }
}

// Stand-in for net.minecraft.client.renderer.entity.ItemRenderer (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import java.util.List;

/**
 * Draws item stacks: the item's model ({@code <item id>#inventory}) after its display transform, or the item's
 * custom renderer when the model says so.
 */
public class ItemRenderer {
    public final Minecraft minecraft;
    public final TextureManager textureManager;
    public final ModelManager modelManager;
    public final ItemColors itemColors;
    public final BlockEntityWithoutLevelRenderer blockEntityRenderer;
    public float blitOffset;

    public ItemRenderer(Minecraft minecraft, TextureManager textureManager, ModelManager modelManager,
            ItemColors itemColors, BlockEntityWithoutLevelRenderer blockEntityRenderer) {
        this.minecraft = minecraft;
        this.textureManager = textureManager;
        this.modelManager = modelManager;
        this.itemColors = itemColors;
        this.blockEntityRenderer = blockEntityRenderer;
    }

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        if (stack.isEmpty()) {
            return modelManager.getMissingModel();
        }
        // Only the item's inventory model is looked up here, unlike Minecraft, which swaps in
        // separate hand models for the trident and the spyglass.
        BakedModel model = modelManager.getModel(ModelResourceLocation.inventory(BuiltInRegistries.ITEM.getKey(stack.getItem())));
        if (model instanceof standin.JsonModels.Simple simple) {
            return simple.resolve(stack, level instanceof net.minecraft.client.multiplayer.ClientLevel client ? client : null,
                    entity, seed);
        }
        return model;
    }

    public void render(ItemStack stack, ItemDisplayContext displayContext, boolean leftHand, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay, BakedModel model) {
        if (stack.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        model = model.applyTransform(displayContext, poseStack, leftHand);
        poseStack.translate(-0.5F, -0.5F, -0.5F);
        if (model.isCustomRenderer()) {
            IClientItemExtensions.of(stack).getCustomRenderer().renderByItem(stack, displayContext, poseStack,
                    bufferSource, packedLight, packedOverlay);
        } else {
            // No enchantment glint is drawn here, unlike Minecraft, which adds a foil layer to
            // stacks that have one.
            for (BakedModel pass : model.getRenderPasses(stack, true)) {
                for (RenderType type : pass.getRenderTypes(stack, true)) {
                    renderModelLists(pass, stack, packedLight, packedOverlay, poseStack, bufferSource.getBuffer(type));
                }
            }
        }
        poseStack.popPose();
    }

    public void renderModelLists(BakedModel model, ItemStack stack, int packedLight, int packedOverlay,
            PoseStack poseStack, VertexConsumer buffer) {
        RandomSource random = RandomSource.create(42L);
        for (Direction direction : Direction.values()) {
            renderQuadList(poseStack, buffer, model.getQuads(null, direction, random), stack, packedLight, packedOverlay);
        }
        renderQuadList(poseStack, buffer, model.getQuads(null, null, random), stack, packedLight, packedOverlay);
    }

    public void renderQuadList(PoseStack poseStack, VertexConsumer buffer, List<BakedQuad> quads, ItemStack stack,
            int packedLight, int packedOverlay) {
        for (BakedQuad quad : quads) {
            int color = quad.isTinted() && itemColors != null ? itemColors.getColor(stack, quad.getTintIndex()) : -1;
            buffer.putBulkData(poseStack.last(), quad, (color >> 16 & 0xFF) / 255.0F, (color >> 8 & 0xFF) / 255.0F,
                    (color & 0xFF) / 255.0F, 1.0F, packedLight, packedOverlay);
        }
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext displayContext, int packedLight, int packedOverlay,
            PoseStack poseStack, MultiBufferSource bufferSource, Level level, int seed) {
        renderStatic(null, stack, displayContext, false, poseStack, bufferSource, level, packedLight, packedOverlay, seed);
    }

    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, boolean leftHand,
            PoseStack poseStack, MultiBufferSource bufferSource, Level level, int packedLight, int packedOverlay,
            int seed) {
        if (!stack.isEmpty()) {
            render(stack, displayContext, leftHand, poseStack, bufferSource, packedLight, packedOverlay,
                    getModel(stack, level, entity, seed));
        }
    }
}

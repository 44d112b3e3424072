// Stand-in for net.minecraft.client.renderer.block.BlockRenderDispatcher (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Puts block models' quads into vertex sinks. */
public class BlockRenderDispatcher {
    public final BlockModelShaper blockModelShaper;

    public BlockRenderDispatcher(BlockModelShaper blockModelShaper) {
        this.blockModelShaper = blockModelShaper;
    }

    public BlockModelShaper getBlockModelShaper() {
        return blockModelShaper;
    }

    public BakedModel getBlockModel(BlockState state) {
        return blockModelShaper.getBlockModel(state);
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            int packedOverlay) {
        renderSingleBlock(state, poseStack, buffers, packedLight, packedOverlay, ModelData.EMPTY, null);
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            int packedOverlay, ModelData modelData, RenderType renderType) {
        // A block whose render shape is not MODEL draws nothing in this stub, unlike Minecraft,
        // which draws ENTITYBLOCK_ANIMATED blocks through its block entity item renderer.
        if (state.getRenderShape() != RenderShape.MODEL) {
            return;
        }
        BakedModel model = getBlockModel(state);
        VertexConsumer buffer = buffers.getBuffer(renderType != null ? renderType : RenderType.cutout());
        RandomSource random = RandomSource.create(42L);
        for (Direction side : Direction.values()) {
            putQuads(poseStack, buffer, model.getQuads(state, side, random, modelData, renderType), packedLight, packedOverlay);
        }
        putQuads(poseStack, buffer, model.getQuads(state, null, random, modelData, renderType), packedLight, packedOverlay);
    }

    private static void putQuads(PoseStack poseStack, VertexConsumer buffer, java.util.List<BakedQuad> quads, int light,
            int overlay) {
        for (BakedQuad quad : quads) {
            // Every quad is written with white colour at full brightness, so block colour tints
            // and face shading are never applied, unlike the game's model renderer.
            buffer.putBulkData(poseStack.last(), quad, 1.0F, 1.0F, 1.0F, 1.0F, light, overlay);
        }
    }
}

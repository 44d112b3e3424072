/*
 * Draws the stabilizer block entity. It first draws the device model from NodeDeviceVisuals, fed
 * the tile's smoothed count, its lock tier and the local player's tick count as a clock. Then,
 * while count is above zero, it draws a camera-facing additive bubble above the block whose alpha
 * follows the count with a slow pulse.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

public final class NodeStabilizerRenderer implements BlockEntityRenderer<NodeStabilizerEntity> {
    @Override
    public AABB getRenderBoundingBox(NodeStabilizerEntity tile) {
        // The box covers the block and the one above it, where the bubble sits.
        return new AABB(tile.getBlockPos()).expandTowards(0, 1, 0);
    }

    private final NodeDeviceVisuals model;

    public NodeStabilizerRenderer(BlockEntityRendererProvider.Context ctx) {
        this.model = new NodeDeviceVisuals();
    }

    @Override
    public void render(NodeStabilizerEntity tile, float partialTick, PoseStack poses,
                       MultiBufferSource buffers, int light, int overlay) {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player the clock is 0, which freezes the animation.
        this.model.render(false, tile.count, tile.lock(),
                player == null ? 0 : (float) player.tickCount, poses, buffers, light, overlay);

        // ethereal bubble on top, additive
        if (tile.count > 0) {
            poses.pushPose();
            poses.translate(0.5, 1.5, 0.5);
            // Applying the camera rotation turns the quad to face the viewer.
            poses.mulPose(Minecraft.getInstance().gameRenderer.getMainCamera().rotation());
            VertexConsumer b = buffers.getBuffer(
                    NodeRenderTypes.additive(AlchemyContent.id("textures/misc/node_bubble.png")));
            Matrix4f m = poses.last().pose();
            float scale = 0.9f;
            // The alpha scale is count/37 times a pulse between 0.4 and 0.6, with a period of
            // about 50 ticks. At count 37 and a zero sine it is 0.5, giving an alpha of 127.
            float val = (tile.count / 37.0f) * (((float) Math.sin((player == null ? 0 : player.tickCount) / 8.0f)) * 0.1f + 0.5f);
            // Alpha goes in the top byte, so that case yields 0x7FFFFFFF for lock 1 and the
            // red-tinted 0x7FFF5544 for lock 2.
            int col = ((int) (val * 255)) << 24 | (tile.lock() == 2 ? 0xFF5544 : 0xFFFFFF);
            b.addVertex(m, -scale, -scale, 0).setUv(0, 1).setColor(col);
            b.addVertex(m,  scale, -scale, 0).setUv(1, 1).setColor(col);
            b.addVertex(m,  scale,  scale, 0).setUv(1, 0).setColor(col);
            b.addVertex(m, -scale,  scale, 0).setUv(0, 0).setColor(col);
            poses.popPose();
        }
    }
}

/*
 * Draws each nitor wisp as a camera-facing textured quad, reading the wisps list that
 * NitorEntity.tick fills; the renderer keeps no wisp state of its own.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

import thaumcraft.common.tiles.NitorWisp;

public final class NitorRenderer implements BlockEntityRenderer<NitorEntity> {
    private boolean logged;

    public NitorRenderer(BlockEntityRendererProvider.Context context) {}

    @Override public void render(NitorEntity tile, float partial, PoseStack poses,
            MultiBufferSource buffers, int light, int overlay) {
        boolean debug = Boolean.getBoolean("tc4modern.debugNitor");
        // With the tc4modern.debugNitor system property set, this logs once per renderer instance
        // rather than once per frame.
        if (debug && !logged) {
            logged = true;
            LoggerFactory.getLogger("tc4modern.Nitor")
                    .info("render {} wisps={}", tile.getBlockPos(), tile.wisps.size());
        }
        Quaternionf facing = Minecraft.getInstance().getEntityRenderDispatcher().cameraOrientation();
        VertexConsumer vertex = buffers.getBuffer(NodeRenderTypes.wisp());
        for (NitorWisp wisp : tile.wisps) {
            // Each position is interpolated between the previous and current tick by the partial
            // tick, in block-local coordinates that match the pose stack.
            float x = (float)(wisp.previousX + (wisp.x - wisp.previousX) * partial);
            float y = (float)(wisp.previousY + (wisp.y - wisp.previousY) * partial);
            float z = (float)(wisp.previousZ + (wisp.z - wisp.previousZ) * partial);
            float size = wisp.radius();
            // The four corner signs are scaled by the radius, and the UVs cover u 0 to 0.125 and v
            // 0.875 to 1 of the wisp texture.
            float[][] c = {{-1, -1, .125F, 1}, {-1, 1, .125F, .875F},
                    {1, 1, 0, .875F}, {1, -1, 0, 1}};
            for (float[] q : c) {
                // Rotating by the camera orientation keeps the quad facing the viewer. The colour
                // is the wisp's 0 to 1 RGB scaled to 0 to 255, with alpha fixed at 128.
                Vector3f p = new Vector3f(q[0] * size, q[1] * size, 0).rotate(facing);
                vertex.addVertex(poses.last(), x + p.x, y + p.y, z + p.z)
                        .setColor((int)(wisp.red * 255), (int)(wisp.green * 255), (int)(wisp.blue * 255), 128)
                        .setUv(q[2], q[3]);
            }
        }
    }
}

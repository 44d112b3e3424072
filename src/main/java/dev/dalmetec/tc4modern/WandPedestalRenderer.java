/*
 * Draws the pedestal's stored item spinning and bobbing above it on the client. While the entity's
 * draining flag is set, it also draws a wavy, colour-tinted pair of crossed ribbons from above the
 * item to the centre of the drained node. The beam grows from the node toward the pedestal. The
 * render box is widened so that beams to nodes up to 8 blocks away are not culled.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class WandPedestalRenderer implements BlockEntityRenderer<WandPedestal.PedestalEntity> {
    private static final ResourceLocation WISPY = AlchemyContent.id("textures/misc/wispy.png");

    @SubscribeEvent
    static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(WandPedestal.PEDESTAL_ENTITY.get(), WandPedestalRenderer::new);
    }

    public WandPedestalRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(WandPedestal.PedestalEntity ped, float partial, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        ItemStack item = ped.item();
        if (item.isEmpty() || ped.getLevel() == null) return;
        Entity viewer = Minecraft.getInstance().getCameraEntity();
        // The animation clock is the camera entity's tick count plus the partial tick, or just the
        // partial tick when there is no camera entity.
        float ticks = (viewer == null ? 0 : viewer.tickCount) + partial;
        // The bob spans ±0.05 blocks with a period of about 2π·16, or roughly 100 ticks.
        float h = Mth.sin((ticks % 32767.0F) / 16f) * 0.05F;
        pose.pushPose();
        pose.translate(0.5F, 1.15F + h + 0.1F, 0.5F);
        // The item turns one degree per tick, one full turn every 360 ticks.
        pose.mulPose(Axis.YP.rotationDegrees(ticks % 360f));
        Minecraft.getInstance().getItemRenderer().renderStatic(item.copyWithCount(1), ItemDisplayContext.GROUND, light, OverlayTexture.NO_OVERLAY, pose, buffers, ped.getLevel(), 0);
        pose.popPose();
        if (ped.draining) {
            BlockPos pos = ped.getBlockPos();
            // The beam starts above the item and moves opposite to its bob. Growth reaches 1 after
            // 10 ticks of the viewer's life.
            floatyLine(pose, buffers, pos, pos.getX() + 0.5, pos.getY() + 1.65 - h * 2.0F, pos.getZ() + 0.5, ped.drain.getX() + 0.5, ped.drain.getY() + 0.5, ped.drain.getZ() + 0.5, ped.drainColor, -0.02F, Math.min(ticks, 10.0F) / 10.0F, 0.15F);
        }
    }

    static void floatyLine(PoseStack pose, MultiBufferSource buffers, BlockPos origin, double x, double y, double z, double x2, double y2, double z2, int color, float speed, float growth, float width) {
        // Time is counted in 30 ms steps.
        float time = System.nanoTime() / 30000000L;
        float r = ((color >> 16) & 255) / 255.0F;
        float g = ((color >> 8) & 255) / 255.0F;
        float b = (color & 255) / 255.0F;
        // Points are placed as offsets from the end point (x2, y2, z2): progress 0 lies at that
        // end and progress 1 at (x, y, z).
        double cx = x - x2, cy = y - y2, cz = z - z2;
        float dist = (float) Math.sqrt(cx * cx + cy * cy + cz * cz) * 1.0F;
        // There are eight segments per rounded block of distance, so 5.3 blocks gives 40.
        // Distances under 0.5 round to 0 and draw nothing.
        float length = Math.round(dist) * 8.0F;
        if (length <= 0.0F) return;
        pose.pushPose();
        pose.translate(x2 - origin.getX(), y2 - origin.getY(), z2 - origin.getZ());
        VertexConsumer out = buffers.getBuffer(NodeRenderTypes.additive(WISPY));
        Matrix4f matrix = pose.last().pose();
        for (int fraction = 0; fraction < 2; ++fraction) {
            // each point: two edge positions, then u and alpha
            float[] prev = null;
            for (int i = 0; i <= (length * growth); i++) {
                float progress = i / length;
                // Taper is 0 at both ends and 1 in the middle; with length 40, i=10 gives 0.5. It
                // scales both the wobble and the alpha.
                float taper = 1.0F - Math.abs(i - length / 2.0F) / (length / 2.0F);
                float phase = (dist * (1.0F - progress)) * 8.0F - time % 32767.0F / 5.0F;
                float dx = (float) (cx + Mth.sin((float) ((z % 16.0 + phase) / 4.0D)) * 0.5F * taper);
                float dy = (float) (cy + Mth.sin((float) ((x % 16.0 + phase) / 3.0D)) * 0.5F * taper);
                float dz = (float) (cz + Mth.sin((float) ((y % 16.0 + phase) / 2.0D)) * 0.5F * taper);
                // Subtracting time·speed scrolls the texture along the beam.
                float u = (1.0F - progress) * dist - time * speed;
                float px = dx * progress;
                float py = dy * progress;
                float pz = dz * progress;
                // The first pass builds a vertical ribbon and the second a horizontal one,
                // crossing so the beam looks solid from any side.
                float[] cur = fraction == 0
                        ? new float[]{px, py - width, pz, px, py + width, pz, u, taper}
                        : new float[]{px - width, py, pz, px + width, py, pz, u, taper};
                // Each pair of neighbouring points forms one quad, with v running 1→0 across its
                // width.
                if (prev != null) {
                    out.addVertex(matrix, prev[0], prev[1], prev[2]).setUv(prev[6], 1.0F).setColor(r, g, b, prev[7]);
                    out.addVertex(matrix, prev[3], prev[4], prev[5]).setUv(prev[6], 0.0F).setColor(r, g, b, prev[7]);
                    out.addVertex(matrix, cur[3], cur[4], cur[5]).setUv(cur[6], 0.0F).setColor(r, g, b, cur[7]);
                    out.addVertex(matrix, cur[0], cur[1], cur[2]).setUv(cur[6], 1.0F).setColor(r, g, b, cur[7]);
                }
                prev = cur;
            }
        }
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(WandPedestal.PedestalEntity ped) {
        // A 9-block margin covers nodes up to 8 blocks away plus the block itself.
        return new AABB(ped.getBlockPos()).inflate(9.0D);
    }
}

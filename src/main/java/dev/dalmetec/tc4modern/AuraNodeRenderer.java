/*
 * Draws a placed aura node each frame as layers from NodeVisuals, followed by the drain beam.
 * render works out view distance, whether the node is in sight, and whether a revealing helmet or
 * a held thaumometer changes the look. renderLayers billboards each layer toward the camera and
 * spins it around the axis to the player. renderBeam draws NodeBeam strips from the wand hand to
 * the node centre. It does so only while the draining player keeps using a wand.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import thaumcraft.api.nodes.IRevealer;
import thaumcraft.common.lib.vis.NodeBeam;
import thaumcraft.common.lib.vis.NodeVisuals;

/**
 * Renders aura nodes as camera-facing layers taken from a 32x32 frame texture,
 * plus the drain beam towards a player using a wand.
 */
public final class AuraNodeRenderer implements BlockEntityRenderer<AuraNodeEntity> {

    public AuraNodeRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(AuraNodeEntity node, float partial, PoseStack poses, MultiBufferSource buffers,
                       int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn until a local player exists.
        if (mc.player == null) return;
        Vec3 center = Vec3.atCenterOf(node.getBlockPos());
        Vec3 toNode = center.subtract(mc.player.getEyePosition());
        double distance = toNode.length();
        // Widens the sight cone for wider fields of view. For example, fov 110 gives 1.0, raising
        // the limit from 0.44 to 0.94 rad.
        double fovAdjust = (mc.options.fov().get() - 70) / 40.0;
        // In sight when within 2 blocks of the node's corner, or within 400 blocks and either not
        // in first person or inside the look cone.
        boolean inSight = mc.player.position().distanceTo(Vec3.atLowerCornerOf(node.getBlockPos())) < 2.0D
                || distance < 400.0 && (!mc.options.getCameraType().isFirstPerson()
                || Math.acos(mc.player.getLookAngle().dot(toNode.normalize())) < 0.44 + fovAdjust / 2.0);
        ItemStack helmet = mc.player.getItemBySlot(EquipmentSlot.HEAD);
        boolean helm = helmet.getItem() instanceof IRevealer rev && rev.showNodes(helmet, mc.player);
        // A revealing helmet always counts; otherwise the player must hold a thaumometer with the
        // node in sight.
        boolean thaumometer = helm || mc.player.getMainHandItem().is((Item) TC4Modern.THAUMOMETER.get()) && inSight;
        // The range drops to 48 only for a held thaumometer without a helmet, and is 64 otherwise.
        List<NodeVisuals.Layer> layers = NodeVisuals.layers(System.nanoTime(), node.getBlockPos().getX(),
                mc.player.tickCount, distance, helm ? 64.0 : thaumometer ? 48.0 : 64.0, thaumometer,
                node.reservoir.aspects, node.nodeType, node.reservoir.modifier);

        poses.pushPose();
        poses.translate(0.5, 0.5, 0.5);
        renderLayers(layers, partial, poses, buffers, center, thaumometer);
        renderBeam(node, partial, poses, buffers, center);
        poses.popPose();
    }

    static void renderLayers(List<NodeVisuals.Layer> layers, float partial, PoseStack poses,
                             MultiBufferSource buffers, Vec3 center, boolean pulsing) {
        Minecraft mc = Minecraft.getInstance();
        Quaternionf cameraRotation = mc.getEntityRenderDispatcher().cameraOrientation();
        // Uses the interpolated eye position so the spin axis follows smooth movement between
        // ticks.
        Vec3 toPlayer = mc.player.getEyePosition(partial).subtract(center).normalize();
        // Each layer samples one 1/32 cell of the texture, chosen by its frame
        // (column) and strip (row), and spins around the axis towards the player.
        for (NodeVisuals.Layer layer : layers) {
            VertexConsumer builder = buffers.getBuffer(NodeRenderTypes.get(layer.additive(), pulsing));
            // Rotates each layer by its own angle around the line to the player, after the camera
            // billboard rotation.
            Quaternionf spin = new Quaternionf().fromAxisAngleRad(
                    (float) toPlayer.x, (float) toPlayer.y, (float) toPlayer.z, layer.angle());
            float u0 = layer.frame() / 32.0f;
            float u1 = (layer.frame() + 1) / 32.0f;
            float v0 = layer.strip() / 32.0f;
            float v1 = (layer.strip() + 1) / 32.0f;
            // x = -1 maps to u1, so each cell is sampled mirrored horizontally.
            float[][] corners = {{-1, -1, u1, v1}, {-1, 1, u1, v0}, {1, 1, u0, v0}, {1, -1, u0, v1}};
            int color = layer.color();
            // Clamps to 0..255, since layer alpha may leave 0..1.
            int alpha = Math.max(0, Math.min(255, (int) (layer.alpha() * 255.0f)));
            for (float[] corner : corners) {
                Vector3f vertex = new Vector3f(corner[0] * layer.scale(), corner[1] * layer.scale(), 0.0f)
                        .rotate(cameraRotation).rotate(spin);
                builder.addVertex(poses.last(), vertex.x, vertex.y, vertex.z)
                        .setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, alpha)
                        .setUv(corner[2], corner[3]);
            }
        }
    }

    private void renderBeam(AuraNodeEntity node, float partial, PoseStack poses,
                            MultiBufferSource buffers, Vec3 center) {
        Minecraft.getInstance();
        Entity entity = node.getLevel().getEntity(node.drainEntityId);
        // Only a player still using a wand gets a beam; any other entity or none ends here.
        if (!(entity instanceof Player player) || !player.isUsingItem()
                || !WandData.isWand(player.getUseItem())) {
            return;
        }
        int ticks = player.getTicksUsingItem();
        // An offset within ±10 that makes the beam start sway slowly while the item is held.
        float wobble = Mth.sin(ticks / 10.0f) * 10.0f;
        // The local offset is turned by the interpolated pitch and yaw, converted from degrees to
        // radians and negated, so the start follows the view.
        Vec3 offset = new Vec3(-0.1, -0.1, 0.5)
                .xRot(-Mth.rotLerp(partial, player.xRotO, player.getXRot()) * (float) Math.PI / 180.0f)
                .yRot(-Mth.rotLerp(partial, player.yRotO, player.getYRot()) * (float) Math.PI / 180.0f)
                .yRot(-wobble * 0.01f)
                .xRot(-wobble * 0.015f);
        Vec3 start = player.getPosition(partial).add(offset).add(0.0, player.getEyeHeight(), 0.0);
        int color = node.beamColor;
        VertexConsumer builder = buffers.getBuffer(NodeRenderTypes.beam());
        for (List<NodeBeam.Vertex> strip : NodeBeam.strips(start, center, System.nanoTime(), ticks)) {
            // Each strip is a list of vertex pairs, and consecutive pairs form one quad in the
            // order index, index+1, index+3, index+2. For example, six vertices give quads
            // (0,1,3,2) and (2,3,5,4).
            for (int index = 0; index + 3 < strip.size(); index += 2) {
                for (int order : new int[]{index, index + 1, index + 3, index + 2}) {
                    NodeBeam.Vertex vertex = strip.get(order);
                    builder.addVertex(poses.last(), vertex.x(), vertex.y(), vertex.z())
                            .setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF,
                                    (int) (vertex.alpha() * 255.0f))
                            .setUv(vertex.u(), vertex.v());
                }
            }
        }
    }

    @Override
    public boolean shouldRenderOffScreen(AuraNodeEntity node) {
        // Returning true keeps the node drawn when its block is outside the view, so a beam
        // reaching into view from it is still rendered.
        return true;
    }
}

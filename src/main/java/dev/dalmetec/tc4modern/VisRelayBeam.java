/*
 * Draws the beam from a relay to its parent, plus a flare at the relay end, in the relay's
 * block-local pose space. Nothing is drawn without a player, or when the camera is farther than 50
 * blocks (25 without fancy graphics). The beam is two crossed quads with a scrolling texture. The
 * flare is a camera-facing quad whose frame follows state.age. Opacity comes from BeamPowerState
 * and drops to 10% for the beam and 20% for the flare unless the head-slot item is an IRevealer.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.phys.Vec3;

import thaumcraft.api.nodes.IRevealer;
import thaumcraft.client.fx.beams.BeamPowerState;

final class VisRelayBeam {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("tc4modern", "textures/misc/beam1.png");

    static void render(VisRelayEntity tile, int px, int py, int pz, int parentOrientation, BeamPowerState state,
                              float partial, PoseStack poses, MultiBufferSource buffers) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        var distance = mc.gameRenderer.getMainCamera().getPosition()
                .distanceTo(Vec3.atCenterOf(tile.getBlockPos()));
        if (distance > (Minecraft.useFancyGraphics() ? 50 : 25)) {
            return;
        }

        // The relay end is pulled 0.05 back against the relay's facing from the block centre.
        var d = Direction.from3DDataValue(tile.relay.orientation);
        var tx = 0.5 - d.getStepX() * 0.05;
        var ty = 0.5 - d.getStepY() * 0.05;
        var tz = 0.5 - d.getStepZ() * 0.05;
        // Parent centre relative to this relay's block origin.
        var sx = px - tile.x() + 0.5;
        var sy = py - tile.y() + 0.5;
        var sz = pz - tile.z() + 0.5;
        // A negative orientation means the parent is not a relay, so its end gets no facing
        // offset.
        if (parentOrientation >= 0) {
            var pd = Direction.from3DDataValue(parentOrientation);
            sx -= pd.getStepX() * 0.05;
            sy -= pd.getStepY() * 0.05;
            sz -= pd.getStepZ() * 0.05;
        }

        var dx = sx - tx;
        var dy = sy - ty;
        var dz = sz - tz;
        var length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Example: dx=0, dz=1 gives yaw 0; dy=1 with a horizontal length of 1 gives pitch 45.
        var yaw = (float) Math.toDegrees(Math.atan2(dx, dz));
        var pitch = (float) Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));

        var helmet = mc.player.getItemBySlot(EquipmentSlot.HEAD);
        var reveals = helmet.getItem() instanceof IRevealer;
        var opacity = state.opacity;
        var ticks = mc.player.tickCount + partial;
        // Texture scroll offset driven by player ticks plus partial.
        var slide = -ticks * .2f - (float) Math.floor(-ticks * .1f);

        poses.pushPose();
        // The pose starts at the parent end, and the quads span y from 0 to length.
        poses.translate(sx, sy, sz);
        poses.mulPose(Axis.XP.rotationDegrees(90));
        poses.mulPose(Axis.ZN.rotationDegrees(180 + yaw));
        poses.mulPose(Axis.XP.rotationDegrees(pitch));
        var out = buffers.getBuffer(NodeRenderTypes.additive(TEXTURE));
        for (var strip = 0; strip < 2; strip++) {
            // Each strip turns another 90 degrees about Y, so the two quads cross at right angles.
            // The strip/3 shift keeps their scroll out of step.
            poses.mulPose(Axis.YP.rotationDegrees(90));
            var v = -1 + slide + strip / 3f;
            // V runs from v to length+v, so texture coordinates grow with beam length instead of
            // stretching one image.
            vertex(out, poses, state, -.105f, length, 0, 1, length + v, opacity * (reveals ? 1 : .1f));
            vertex(out, poses, state, -.105f, 0, 0, 1, v, opacity * (reveals ? 1 : .1f));
            vertex(out, poses, state, .105f, 0, 0, 0, v, opacity * (reveals ? 1 : .1f));
            vertex(out, poses, state, .105f, length, 0, 0, length + v, opacity * (reveals ? 1 : .1f));
        }
        poses.popPose();

        poses.pushPose();
        poses.translate(tx, ty, tz);
        // Applying the camera orientation makes the flare face the viewer.
        poses.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        var flare = buffers.getBuffer(NodeRenderTypes.wisp());
        // The flare shrinks as opacity fades.
        var size = .66f * opacity;
        // age % 16 picks one of 16 frames, each about 1/16 of the texture wide.
        var u = state.age % 16 / 16f;
        var corners = new float[][]{
                {-size, -size, u + .0624375f, .3749375f},
                {-size, size, u + .0624375f, .3125f},
                {size, size, u, .3125f},
                {size, -size, u, .3749375f}
        };
        for (var c : corners) {
            vertex(flare, poses, state, c[0], c[1], 0, c[2], c[3], opacity * (reveals ? 1 : .2f));
        }
        poses.popPose();
    }

    private static void vertex(VertexConsumer out, PoseStack poses, BeamPowerState state, float x, float y, float z,
                               float u, float v, float alpha) {
        // Colour comes from the power state, alpha from the caller.
        out.addVertex(poses.last(), x, y, z)
                .setColor(state.red, state.green, state.blue, alpha)
                .setUv(u, v);
    }
}

/*
 * Draws an energized node on the client. Aura layers come from NodeVisuals, built from time, the
 * block's x, the player's tick count, eye distance and the node's aura, type and modifier, and are
 * drawn by AuraNodeRenderer at the block centre. A camera-facing ring quad with a 16-frame
 * animation is drawn on top. The node draws up to 64 blocks away, even when off screen.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import thaumcraft.common.lib.vis.NodeVisuals;

/** Draws an energized node's aura layers plus its animated energy ring. */
public final class EnergizedNodeRenderer implements BlockEntityRenderer<EnergizedNodeEntity> {
	public EnergizedNodeRenderer(BlockEntityRendererProvider.Context context) {}

	@Override
	public void render(EnergizedNodeEntity node, float partialTicks, PoseStack poses,
			MultiBufferSource buffers, int packedLight, int packedOverlay) {
		Minecraft mc = Minecraft.getInstance();
		// The player's eye position and tick count feed the layers, so nothing is drawn without a
		// player.
		if (mc.player == null) return;
		Vec3 center = Vec3.atCenterOf(node.getBlockPos());
		var time = System.nanoTime();
		var layers = NodeVisuals.layers(
				time,
				node.getBlockPos().getX(),
				mc.player.tickCount,
				center.distanceTo(mc.player.getEyePosition()),
				64,
				true,
				node.auraBase,
				node.nodeType,
				node.modifier);
		poses.pushPose();
		// Layers and ring are placed relative to the block centre.
		poses.translate(0.5, 0.5, 0.5);
		AuraNodeRenderer.renderLayers(layers, partialTicks, poses, buffers, center, true);

		// Camera-facing ring quad, animated across 16 texture frames.
		double drawX = node.getBlockPos().getX() - mc.gameRenderer.getMainCamera().getPosition().x;
		// Frame changes every 40 ms (40,000,000 ns), offset by drawX so nodes at different x are
		// out of phase: 100 + 3 gives 103 % 16 = 7, so u0 = 7/16.
		int frame = (int) ((time / 40_000_000L + drawX) % 16);
		float u0 = frame / 16f, u1 = (frame + 1) / 16f;
		float[][] corners = {
			{-1, -1, u0, 1}, {-1, 1, u1, 1}, {1, 1, u1, 0}, {1, -1, u0, 0}
		};
		var builder = buffers.getBuffer(NodeRenderTypes.energyRing());
		Quaternionf facing = mc.getEntityRenderDispatcher().cameraOrientation();
		for (float[] corner : corners) {
			// Half-size 0.33 rotated to face the camera, drawn white at alpha 229.
			Vector3f v = new Vector3f(corner[0] * 0.33F, corner[1] * 0.33F, 0.0F).rotate(facing);
			builder.addVertex(poses.last(), v.x(), v.y(), v.z()).setColor(255, 255, 255, 229)
					.setUv(corner[2], corner[3]);
		}
		poses.popPose();
	}

	@Override
	public boolean shouldRenderOffScreen(EnergizedNodeEntity node) {
		// Keeps the node drawn even when its block is outside the view frustum.
		return true;
	}

	@Override
	public int getViewDistance() {
		// Matches the 64 passed to the layer builder.
		return 64;
	}
}

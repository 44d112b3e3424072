/*
 * Draws the extra geometry on essentia tubes and buffers: a turning valve rod topped by a flat
 * wheel sprite, three stacked tinted disks on a one-way tube, and a red or blue disk on each
 * choked, open and connected buffer side. Every shape is either the shared baked ROD cube or the
 * item2D sprite. Each one is placed by translating to the block centre and calling orient for the
 * relevant face. Each render path pushes and pops its own pose, so the caller's PoseStack is left
 * as it was found.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;

import thaumcraft.common.tiles.essentia.TubeVariants;

// Utility class — no public constructor, all members package-private.
final class TubeDecorations
{
	private TubeDecorations(){}

	/**
	 * Texture sampled by every ROD draw, since rod(...) always binds this one.
	 */
	static final ResourceLocation VALVE_TEX = AlchemyContent.id("textures/models/valve.png");
	/** The pipe-valve wheel texture. */
	static final ResourceLocation VALVE_WHEEL = AlchemyContent.id("textures/blocks/pipe_valve.png");
	/** 2x2x2 rod (valve body & buffer). */
	static final ModelPart ROD = rod();

	/**
	 * Builds a single 2x2x2 box spanning y 2..4 in model units, textured from offset (0, 10) on a
	 * 64x32 sheet, and bakes it; ROD holds the one baked copy that all draws share.
	 */
	static ModelPart rod()
	{
		final MeshDefinition mesh = new MeshDefinition();
		mesh.getRoot().addOrReplaceChild("rod",
			CubeListBuilder.create().texOffs(0, 10).mirror()
				.addBox(-1F, 2F, -1F, 2F, 2F, 2F),
			PartPose.ZERO);
		return LayerDefinition.create(mesh, 64, 32).bakeRoot();
	}

	/** Swing to the face, stand on its axis. */
	static void orient(final PoseStack p, final Direction side)
	{
		// Horizontal faces get a quarter turn about Y. Vertical faces are tipped by X and then
		// turned about X by the sign of stepY, so up and down end up opposite. The final turn is
		// about the face's own step vector, which makes the result depend on which side was
		// passed.
		if (side.getStepY() == 0)
			p.mulPose(Axis.YP.rotationDegrees(90F));
		else
		{
			p.mulPose(Axis.XN.rotationDegrees(90F));
			p.mulPose(new Quaternionf().rotationAxis(
				(float)Math.toRadians(90), side.getStepY(), 0, 0));
		}
		p.mulPose(new Quaternionf().rotationAxis(
			(float)Math.toRadians(90), side.getStepX(), side.getStepY(), side.getStepZ()));
	}

	static void rod(final PoseStack p, final MultiBufferSource b,
		final int light, final int overlay, final int color)
	{
		ROD.render(p, b.getBuffer(RenderType.entityCutout(VALVE_TEX)), light, overlay, color);
	}

	/** Valve rod + wheel icon, or the oneway's three
	 * descending disks. */
	static void render(final EssentiaTubeEntity tile, final EssentiaTubes.Kind kind,
		final PoseStack p, final MultiBufferSource b, final int light, final int overlay)
	{
		if (tile.state instanceof TubeVariants.Valve valve)
		{
			p.pushPose();
			p.translate(0.5, 0.5, 0.5);
			orient(p, valve.facing);
			// The rod spins 1.5 degrees and sinks 0.12 blocks per 360 rotation units, so rotation
			// 360 gives a 540 degree turn and a 0.12 drop; the wheel drawn below inherits both.
			p.mulPose(Axis.YP.rotationDegrees(-valve.rotation * 1.5F));
			p.translate(0F, -(valve.rotation / 360F) * 0.12F, 0F);
			rod(p, b, light, overlay, 0xFFFFFFFF);
			// The inner push confines the wheel's tilt and scale so they are undone before the
			// outer pop.
			p.pushPose();
			p.mulPose(Axis.XP.rotationDegrees(90F));
			// Translating by -0.25 before halving the scale maps the unit sprite's 0..1 square to
			// -0.25..0.25, centring it on the rod axis; the 0.1 thickness becomes 0.05 blocks.
			p.translate(-0.25, -0.25, -0.25);
			p.scale(0.5F, 0.5F, 0.5F);
			item2D(p, b.getBuffer(RenderType.entityCutoutNoCull(VALVE_WHEEL)), 0.1F, light, overlay);
			p.popPose();
			p.popPose();
		}
		else if (kind == EssentiaTubes.Kind.ONEWAY)
		{
			// No disks when nothing connects behind the one-way's facing.
			final Level renderLevel = tile.getLevel();
			// With no level the connection test is skipped and the disks are still drawn.
			if (renderLevel != null
				&& EssentiaTransport.connectable(renderLevel, tile.getBlockPos(),
					tile.state.facing.getOpposite()) == null)
				return;
			p.pushPose();
			p.translate(0.5, 0.5, 0.5);
			orient(p, tile.state.facing);
			// Squashing Y to half makes each -0.25 step below move 0.125 blocks, and the initial
			// -0.5 drops the first disk by 0.25 blocks.
			p.scale(1.1F, 0.5F, 1.1F);
			p.translate(0, -0.5, 0);
			final int aspectColor = 0xFF727FFF;
			for (int i = 0; i < 3; i++)
			{
				if (i > 0)
					p.translate(0, -0.25, 0);
				rod(p, b, light, overlay, aspectColor);
			}
			p.popPose();
		}
	}

	/** A buffer's open, choked sides: a disk on each connected face,
	 * turned against the side's direction. */
	static void buffer(final EssentiaBufferEntity tile, final PoseStack p,
		final MultiBufferSource b, final int light, final int overlay)
	{
		// Unlike the one-way case, a missing level draws nothing here.
		final Level level = tile.getLevel();
		if (level == null)
			return;
		for (final Direction side : Direction.values())
		{
			final int i = side.get3DDataValue();
			// A side is skipped when its choke value is 0, when it is closed, or when no neighbour
			// connects on it.
			if (tile.state.chokedSides[i] == 0
				|| !tile.state.openSides[i]
				|| EssentiaTransport.connectable(level, tile.getBlockPos(), side) == null)
				continue;
			p.pushPose();
			p.translate(0.5, 0.5, 0.5);
			orient(p, side.getOpposite());
			p.scale(1.2F, 1F, 1.2F);
			p.translate(0, -0.5, 0);
			// Red disc for choke state 2, blue otherwise.
			final int color = tile.state.chokedSides[i] == 2
				? 0xFFFF4C4C : 0xFF4C4CFF;
			rod(p, b, light, overlay, color);
			p.popPose();
		}
	}

	/** A flat sprite: front and back faces at full scale, and 16
	 * slices sampling their own texel band for the edges. */
	static void item2D(final PoseStack p, final com.mojang.blaze3d.vertex.VertexConsumer b,
		final float c, final int light, final int overlay)
	{
		// The front face sits at z 0 and the back at z -c. U runs from 1 at x 0 to 0 at x 1, so
		// the sprite is mirrored horizontally on both faces.
		final var pose = p.last();
		face(b, pose, light, overlay, 0, 0, 1, new float[][]{
			{0, 0, 0, 1, 1}, {1, 0, 0, 0, 1}, {1, 1, 0, 0, 0}, {0, 1, 0, 1, 0}});
		face(b, pose, light, overlay, 0, 0, -1, new float[][]{
			{0, 1, -c, 1, 0}, {1, 1, -c, 0, 0}, {1, 0, -c, 0, 1}, {0, 0, -c, 1, 1}});
		for (int i = 0; i < 16; i++)
		{
			// Slice i covers x from i/16 to (i+1)/16 and samples the centre of mirrored column i;
			// for i 0, u is 1 - 0.5/16 = 0.96875. The top and bottom edges reuse the same index as
			// row v.
			final float l = i / 16F, r = (i + 1) / 16F;
			final float u = 1F - (i + 0.5F) / 16F, v = (i + 0.5F) / 16F;
			face(b, pose, light, overlay, -1, 0, 0, new float[][]{
				{l, 0, -c, u, 1}, {l, 0, 0, u, 1}, {l, 1, 0, u, 0}, {l, 1, -c, u, 0}});
			face(b, pose, light, overlay, 1, 0, 0, new float[][]{
				{r, 1, -c, u, 0}, {r, 1, 0, u, 0}, {r, 0, 0, u, 1}, {r, 0, -c, u, 1}});
			face(b, pose, light, overlay, 0, 1, 0, new float[][]{
				{0, 1 - l, 0, 1, v}, {1, 1 - l, 0, 0, v},
				{1, 1 - l, -c, 0, v}, {0, 1 - l, -c, 1, v}});
			face(b, pose, light, overlay, 0, -1, 0, new float[][]{
				{0, 1 - r, -c, 1, v}, {1, 1 - r, -c, 0, v},
				{1, 1 - r, 0, 0, v}, {0, 1 - r, 0, 1, v}});
		}
	}

	/**
	 * Emits the given vertices in order, each white and transformed by the pose, with the normal
	 * shared by the whole face. Each call passes four vertices, forming one quad.
	 */
	private static void face(
		final com.mojang.blaze3d.vertex.VertexConsumer b,
		final PoseStack.Pose pose, final int light, final int overlay,
		final float nx, final float ny, final float nz, final float[][] vtx)
	{
		for (final float[] vert : vtx)
			b.addVertex(pose, vert[0], vert[1], vert[2])
				.setColor(0xFFFFFFFF).setUv(vert[3], vert[4])
				.setOverlay(overlay).setLight(light)
				.setNormal(pose, nx, ny, nz);
	}

}

/*
 * Client-side particle that drifts, falls, can home on an entity, and shrinks to nothing over a
 * random lifetime of 36 to 51 ticks. The constructor fixes colour, size, lifetime and blend mode
 * from the type code, and culls particles spawned beyond the viewer's range by zeroing the
 * lifetime. towards() can then aim the starting velocity at a point. Each tick() saves the old
 * position for render() to interpolate, applies gravity, pushes out of solid blocks unless
 * clipping, moves, and then either steers toward the target or damps velocity.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/** Client wisp particle that may home in on a target entity; type 5 renders dark with normal blending. */
final class PrimalWisp extends Particle {
	private final Entity target;
	private final float initialSize;
	private final float gravityValue;
	private final boolean clip;
	private final boolean dark;
	/**
	 * Alpha-blended setup used only by the dark type: depth-tested with LEQUAL but with depth
	 * writes off, drawing quads in the particle vertex format with the FociFx.PARTICLES texture.
	 */
	private static final ParticleRenderType NORMAL = new ParticleRenderType() {
		public BufferBuilder begin(Tesselator t, TextureManager tm) {
			RenderSystem.enableDepthTest();
			RenderSystem.depthFunc(GL11.GL_LEQUAL);
			RenderSystem.setShader(GameRenderer::getParticleShader);
			RenderSystem.setShaderTexture(0, FociFx.PARTICLES);
			RenderSystem.enableBlend();
			RenderSystem.defaultBlendFunc();
			RenderSystem.depthMask(false);
			return t.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
		}
	};

	PrimalWisp(ClientLevel level, double x, double y, double z, float scale, int type, Entity target, float gravity, boolean clip) {
		super(level, x, y, z);
		this.target = target;
		gravityValue = gravity;
		this.clip = clip;
		dark = type == 5;
		xd = yd = zd = 0;
		// The random factor lies in 0.5 to 1.0 and is then doubled, so the size runs from scale to
		// twice scale; scale 1 gives 1 to 2.
		initialSize = (random.nextFloat() * 0.5f + 0.5f) * 2.0f * scale;
		// Math.random()*0.3+0.7 lies in [0.7, 1.0), so lifetime runs from 36 up to 51 ticks
		// (36/0.7 = 51.4, truncated).
		lifetime = (int) (36.0 / (Math.random() * 0.3 + 0.7));
		// Clipping particles ignore block collisions, and tick() never pushes them out of solid
		// blocks.
		hasPhysics = !clip;
		setSize(0.1f, 0.1f);
		// Types 0 to 4 get a tint with per-channel random variation, and type 5 is near-black. Any
		// other value keeps the colour Particle starts with.
		switch (type) {
			case 0 -> setColor(0.75f + level.random.nextFloat() * 0.25f, 0.25f + level.random.nextFloat() * 0.25f, 0.75f + level.random.nextFloat() * 0.25f);
			case 1 -> setColor(0.5f + level.random.nextFloat() * 0.3f, 0.5f + level.random.nextFloat() * 0.3f, 0.2f);
			case 2 -> setColor(0.2f, 0.2f, 0.7f + level.random.nextFloat() * 0.3f);
			case 3 -> setColor(0.2f, 0.7f + level.random.nextFloat() * 0.3f, 0.2f);
			case 4 -> setColor(0.7f + level.random.nextFloat() * 0.3f, 0.2f, 0.2f);
			case 5 -> setColor(level.random.nextFloat() * 0.1f, level.random.nextFloat() * 0.1f, level.random.nextFloat() * 0.1f);
			default -> {}
		}
		Entity viewer = Minecraft.getInstance().getCameraEntity();
		// The cull distance is 50 blocks with fancy graphics and 25 otherwise, compared as a
		// squared distance. A zero lifetime makes the first tick remove the particle and makes
		// render() draw nothing.
		int range = Minecraft.useFancyGraphics() ? 50 : 25;
		if (viewer != null && viewer.distanceToSqr(x, y, z) > range * range) lifetime = 0;
	}

	/**
	 * Sets a constant velocity that would cover the distance in exactly lifetime ticks; for
	 * example, 9 blocks with lifetime 36 gives 0.25 per tick. Gravity and damping in tick() change
	 * it afterwards. The guard avoids dividing by a zero lifetime.
	 */
	void towards(double x, double y, double z) {
		if (lifetime > 0) {
			xd = (x - this.x) / lifetime;
			yd = (y - this.y) / lifetime;
			zd = (z - this.z) / lifetime;
		}
	}

	@Override
	public ParticleRenderType getRenderType() { return dark ? NORMAL : FociFx.ADDITIVE; }

	@Override
	public void tick() {
		// The old position is stored before moving so render() can interpolate between the two
		// positions with the partial tick.
		xo = x; yo = y; zo = z;
		if (age++ >= lifetime) remove();
		yd -= 0.04 * gravityValue;
		if (!clip) escape();
		move(xd, yd, zd);
		if (target != null) {
			xd *= 0.985; yd *= 0.985; zd *= 0.985;
			// Aims at the target's vertical midpoint. Each axis gains 0.2 times the unit direction
			// and is clamped to ±0.2. For example, a target straight above adds 0.2 to yd only.
			double vx = target.getX() - x, vy = target.getY() + target.getBbHeight() / 2.0f - y, vz = target.getZ() - z;
			double d = Math.sqrt(vx * vx + vy * vy + vz * vz);
			xd = Mth.clamp((float) (xd + vx / d * 0.2), -0.2f, 0.2f);
			yd = Mth.clamp((float) (yd + vy / d * 0.2), -0.2f, 0.2f);
			zd = Mth.clamp((float) (zd + vz / d * 0.2), -0.2f, 0.2f);
		} else {
			xd *= 0.98f; yd *= 0.98f; zd *= 0.98f;
			// Ground contact adds horizontal friction only; vertical speed is left to gravity.
			if (onGround) {
				xd *= 0.7f; zd *= 0.7f;
			}
		}
	}

	/** Pushes the particle out of a solid block through the nearest open face. */
	private void escape() {
		BlockPos p = BlockPos.containing(x, y, z);
		BlockState state = level.getBlockState(p);
		// Nothing happens in air, in blocks that are not solid-rendered, or when the bounding box
		// touches any liquid.
		if (state.isAir() || !state.isSolidRender(level, p) || level.containsAnyLiquid(getBoundingBox())) return;
		// fx, fy and fz are the fractional position inside the block, so each face's distance is
		// that coordinate or one minus it. For example, fx = 0.2 makes west 0.2 and east 0.8.
		double bestDistance = 9999, fx = x - p.getX(), fy = y - p.getY(), fz = z - p.getZ();
		Direction best = null;
		for (Direction d : new Direction[] { Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH }) {
			BlockPos q = p.relative(d);
			// Faces covered by another solid-rendered block are skipped. If all six are covered,
			// best stays null and the velocity is left unchanged.
			if (level.getBlockState(q).isSolidRender(level, q)) continue;
			double distance = switch (d) {
				case WEST -> fx;
				case EAST -> 1 - fx;
				case DOWN -> fy;
				case UP -> 1 - fy;
				case NORTH -> fz;
				case SOUTH -> 1 - fz;
			};
			if (distance < bestDistance) {
				bestDistance = distance;
				best = d;
			}
		}
		// push is 0.025 to 0.075 and swirl is -0.1 to 0.1. Swirl is first set on all three axes,
		// then the escape axis is overwritten with push times the face's step sign.
		float push = random.nextFloat() * 0.05f + 0.025f, swirl = (random.nextFloat() - random.nextFloat()) * 0.1f;
		if (best != null) {
			xd = yd = zd = swirl;
			switch (best.getAxis()) {
				case X -> xd = push * best.getStepX();
				case Y -> yd = push * best.getStepY();
				case Z -> zd = push * best.getStepZ();
			}
		}
	}

	@Override
	public void render(VertexConsumer buffer, Camera camera, float partial) {
		if (lifetime <= 0) return;
		// The half-size shrinks linearly to zero over the lifetime. For example, initialSize 2,
		// lifetime 40 and age 10 give 0.5*2*30/40 = 0.75.
		float size = 0.5f * initialSize * (lifetime - age) / lifetime;
		Vec3 camera3 = camera.getPosition();
		float rx = (float) (Mth.lerp(partial, xo, x) - camera3.x);
		float ry = (float) (Mth.lerp(partial, yo, y) - camera3.y);
		float rz = (float) (Mth.lerp(partial, zo, z) - camera3.z);
		// Each row holds a corner offset (x, y) and its UV. The UVs cover the cell u 0 to 0.125, v
		// 0.875 to 1, with u mirrored against x.
		float[][] corners = { { -1, -1, 0.125f, 1 }, { -1, 1, 0.125f, 0.875f }, { 1, 1, 0, 0.875f }, { 1, -1, 0, 1 } };
		for (float[] c : corners) {
			// Rotating by the camera's orientation turns the quad to face the viewer.
			Vector3f v = new Vector3f(c[0] * size, c[1] * size, 0).rotate(camera.rotation());
			// Alpha stays fixed at 0.375, so the particle fades out only by shrinking.
			buffer.addVertex(rx + v.x, ry + v.y, rz + v.z).setUv(c[2], c[3]).setColor(rCol, gCol, bCol, 0.375f).setLight(240);
		}
	}
}

/*
 * A rising smoke puff particle. The constructor gives it a small random scale and a velocity along
 * the normalised input direction, with jitter. tick adds lift and drag and grows scale by 15% per
 * tick, removing the particle once scale exceeds 2. render uses scale to choose the sprite frame,
 * size and fade. TYPE binds the FociFx.PARTICLES sheet and draws with alpha blending and no depth
 * writes.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/** A vent puff: the particle sprite grows and fades as it rises. */
final class VentParticle extends Particle
{
	/**
	 * Drives size, alpha and sprite frame, and acts as the particle's lifetime: removal happens
	 * once it exceeds 2.
	 */
	float scale;
	static final ParticleRenderType TYPE = new ParticleRenderType()
	{
		@Override
		@SuppressWarnings("deprecation")
		public BufferBuilder begin(final Tesselator t, final TextureManager m)
		{
			RenderSystem.enableDepthTest();
			RenderSystem.depthFunc(GL11.GL_LEQUAL);
			RenderSystem.setShader(GameRenderer::getParticleShader);
			RenderSystem.setShaderTexture(0, FociFx.PARTICLES);
			RenderSystem.enableBlend();
			RenderSystem.blendFunc(GL11.GL_SRC_ALPHA,
				GL11.GL_ONE_MINUS_SRC_ALPHA);
			// Depth writes are off so the blended puffs do not hide one another, while LEQUAL
			// depth testing still lets solid blocks hide them.
			RenderSystem.depthMask(false);
			return t.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
		}
	};

	VentParticle(final ClientLevel level, final double x, final double y, final double z,
		final double dx, final double dy, final double dz)
	{
		super(level, x, y, z);
		hasPhysics = false;
		setSize(0.02F, 0.02F);
		// Starting scale falls in [0.1, 0.3).
		scale = (random.nextFloat() * 0.1F + 0.05F) * 2F;
		final double m = Math.sqrt(dx * dx + dy * dy + dz * dz);
		// A zero-length direction leaves the velocity as the base constructor set it, avoiding a
		// division by zero.
		if (m > 0)
		{
			// Adds Gaussian jitter of about 0.0375 per axis with a random sign. The 0.125 factor
			// below then turns unit speed into 0.125 blocks per tick.
			xd = dx / m + random.nextGaussian() * (random.nextBoolean() ? -1 : 1) * 0.0075 * 5;
			yd = dy / m + random.nextGaussian() * (random.nextBoolean() ? -1 : 1) * 0.0075 * 5;
			zd = dz / m + random.nextGaussian() * (random.nextBoolean() ? -1 : 1) * 0.0075 * 5;
			xd *= 0.125;
			yd *= 0.125;
			zd *= 0.125;
		}
		rCol = 0.6F;
		gCol = 0.53333336F;
		bCol = 0.6666667F;
	}

	@Override
	public ParticleRenderType getRenderType()
	{
		return TYPE;
	}

	@Override
	public void tick()
	{
		xo = x;
		yo = y;
		zo = z;
		age++;
		// The limit is tested before growing, so a puff starting at 0.1 reaches about 2.16 after
		// 22 growth ticks and is removed on the next tick.
		if (scale > 2F)
		{
			remove();
			return;
		}
		yd += 0.0025;
		move(xd, yd, zd);
		xd *= 0.850000019;
		yd *= 0.850000019;
		zd *= 0.850000019;
		if (scale < 2F)
			scale *= 1.15F;
	}

	@Override
	public void render(final VertexConsumer b, final Camera camera, final float pt)
	{
		// Frame index is 1 + scale * 2, truncated. Scale 0.2 gives frame 1, scale 1.6 gives frame
		// 4, and frames stay below 6 while scale is at most 2.
		final int page = (int)(1F + scale / 2F * 4F);
		final float u0 = page / 16F, v0 = 0;
		// Width and height are just under one 1/16 cell of the sheet.
		final float u1 = u0 + 0.0624375F, v1 = v0 + 0.0624375F;
		final float s = 0.3F * scale;
		// Alpha falls linearly from 0.4 at scale 0 to 0 at scale 2, and is clamped at 0 when
		// writing.
		final float alpha = 0.4F * ((2F - scale) / 2F);
		final Vec3 p = camera.getPosition();
		final float X = (float)(Mth.lerp(pt, xo, x) - p.x);
		final float Y = (float)(Mth.lerp(pt, yo, y) - p.y);
		final float Z = (float)(Mth.lerp(pt, zo, z) - p.z);
		final float[][] corners = {{-1, -1, u1, v1}, {1, -1, u0, v1},
			{1, 1, u0, v0}, {-1, 1, u1, v0}};
		for (final float[] c : corners)
		{
			// Rotating the corner offset by the camera rotation keeps the quad facing the viewer.
			// The corner U values are swapped, so the frame is mirrored.
			final Vector3f off = new Vector3f(c[0] * s, c[1] * s, 0).rotate(camera.rotation());
			b.addVertex(X + off.x, Y + off.y, Z + off.z)
				.setUv(c[2], c[3]).setColor(rCol, gCol, bCol, Math.max(0F, alpha))
				.setLight(getLightColor(pt));
		}
	}
}

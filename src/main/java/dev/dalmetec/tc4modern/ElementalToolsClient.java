/*
 * Client-side visual effects. startScan walks a 17×17×17 cube around a position, fills the shared
 * scanned map with water, lava and ore positions keyed to a concentration value, and sets a
 * deadline 5 seconds ahead. Events.render draws those markers every frame after the level is
 * rendered until that deadline passes, fading by time and by distance from origin. blockBubble and
 * bubble spawn Bubble particles, which drift upward, animate their last frames and then remove
 * themselves. Mod registers the vanilla item renderer for the FOLLOWING entity type.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

import thaumcraft.api.aspects.AspectList;

/** Evented client VFX/renderers for ElementalTools. */
public final class ElementalToolsClient {
	/** Start a new ore scan visualization: record ores and fluids in a cube around the given position. */
	public static void startScan(BlockPos origin) {
		Minecraft mc = Minecraft.getInstance();
		// Without a level the previous scan is left untouched, so its markers keep showing until
		// their old deadline.
		if (mc.level == null) return;
		// Cleared before refilling so markers from an earlier scan never mix with this one; the
		// LinkedHashMap keeps x-then-y-then-z visiting order.
		scanned.clear();
		// Deadline in epoch milliseconds; render derives both fades from the time left until it.
		until = System.currentTimeMillis() + 5000;
		// Radius 8 gives 17 positions per axis, 4913 block lookups; positions 8 or more blocks
		// from origin are stored but fade to nothing in render.
		int radius = 8;
		for (int x = -radius; x <= radius; x++) {
			for (int y = -radius; y <= radius; y++) {
				for (int z = -radius; z <= radius; z++) {
					BlockPos pos = origin.offset(x, y, z);
					BlockState state = mc.level.getBlockState(pos);
					// -1 means "record nothing"; -5 and -10 are the water and lava markers,
					// checked before the ore test.
					int concentration = -1;
					if (state.getFluidState().is(net.minecraft.tags.FluidTags.LAVA)) {
						concentration = -10;
					} else if (state.getFluidState().is(net.minecraft.tags.FluidTags.WATER)) {
						concentration = -5;
					} else if (isOre(state)) {
						// Ore concentration is the vis size of the aspects assigned to the block's
						// item form.
						AspectList tags = DeconstructorEntity.tags(new net.minecraft.world.item.ItemStack(state.getBlock()), mc.level);
						concentration = tags.visSize();
					}
					// Keeps non-negative ore values and the two fluid markers; the -1 default is
					// dropped.
					if (concentration >= 0 || concentration == -5 || concentration == -10) {
						scanned.put(pos, concentration);
					}
				}
			}
		}
		// Set after the loop; render measures each marker's distance fade from this position.
		ElementalToolsClient.origin = origin.immutable();
	}

	/** Ore check: the ores tag, or any `c:` tag whose path starts with `ores/`. */
	static boolean isOre(BlockState state) {
		// Checks the common ores tag first, then falls back to any tag like c:ores/iron.
		net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> tag =
				net.neoforged.neoforge.common.Tags.Blocks.ORES;
		if (state.is(tag)) return true;
		return state.getTags().anyMatch(t -> t.location().getNamespace().equals("c")
				&& t.location().getPath().startsWith("ores/"));
	}

	/** Active scans: position -> concentration (negative = fluid). Animated one-shot with fade-in/out. */
	static final Map<BlockPos, Integer> scanned = new LinkedHashMap<>();
	/**
	 * Zero until the first scan, so render returns at once before any scan has run.
	 */
	static long until;
	static BlockPos origin = BlockPos.ZERO;

	@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
	static final class Events {

		/** Draws the scanned markers for 5s after a scan, fading in and out. */
		@SubscribeEvent
		static void render(RenderLevelStageEvent event) {
			// Draws only at the AFTER_LEVEL stage and only while the scan deadline is still ahead.
			if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
					|| System.currentTimeMillis() >= until) return;
			Minecraft mc = Minecraft.getInstance();
			// Fresh pose stack seeded with the view matrix; every marker is translated relative to
			// the camera position.
			PoseStack ms = new PoseStack();
			ms.mulPose(event.getModelViewMatrix());
			Vec3 cam = event.getCamera().getPosition();
			MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
			long now = System.currentTimeMillis();
			// Runs from 5000 down to 0 ms over the scan's lifetime.
			long dif = until - now;
			// Short fade-in at the start and fade-out over the last 1.5s.
			float fade = 1f;
			// Fade-in over the first 250 ms: dif 4875 gives 1 - 125/250 = 0.5; fade-out: dif 750
			// gives 750/1500 = 0.5.
			if (dif > 4750) fade = 1 - (dif - 4750) / 250f;
			if (dif < 1500) fade = dif / 1500f;
			for (var entry : scanned.entrySet()) {
				BlockPos pos = entry.getKey();
				// Fade with distance from the scan origin.
				float local = fade * (1 - (float) pos.distSqr(origin) / 64f);
				if (local <= 0f) continue;
				// Counted only for markers that pass the fade check; this counter is not reset
				// here, so it accumulates across frames.
				rendered++;
				ms.pushPose();
				// Moves to the block centre, relative to the camera.
				ms.translate(pos.getX() + 0.5 - cam.x, pos.getY() + 0.5 - cam.y, pos.getZ() + 0.5 - cam.z);
				int c = entry.getValue();
				if (c == -5 || c == -10) {
					// Water / lava: a tinted glass cube.
					VertexConsumer vc = buffers.getBuffer(NodeRenderTypes.additiveThrough(
							AlchemyContent.id("textures/blocks/wardedglass.png")));
					int color = c == -5 ? 0x3CD4FC : 0xFF5A01;
					// For each of the six faces, rotate the up axis onto that face, step out half
					// a block, then tilt the XY quad flat onto the face; half-size 0.5 covers the
					// whole face.
					for (Direction dir : Direction.values()) {
						ms.pushPose();
						ms.mulPose(dir.getRotation());
						ms.translate(0, 0.5, 0);
						ms.mulPose(Axis.XP.rotationDegrees(90));
						quad(ms, vc, 0.5f, 0, 1, 0, 1, color(local, color));
						ms.popPose();
					}
				} else {
					// Ore markers are billboards, so the camera rotation makes them face the
					// viewer.
					ms.mulPose(event.getCamera().rotation());
					// Frame 0..31 advances every 50 ms, a 1.6 s cycle across a 32-cell strip of
					// the texture's top row (v 0..1/32).
					int anim = (int) ((now / 50) % 32);
					VertexConsumer vc = buffers.getBuffer(NodeRenderTypes.additiveThrough(
							AlchemyContent.id("textures/misc/nodes.png")));
					// Size scales with concentration: c = 7 gives half-sizes 0.2 (yellow inner)
					// and 0.5 (red outer); c = 0 gives zero-size quads.
					quad(ms, vc, 0.2f * c / 7f, anim / 32f, (anim + 1) / 32f, 0, 1f / 32f, color(local, 0xAAAA11));
					quad(ms, vc, 0.5f * c / 7f, anim / 32f, (anim + 1) / 32f, 0, 1f / 32f, color(local, 0xAA1122));
				}
				ms.popPose();
			}
			// Flushes the batched marker geometry once all markers are queued.
			buffers.endBatch();
		}
	}

	/**
	 * Alpha 0.5 → 127 → 0x7F in the top byte; with rgb 0x3CD4FC that gives 0x7F3CD4FC. rgb must
	 * fit in 24 bits or it mixes into the alpha.
	 */
	static int color(float alpha, int rgb) {
		return Math.min(255, Math.max(0, (int) (alpha * 255))) << 24 | rgb;
	}

	/**
	 * Square of half-size s centred in the current pose's XY plane at z 0; the left edge takes u1,
	 * so the texture is mirrored horizontally.
	 */
	static void quad(PoseStack ms, VertexConsumer vc, float s, float u0, float u1, float v0, float v1, int color) {
		float[][] v = {{-s, -s, u1, v1}, {-s, s, u1, v0}, {s, s, u0, v0}, {s, -s, u0, v1}};
		for (float[] p : v) {
			vc.addVertex(ms.last().pose(), p[0], p[1], 0).setUv(p[2], p[3]).setColor(color);
		}
	}

	// -------------------------------------------------------------------------------------
	// Shared bubble rising effect.
	// -------------------------------------------------------------------------------------

	/** Bubble burst around the four vertical sides of a block. */
	static void blockBubble(BlockPos pos) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		RandomSource r = mc.level.random;
		// ALL runs 2 rounds, DECREASED 1 and MINIMAL 0; each round adds one bubble on each
		// vertical face (x = 0, x = 1, z = 0, z = 1) at a random height, so up to 8 per call.
		for (int i = switch (mc.options.particles().get()) {
			case ALL -> 2;
			case DECREASED -> 1;
			case MINIMAL -> 0;
		}; i > 0; i--) {
			mc.particleEngine.add(new Bubble(mc.level, pos.getX(), pos.getY() + r.nextFloat(), pos.getZ() + r.nextFloat()));
			mc.particleEngine.add(new Bubble(mc.level, pos.getX() + 1, pos.getY() + r.nextFloat(), pos.getZ() + r.nextFloat()));
			mc.particleEngine.add(new Bubble(mc.level, pos.getX() + r.nextFloat(), pos.getY() + r.nextFloat(), pos.getZ()));
			mc.particleEngine.add(new Bubble(mc.level, pos.getX() + r.nextFloat(), pos.getY() + r.nextFloat(), pos.getZ() + 1));
		}
	}

	/** Single rising bubble around an item entity. */
	static void bubble(ItemEntity item) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		RandomSource r = mc.level.random;
		// Each axis offset is a difference of two uniforms times 0.125, so the offset lies within
		// ±0.125 and clusters at the item.
		mc.particleEngine.add(new Bubble(mc.level,
				item.getX() + (r.nextFloat() - r.nextFloat()) * 0.125,
				item.getY() + (r.nextFloat() - r.nextFloat()) * 0.125,
				item.getZ() + (r.nextFloat() - r.nextFloat()) * 0.125));
	}

	/** Single-quad billboard particle with a blue tint. */
	static final class Bubble extends Particle {
		/**
		 * Depth test with LEQUAL, the particle shader and sheet, alpha blending, and depth writes
		 * off so overlapping bubbles do not hide each other; vertices go in as QUADS in PARTICLE
		 * format.
		 */
		static final ParticleRenderType TYPE = new ParticleRenderType() {
			@Override
			public BufferBuilder begin(Tesselator t, TextureManager textureManager) {
				RenderSystem.enableDepthTest();
				RenderSystem.depthFunc(GL11.GL_LEQUAL);
				RenderSystem.setShader(GameRenderer::getParticleShader);
				RenderSystem.setShaderTexture(0, AlchemyContent.id("textures/misc/particles.png"));
				RenderSystem.enableBlend();
				RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
						GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
				RenderSystem.depthMask(false);
				return t.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
			}
		};

		/**
		 * (0.5..1) × 2 × (0.2..0.5) lies in 0.2..1.0; render scales it by 0.1, giving half-extents
		 * of 0.02..0.1 blocks.
		 */
		final float size;
		/**
		 * Cell index into a 16×16 sheet: 16 is column 0 of row 1, and it only advances in the last
		 * ticks.
		 */
		int frame = 16;

		Bubble(ClientLevel level, double x, double y, double z) {
			super(level, x, y, z);
			// A tiny box with physics off, so bubbles pass through blocks.
			setSize(0.02f, 0.02f);
			hasPhysics = false;
			size = (random.nextFloat() * 0.5f + 0.5f) * 2 * (random.nextFloat() * 0.3f + 0.2f);
			// Starts with at most 0.02 sideways and 0..0.02 upward per tick.
			xd = (random.nextFloat() * 2 - 1) * 0.02;
			yd = random.nextFloat() * 0.02;
			zd = (random.nextFloat() * 2 - 1) * 0.02;
			rCol = 0.33f;
			gCol = 0.33f;
			bCol = 1f;
		}

		/**
		 * 8 / (0.2..1.0) is 8..40, so a lifetime of 11..43 ticks after the int cast.
		 */
		int remaining = (int) (3 + 8 / (Math.random() * 0.8 + 0.2));

		@Override
		public void tick() {
			// Previous position kept for partial-tick interpolation in render.
			xo = x;
			yo = y;
			zo = z;
			// Constant lift plus random sideways jitter, then 0.85 damping each tick, so the speed
			// settles instead of growing.
			yd += 0.002;
			xd += (random.nextFloat() - random.nextFloat()) * 0.01;
			zd += (random.nextFloat() - random.nextFloat()) * 0.01;
			setPos(x + xd, y + yd, z + zd);
			xd *= 0.85f;
			yd *= 0.85f;
			zd *= 0.85f;
			// Post-decrement: remaining 3 → 2 shows frame 17, then 18, then 19, and the tick after
			// that removes the particle.
			if (remaining-- <= 0) {
				remove();
			} else if (remaining <= 2) {
				frame++;
			}
		}

		@Override
		public ParticleRenderType getRenderType() {
			return TYPE;
		}

		@Override
		public void render(VertexConsumer vertex, Camera camera, float partialTick) {
			Vec3 cam = camera.getPosition();
			// Position interpolated between last and current tick, relative to the camera.
			float ox = (float) (xo + (x - xo) * partialTick - cam.x);
			float oy = (float) (yo + (y - yo) * partialTick - cam.y);
			float oz = (float) (zo + (z - zo) * partialTick - cam.z);
			// The cell width 0.0624375 is slightly under 1/16 = 0.0625, so sampling stays inside
			// the cell.
			float u0 = (frame % 16) / 16f, u1 = u0 + 0.0624375f, v0 = (frame / 16) / 16f, v1 = v0 + 0.0624375f;
			float[] x = {1, 1, -1, -1};
			float[] y = {-1, 1, 1, -1};
			for (int i = 0; i < 4; i++) {
				// Corners of ±size×0.1 are rotated by the camera rotation to make a billboard,
				// drawn at full brightness.
				Vector3f q = new Vector3f(x[i] * size * 0.1f, y[i] * size * 0.1f, 0).rotate(camera.rotation());
				vertex.addVertex(ox + q.x(), oy + q.y(), oz + q.z())
						.setUv(i < 2 ? u1 : u0, i == 0 || i == 3 ? v1 : v0)
						.setColor(rCol, gCol, bCol, 1f)
						.setLight(0xF000F0);
			}
		}
	}

	/** Count of scan markers drawn. */
	static int rendered;

	@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	static final class Mod {
		@SuppressWarnings({"unchecked", "rawtypes"})
		@SubscribeEvent
		static void renderer(EntityRenderersEvent.RegisterRenderers event) {
			// The raw cast lets the vanilla ItemEntityRenderer be registered for the FOLLOWING
			// type; it is unchecked, so entities of that type must be ItemEntity instances when
			// drawn.
			EntityType<ItemEntity> type = (EntityType) ElementalTools.FOLLOWING.get();
			event.registerEntityRenderer(type, ItemEntityRenderer::new);
		}
	}
}

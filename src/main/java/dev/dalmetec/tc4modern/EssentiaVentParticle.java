/*
 * Draws a client-only essentia puff launched from a tube vent, added only when the vent's level is
 * a ClientLevel. It starts along the normalised vent direction with a little random spread, rises
 * slightly and slows each tick, and grows by 15% per tick until its scale passes 1, when it is
 * removed. Rendering picks a sprite cell from the current scale and fades the alpha to zero as
 * scale reaches 1. TYPE reads the static shader field each time a batch begins, so that field has
 * to be set before any puff is drawn.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.GlStateManager;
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
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/** Essentia puff from a tube vent: a camera-facing quad that drifts along the vent direction,
 *  grows each tick and fades out as it grows. */
public final class EssentiaVentParticle extends Particle {
    /**
     * Read lazily through the supplier in TYPE.begin, so it only has to be assigned before the
     * first puff renders, not when the class loads.
     */
    public static ShaderInstance shader;

    /**
     * Depth testing stays on so puffs hide behind blocks, while depth writes are off so
     * overlapping translucent puffs blend instead of cutting into each other.
     */
    private static final ParticleRenderType TYPE = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tessellator, TextureManager textures) {
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderTexture(0, ResourceLocation.fromNamespaceAndPath("tc4modern", "textures/misc/particles.png"));
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            RenderSystem.depthMask(false);
            return tessellator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }
    };

    private float scale;

    private EssentiaVentParticle(ClientLevel level, EssentiaTubeEntity.Vent vent) {
        super(level, vent.x(), vent.y(), vent.z());
        setSize(0.02F, 0.02F);
        hasPhysics = false;
        // Starting scale lies between 0.05 and 0.15.
        scale = random.nextFloat() * 0.1F + 0.05F;
        // per-component /255 of the packed colour
        rCol = (vent.color() >> 16 & 255) / 255F;
        gCol = (vent.color() >> 8 & 255) / 255F;
        bCol = (vent.color() & 255) / 255F;
        // The vent direction is normalised here, so it must not be the zero vector.
        double length = (float) Math.sqrt(vent.dx() * vent.dx() + vent.dy() * vent.dy() + vent.dz() * vent.dz());
        xd = heading(vent.dx() / length);
        yd = heading(vent.dy() / length);
        zd = heading(vent.dz() / length);
        // drop puffs beyond 50 blocks (fancy graphics) or 25 blocks otherwise
        Entity camera = Minecraft.getInstance().getCameraEntity();
        if (camera != null && camera.distanceToSqr(x, y, z) > Math.pow(Minecraft.useFancyGraphics() ? 50 : 25, 2))
            remove();
    }

    /**
     * Adds Gaussian noise of spread 0.0375 with a random sign, then scales by 0.125, so a unit
     * axis component starts near 0.125 blocks per tick.
     */
    private double heading(double direction) {
        return (direction + random.nextGaussian() * (random.nextBoolean() ? -1 : 1) * 0.0075F * 5F) * 0.125F;
    }

    public static void spawn(EssentiaTubeEntity.Vent vent) {
        if (vent.level() instanceof ClientLevel level)
            Minecraft.getInstance().particleEngine.add(new EssentiaVentParticle(level, vent));
    }

    @Override
    public void tick() {
        // The previous position is saved for render to interpolate between ticks.
        xo = x;
        yo = y;
        zo = z;
        age++;
        // Removal lands on the tick after scale passes 1; from a start of 0.1 that takes 17 growth
        // steps (0.1 × 1.15^17 ≈ 1.08).
        if (scale > 1) remove();
        yd += 0.0025;
        move(xd, yd, zd);
        xd *= 0.85F;
        yd *= 0.85F;
        zd *= 0.85F;
        if (scale < 1) scale *= 1.15;
        if (onGround) { xd *= 0.7F; zd *= 0.7F; }
    }

    @Override
    public ParticleRenderType getRenderType() {
        return TYPE;
    }

    @Override
    public void render(VertexConsumer vertices, Camera camera, float partial) {
        // The sprite cell grows with scale: 0.05 gives cell 1 and 0.99 gives cell 4, all in the
        // first row of a 16-wide grid.
        int part = (int) (1 + scale * 4);
        float u = part % 16 / 16F;
        float v = part / 16 / 16F;
        Vec3 eye = camera.getPosition();
        float px = (float) (xo + (x - xo) * partial - eye.x);
        float py = (float) (yo + (y - yo) * partial - eye.y);
        float pz = (float) (zo + (z - zo) * partial - eye.z);
        float[] xs = {1, 1, -1, -1};
        float[] ys = {-1, 1, 1, -1};
        float[] us = {u + 0.125F * 0.4995F, u + 0.125F * 0.4995F, u, u};
        float[] vs = {v + 0.125F * 0.4995F, v, v, v + 0.125F * 0.4995F};
        for (int i = 0; i < 4; i++) {
            // Corners sit 0.3 × scale from the centre and are rotated by the camera orientation so
            // the quad always faces the viewer.
            Vector3f point = new Vector3f(xs[i] * 0.3F * scale, ys[i] * 0.3F * scale, 0).rotate(camera.rotation());
            vertices.addVertex(px + point.x, py + point.y, pz + point.z)
                    .setUv(us[i], vs[i])
                    .setColor(rCol, gCol, bCol, 0.4F * Math.max(0F, 1 - scale))
                    .setLight(getLightColor(partial));
        }
    }
}

/*
 * Client particle for the brain jar that rises with a random drift and is drawn as a
 * camera-facing, semi-transparent green-blue quad. Its frame on a 16-by-16 sprite sheet counts
 * down from 135 as it ages. spawn adds it to the particle engine only when given a ClientLevel,
 * and every instance uses one render type that binds the legacy spell sheet with alpha blending
 * and depth writes turned off.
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
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/** Brain orb particle, animated through frames 128-135 of the legacy spell particle sheet. */
public final class BrainJarParticle extends Particle {
    /**
     * Depth is tested with LEQUAL but not written, so overlapping translucent quads do not cut
     * into each other.
     */
    private static final ParticleRenderType TYPE = new ParticleRenderType() {
        @Override public BufferBuilder begin(Tesselator tessellator, TextureManager manager) {
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.setShader(GameRenderer::getParticleShader);
            RenderSystem.setShaderTexture(0, AlchemyContent.id("textures/misc/legacy_spell_particles.png"));
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            RenderSystem.depthMask(false);
            return tessellator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }
    };
    private final float scale;
    /**
     * Cell index on the 16-column sheet; 128 is row 8, column 0.
     */
    private int frame = 128;

    private BrainJarParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        setSize(0.2f, 0.2f);
        // Scale lies between 0.75 and 1.5.
        scale = (random.nextFloat() * 0.5f + 0.5f) * 2f * 0.75f;
        // Each axis is uniform in −0.4 to 0.4; the vector is normalized below, so only its
        // direction matters.
        double dx = (float) (Math.random() * 2 - 1) * 0.4f;
        double dy = (float) (Math.random() * 2 - 1) * 0.4f;
        double dz = (float) (Math.random() * 2 - 1) * 0.4f;
        // Speed lies between 0.15 and 0.45.
        float speed = (float) (Math.random() + Math.random() + 1.0) * 0.15f;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        xd = dx / length * speed * 0.4f * 0.1f;
        // The extra 0.1 is added before the 0.2 scale, which gives the vertical speed an upward
        // bias, while the horizontal axes are scaled down to a tenth.
        yd = (dy / length * speed * 0.4f + 0.1f) * 0.2f;
        zd = dz / length * speed * 0.4f * 0.1f;
        // The divisor lies between 0.2 and 1.0, so the lifetime is 8 to 40 ticks.
        lifetime = (int) (8 / (Math.random() * 0.8 + 0.2));
        rCol = 0f;
        gCol = 0.4f + level.random.nextFloat() * 0.1f;
        bCol = 0.3f + level.random.nextFloat() * 0.2f;
        alpha = 0.5f;
    }

    public static void spawn(Level level, double x, double y, double z) {
        if (level instanceof ClientLevel clientLevel) Minecraft.getInstance().particleEngine.add(new BrainJarParticle(clientLevel, x, y, z));
    }

    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        // remove only flags the particle, and the rest of this tick still runs.
        if (age++ >= lifetime) remove();
        // With lifetime 16, age 2 gives frame 134 and age 8 gives frame 131.
        frame = 135 - age * 8 / lifetime;
        yd += 0.004;
        move(xd, yd, zd);
        // An unchanged height after move, for example against a ceiling or floor, boosts
        // horizontal speed by 10%.
        if (y == yo) {
            xd *= 1.1;
            zd *= 1.1;
        }
        xd *= 0.96f;
        yd *= 0.96f;
        zd *= 0.96f;
        if (onGround) {
            xd *= 0.7f;
            zd *= 0.7f;
        }
    }

    @Override public ParticleRenderType getRenderType() { return TYPE; }

    @Override
    public void render(VertexConsumer vertices, Camera camera, float partial) {
        // For frame 130, the column is 2 and the row is 8, giving u = 0.125 and v = 0.5.
        float u = frame % 16 / 16f;
        float v = frame / 16 / 16f;
        Vec3 eye = camera.getPosition();
        // The position is interpolated between ticks and made relative to the camera, because the
        // vertices are drawn relative to the camera.
        float px = (float) (xo + (x - xo) * partial - eye.x);
        float py = (float) (yo + (y - yo) * partial - eye.y);
        float pz = (float) (zo + (z - zo) * partial - eye.z);
        // The 0.999/16 span keeps sampling just inside the cell so neighbouring sprites don't
        // bleed in.
        float[] xs = {1, 1, -1, -1}, ys = {-1, 1, 1, -1}, us = {u + 0.9990f/16, u + 0.9990f/16, u, u}, vs = {v + 0.9990f/16, v, v, v + 0.9990f/16};
        for (int i = 0; i < 4; i++) {
            // The corners sit at ±0.1·scale in the view plane and are rotated by the camera
            // orientation, so the quad always faces the viewer.
            var p = new Vector3f(xs[i] * 0.1f * scale, ys[i] * 0.1f * scale, 0f).rotate(camera.rotation());
            vertices.addVertex(px + p.x, py + p.y, pz + p.z).setUv(us[i], vs[i]).setColor(rCol, gCol, bCol, alpha).setLight(getLightColor(partial));
        }
    }
}

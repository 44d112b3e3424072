/*
 * Client-side particle that draws a bright camera-facing spark quad whose lifetime, size, colour
 * and texture column come from an AlumentumSparkle state object. It never changes position after
 * spawning. tick only advances the sparkle and removes the particle once that reports false, and
 * render draws it with additive blending.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.random.RandomGenerator;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

import thaumcraft.client.fx.particles.AlumentumSparkle;

public final class AlumentumSpark extends Particle {
    private final AlumentumSparkle state;

    public AlumentumSpark(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.hasPhysics = false;
        setSize(.01f, .01f);
        // Same adapter as in the smoke particle: the sparkle draws its randomness from this
        // particle's own random source.
        state = new AlumentumSparkle(new RandomGenerator() {
            @Override public long nextLong() { return random.nextLong(); }
            @Override public float nextFloat() { return random.nextFloat(); }
        });
    }

    @Override
    public void tick() {
        // super.tick is not called, so x, y and z stay at the spawn point, and base-class ageing
        // never runs; only the sparkle decides when the particle ends.
        if (!state.tick()) remove();
    }

    @Override
    public ParticleRenderType getRenderType() { return TYPE; }

    @Override
    public void render(VertexConsumer vertices, Camera camera, float partialTicks) {
        if (Boolean.getBoolean("tc4modern.debugAlumentum") && !loggedRender) {
            loggedRender = true;
            LoggerFactory.getLogger("tc4modern.Alumentum").info("AlumentumSpark render pos=({}, {}, {}) eye={} box={}", x, y, z, camera.getPosition(), getBoundingBox());
        }
        Vec3 eye = camera.getPosition();
        // No interpolation is needed because the position never changes; only the camera offset is
        // removed.
        float px = (float)(x - eye.x);
        float py = (float)(y - eye.y);
        float pz = (float)(z - eye.z);
        float u = state.u();
        // As with the smoke, each row holds a corner offset and then u, v. The quad samples a cell
        // that starts at the sparkle's u and is 0.0624375 wide, with v running from 0.25 to
        // 0.3124375.
        float[][] corners = {{-1,-1,u+.0624375f,.3124375f},{-1,1,u+.0624375f,.25f},{1,1,u,.25f},{1,-1,u,.3124375f}};
        for (float[] c : corners) {
            Vector3f v = new Vector3f(-c[0] * state.radius(), c[1] * state.radius(), 0).rotate(camera.rotation());
            // Alpha is always full, since additive blending brightens what is behind rather than
            // covering it.
            vertices.addVertex(px + v.x, py + v.y, pz + v.z).setUv(c[2], c[3]).setColor(state.red, state.green, state.blue, 1f).setLight(240);
        }
    }

    /**
     * Same setup as the smoke type except for the blend function.
     */
    private static final ParticleRenderType TYPE = new ParticleRenderType() {
        @Override public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515); RenderSystem.setShader(GameRenderer::getParticleShader);
            RenderSystem.setShaderTexture(0, ResourceLocation.fromNamespaceAndPath("tc4modern", "textures/misc/particles.png"));
            // additive blending: source alpha, one
            RenderSystem.enableBlend(); RenderSystem.blendFunc(770, 1); RenderSystem.depthMask(false);
            return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }
    };
    private static boolean loggedRender;
}

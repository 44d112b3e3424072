/*
 * Client-side particle that draws a camera-facing smoke quad whose motion, size and colour come
 * from a NitorWisp state object, plus a static helper that spawns these particles around an
 * EntityAlumentum. trail creates the particles and hands them to the particle engine. Each tick
 * then advances the NitorWisp and copies its current and previous positions into the particle, and
 * render interpolates between them. Both render and trail write one debug log line per run when
 * the tc4modern.debugAlumentum system property is true.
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
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

import thaumcraft.common.entities.projectile.EntityAlumentum;
import thaumcraft.common.tiles.NitorWisp;

public final class AlumentumSmoke extends Particle {
    /**
     * Owns the particle's simulation; tick removes the particle as soon as this state's tick
     * reports false.
     */
    private final NitorWisp state;

    public AlumentumSmoke(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        // Adapts the particle's own random source to RandomGenerator so NitorWisp draws from it;
        // only nextLong and nextFloat are forwarded.
        RandomGenerator source = new RandomGenerator() {
            @Override public long nextLong() { return random.nextLong(); }
            @Override public float nextFloat() { return random.nextFloat(); }
        };
        this.state = new NitorWisp(source, 0.5, 0.5, 0.3f, 5, 0.02f);
        // Previous and current coordinates both start at the spawn point, so the first frame
        // interpolates from a standstill rather than from zero.
        state.previousX = x; state.x = x;
        state.previousY = y; state.y = y;
        state.previousZ = z; state.z = z;
        setSize(0.1f, 0.1f);
        this.hasPhysics = false;
    }

    @Override
    public void tick() {
        if (!state.tick()) {
            remove();
            return;
        }
        // Copying the previous position as well as the current one lets render blend between
        // ticks; setPos is then called so the bounding box follows the new position.
        x = state.x; y = state.y; z = state.z;
        xo = state.previousX; yo = state.previousY; zo = state.previousZ;
        setPos(x, y, z);
    }

    @Override
    public ParticleRenderType getRenderType() { return TYPE; }

    @Override
    public void render(VertexConsumer vertices, Camera camera, float partialTicks) {
        // The static flag is shared by every smoke particle, so this logs at most one line in the
        // whole run.
        if (Boolean.getBoolean("tc4modern.debugAlumentum") && !loggedRender) {
            loggedRender = true;
            LoggerFactory.getLogger("tc4modern.Alumentum").info("AlumentumSmoke render pos=({}, {}, {}) eye={} box={}", x, y, z, camera.getPosition(), getBoundingBox());
        }
        Vec3 eye = camera.getPosition();
        // Position is interpolated between ticks and made camera-relative: with xo 10, x 11 and
        // partialTicks 0.25, px is 10.25 minus the eye x.
        float px = (float)(xo + (x - xo) * partialTicks - eye.x);
        float py = (float)(yo + (y - yo) * partialTicks - eye.y);
        float pz = (float)(zo + (z - zo) * partialTicks - eye.z);
        float r = state.radius();
        // Each row is a corner offset (x, y) followed by its texture u, v, so the quad samples the
        // sheet region u 0 to 0.125, v 0.875 to 1. Rotating the offsets by the camera orientation
        // keeps the quad facing the viewer.
        float[][] corners = {{-1,-1,0.125f,1},{-1,1,0.125f,0.875f},{1,1,0,0.875f},{1,-1,0,1}};
        for (float[] c : corners) {
            Vector3f v = new Vector3f(-c[0] * r, c[1] * r, 0).rotate(camera.rotation());
            // Colour comes from the wisp state, always at half alpha.
            vertices.addVertex(px + v.x, py + v.y, pz + v.z).setUv(c[2], c[3]).setColor(state.red, state.green, state.blue, 0.5f).setLight(240);
        }
    }

    /**
     * Shared render setup for every smoke particle: the particle shader on the mod's particle
     * sheet, standard alpha blending, and depth testing without depth writes, so overlapping
     * translucent quads do not hide one another.
     */
    private static final ParticleRenderType TYPE = new ParticleRenderType() {
        @Override public BufferBuilder begin(Tesselator tesselator, TextureManager textureManager) {
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515); RenderSystem.setShader(GameRenderer::getParticleShader);
            RenderSystem.setShaderTexture(0, ResourceLocation.fromNamespaceAndPath("tc4modern", "textures/misc/particles.png"));
            RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.depthMask(false);
            return tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }
    };
    private static boolean loggedRender;
    private static boolean loggedTrail;

    /**
     * Spawns the trail for one EntityAlumentum on the client; nothing is spawned when no level is
     * loaded or NitorEntity.visible rejects the entity's block position.
     */
    public static void trail(EntityAlumentum entity) {
        if (Boolean.getBoolean("tc4modern.debugAlumentum") && !loggedTrail) {
            loggedTrail = true;
            LoggerFactory.getLogger("tc4modern.Alumentum").info("client trail {} pos={} velocity={} visible={}", entity.getId(), entity.position(), entity.getDeltaMovement(), NitorEntity.visible.test(entity.blockPosition()));
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || !NitorEntity.visible.test(entity.blockPosition())) return;
        RandomSource random = entity.level().random;
        // Each of the three rounds adds two smoke particles, one near the current position and one
        // near the midpoint of the previous and current positions. Each axis is jittered by the
        // difference of two floats times 0.3, so the offset stays within (-0.3, 0.3).
        for (int i = 0; i < 3; ++i) {
            minecraft.particleEngine.add(new AlumentumSmoke(minecraft.level,
                entity.getX() + (random.nextFloat() - random.nextFloat()) * .3f,
                entity.getY() + (random.nextFloat() - random.nextFloat()) * .3f,
                entity.getZ() + (random.nextFloat() - random.nextFloat()) * .3f));
            minecraft.particleEngine.add(new AlumentumSmoke(minecraft.level,
                (entity.getX()+entity.xo)/2 + (random.nextFloat() - random.nextFloat()) * .3f,
                (entity.getY()+entity.yo)/2 + (random.nextFloat() - random.nextFloat()) * .3f,
                (entity.getZ()+entity.zo)/2 + (random.nextFloat() - random.nextFloat()) * .3f));
            float x = (float)entity.getX() + (random.nextFloat() - random.nextFloat()) * .1f;
            float y = (float)entity.getY() + (random.nextFloat() - random.nextFloat()) * .1f;
            float z = (float)entity.getZ() + (random.nextFloat() - random.nextFloat()) * .1f;
            int setting = NitorEntity.particleSetting.getAsInt();
            // Spark odds per round are out of six: setting 0 gives 4/6, setting 1 gives 2/6 and
            // any other value gives none. A call therefore yields six smoke particles and up to
            // three sparks.
            int chance = setting == 0 ? 4 : setting == 1 ? 2 : 0;
            if (random.nextInt(6) < chance) minecraft.particleEngine.add(new AlumentumSpark(minecraft.level, x, y, z));
        }
    }
}

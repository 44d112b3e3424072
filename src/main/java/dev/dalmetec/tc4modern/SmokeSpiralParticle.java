/*
 * Smoke puff that traces a spiral path around its spawn point: over its life it turns two full
 * circles while sweeping from radius below the origin to radius above it. tick only fades alpha
 * linearly and ends the particle; render derives the position, a four-frame animation cell and the
 * colour from age. Its height is clamped so it never drops under minY + 0.1, and it shares
 * VentParticle's render type.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// Smoke puff spiralling around its origin, kept above minY and drawn at 0.66 of its fading alpha.
final class SmokeSpiralParticle extends Particle {
    /**
     * start is the initial spiral angle in degrees; size is the half-width of the quad, between
     * 0.15 and 0.3.
     */
    final float radius, start, size;
    final int minY;

    SmokeSpiralParticle(ClientLevel level, double x, double y, double z, float radius, int start, int minY,
                        int color) {
        super(level, x, y, z);
        this.radius = radius;
        this.start = start;
        this.minY = minY;
        lifetime = 20 + random.nextInt(10);
        size = .15F * (random.nextFloat() * .5F + .5F) * 2;
        // Unpacks a 0xRRGGBB int into three 0..1 channels, e.g. 0xFF8000 gives 1, about 0.5 and 0.
        rCol = (color >> 16 & 0xFF) / 255F;
        gCol = (color >> 8 & 0xFF) / 255F;
        bCol = (color & 0xFF) / 255F;
        hasPhysics = false;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return VentParticle.TYPE;
    }

    @Override
    public void tick() {
        // Alpha is computed before age is incremented, so it starts at 1 and falls linearly toward
        // 0.
        alpha = (float) (lifetime - age) / lifetime;
        if (age++ >= lifetime) remove();
    }

    @Override
    public void render(VertexConsumer out, Camera camera, float partial) {
        float progress = (age + partial) / lifetime;
        // angleA turns 720 degrees over the life (two circles); angleB runs from 90 to -90, so the
        // horizontal radius cos(angleB) grows from 0 to radius and back to 0.
        float angleA = (float) Math.toRadians(start + 720 * progress);
        float angleB = (float) Math.toRadians(90 - 180 * progress);
        double px = x - Math.sin(angleA) * Math.cos(angleB) * radius;
        // At progress 0, sin(angleB) = 1 puts the puff at y - radius; at the end it reaches y +
        // radius, unless the floor clamp raises it.
        double py = Math.max(y - Math.sin(angleB) * radius, minY + .1);
        double pz = z + Math.cos(angleA) * Math.cos(angleB) * radius;
        Vec3 cameraPos = camera.getPosition();
        float cx = (float) (px - cameraPos.x);
        float cy = (float) (py - cameraPos.y);
        float cz = (float) (pz - cameraPos.z);
        // age/lifetime*4 plus 1 picks cells 1 to 4 along the top row of the sheet, capped at 4 on
        // the final tick.
        int frame = Math.min(4, (int) (1 + (float) age / lifetime * 4));
        float u = frame / 16F;
        float[][] corners = {{-1, -1, u + .0624375F, .0624375F}, {1, -1, u, .0624375F},
                {1, 1, u, 0}, {-1, 1, u + .0624375F, 0}};
        for (float[] corner : corners) {
            Vector3f p = new Vector3f(corner[0] * size, corner[1] * size, 0).rotate(camera.rotation());
            out.addVertex(cx + p.x, cy + p.y, cz + p.z).setUv(corner[2], corner[3])
                    .setColor(rCol, gCol, bCol, .66F * alpha).setLight(getLightColor(partial));
        }
    }
}

/*
 * Draws the client-side wind around a player. Each call to wind adds five Spiral particles at the
 * player's mid-height, each starting at a random angle. While the player is on the ground, each
 * call also adds one smoke puff at the feet. Each Spiral sweeps along a sphere of radius 1.5, is
 * drawn as a camera-facing quad, and is kept above a floor height. The spawned and rendered
 * counters are read by the sword audit.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ElementalSwordClient {
    static int spawned;
    static int rendered;

    static void wind(Player player) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // In the air, the floor is 2 below the feet, truncated toward zero by the cast; on the
        // ground, it is the floored foot height.
        int miny = (int) (player.getBoundingBox().minY - 2);
        if (player.onGround()) {
            miny = Mth.floor(player.getBoundingBox().minY);
        }
        for (int i = 0; i < 5; i++) {
            mc.particleEngine.add(new Spiral(mc.level, player.getX(), player.getBoundingBox().minY + player.getBbHeight() / 2,
                    player.getZ(), mc.level.random.nextInt(360), miny));
            spawned++;
        }
        if (player.onGround()) {
            // The smoke leaves in a random horizontal direction at speed 1/5.
            float angle = player.getRandom().nextFloat() * (float) Math.PI * 2;
            player.level().addParticle(ParticleTypes.SMOKE, player.getX(), player.getBoundingBox().minY + 0.1,
                    player.getZ(), -Math.sin(angle) / 5, 0, Math.cos(angle) / 5);
        }
    }

    static final class Spiral extends Particle {
        final int start; final int miny; final float size;

        Spiral(ClientLevel level, double x, double y, double z, int start, int miny) {
            super(level, x, y, z); this.start = start; this.miny = miny;
            // Lifetime is 20 to 29 ticks; size is 1 to 2.
            lifetime = 20 + random.nextInt(10); size = (random.nextFloat() * 0.5f + 0.5f) * 2;
            setSize(0.01f, 0.01f); bCol = gCol = rCol = 0.8666667f;
        }

        @Override public void tick() {
            // Alpha fades linearly to 0; age is compared before it is increased, so removal
            // happens on the tick that starts with age at or above lifetime.
            alpha = (float) (lifetime - age) / lifetime; if (age++ >= lifetime) remove();
        }

        @Override public ParticleRenderType getRenderType() { return ElementalToolsClient.Bubble.TYPE; }

        @Override public void render(VertexConsumer out, Camera camera, float partial) {
            ElementalSwordClient.rendered++;
            // Over its life, the angle turns 720 degrees from start, and the tilt moves from 90 to
            // -90 degrees, so the point spirals from 1.5 above the centre to 1.5 below it. At
            // progress 0.5, the tilt is 0 and the horizontal radius is the full 1.5.
            float progress = (age + partial) / lifetime;
            double angle = Math.toRadians(start + 720 * progress);
            double tilt = Math.toRadians(90 - 180 * progress);
            Vec3 eye = camera.getPosition();
            float px = (float) (x - Math.sin(angle) * Math.cos(tilt) * 1.5 - eye.x);
            float py = (float) (Math.max(y - Math.sin(tilt) * 1.5, miny + 0.1f) - eye.y);
            float pz = (float) (z + Math.cos(angle) * Math.cos(tilt) * 1.5 - eye.z);
            // The frame runs from 1 to 4 over the lifetime; because of integer division, frame /
            // 16 is 0 for these frames, so v is 0.
            int frame = Math.min(4, (int) (1 + (float) age / lifetime * 4));
            float u = frame % 16 / 16f, v = frame / 16 / 16f;
            float[] xs = {1, 1, -1, -1}, ys = {-1, 1, 1, -1};
            for (int i = 0; i < 4; i++) {
                // Each corner is offset by 0.15 × size and rotated by the camera, so the quad
                // faces the viewer; the UV span of 0.0624375 stays just inside one 1/16 cell.
                Vector3f offset = new Vector3f(xs[i] * size * 0.15f, ys[i] * size * 0.15f, 0).rotate(camera.rotation());
                out.addVertex(px + offset.x, py + offset.y, pz + offset.z)
                        .setUv(i < 2 ? u + 0.0624375f : u, i != 0 && i != 3 ? v : v + 0.0624375f)
                        .setColor(rCol, gCol, bCol, alpha * 0.66f).setLight(getLightColor(partial));
            }
        }
    }
}

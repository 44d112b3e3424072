/*
 * A camera-facing particle that stays at its spawn point for 5 to 9 ticks and steps through one
 * row of an 8x8 texture atlas as it ages. The constructor fixes its color, lifetime, atlas row and
 * mirror choice. tick only ages and removes it, while render turns age into a frame and builds a
 * camera-rotated quad drawn with FociFx's ADDITIVE2 render type.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Short-lived camera-facing spark shown around champion mobs, animated from an 8x8 frame atlas. */
final class ChampionSpark extends Particle {
    /**
     * First frame of the chosen row: 0, 8 or 16, which are the starts of atlas rows 0 to 2.
     */
    final int start;
    final boolean flip;
    /**
     * Half the quad's side length, so each spark is 0.4 blocks across.
     */
    float radius = 0.2F;
    float opacity = 1.0F;

    ChampionSpark(double x, double y, double z, float r, float g, float b) {
        super(Minecraft.getInstance().level, x, y, z);
        this.zd = this.yd = this.xd = 0.0;
        setColor(r, g, b);
        this.lifetime = 5 + this.level.random.nextInt(5);
        this.start = this.level.random.nextInt(3) * 8;
        this.flip = this.level.random.nextBoolean();
        this.hasPhysics = false;
        setSize(0.01F, 0.01F);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return FociFx.ADDITIVE2;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // The check reads age before incrementing it, so removal happens on the tick where age
        // already equals lifetime.
        if (this.age++ >= this.lifetime) {
            remove();
        }
    }

    @Override
    public void render(VertexConsumer out, Camera camera, float partial) {
        // Age over lifetime, scaled by 7, picks a frame from 0 to 7 within the row. For example,
        // lifetime 5 at age 3 gives (int) 4.2 = 4.
        int frame = this.start + (int) ((float) this.age / this.lifetime * 7.0F);
        float u = (frame % 8) / 8.0F, v = (frame / 8) / 8.0F;
        Vec3 eye = camera.getPosition();
        // Vertices are positioned relative to the camera, and the corner offsets are rotated by
        // the camera's rotation so the quad always faces the viewer.
        float cx = (float) (this.x - eye.x), cy = (float) (this.y - eye.y), cz = (float) (this.z - eye.z);
        float[][] corners = { { -1, -1, u + 0.125F, v + 0.125F }, { 1, -1, u, v + 0.125F }, { 1, 1, u, v },
                { -1, 1, u + 0.125F, v }
        };
        for (float[] c : corners) {
            Vector3f o = new Vector3f(c[0] * this.radius, c[1] * this.radius, 0.0F).rotate(camera.rotation());
            // flipped sparks mirror the frame horizontally
            out.addVertex(cx + o.x, cy + o.y, cz + o.z).setUv(this.flip ? 2.0F * u + 0.125F - c[2] : c[2], c[3])
                    .setColor(this.rCol, this.gCol, this.bCol, this.opacity)
                    .setLight(getLightColor(partial));
        }
    }
}

// Stand-in for net.minecraft.client.particle.SingleQuadParticle (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A particle drawn as one camera-facing quad: four vertices go to the sink. */
public abstract class SingleQuadParticle extends Particle {
    public float quadSize;

    public SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    public SingleQuadParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
        Quaternionf rotation = new Quaternionf(camera.rotation());
        if (roll != 0.0F) {
            rotation.rotateZ(Mth.lerp(partialTicks, oRoll, roll));
        }
        renderRotatedQuad(buffer, camera, rotation, partialTicks);
    }

    public void renderRotatedQuad(VertexConsumer buffer, Camera camera, Quaternionf rotation, float partialTicks) {
        Vec3 cam = camera.getPosition();
        float px = (float) (Mth.lerp(partialTicks, xo, x) - cam.x());
        float py = (float) (Mth.lerp(partialTicks, yo, y) - cam.y());
        float pz = (float) (Mth.lerp(partialTicks, zo, z) - cam.z());
        float size = getQuadSize(partialTicks);
        int light = getLightColor(partialTicks);
        float u0 = getU0();
        float u1 = getU1();
        float v0 = getV0();
        float v1 = getV1();
        vertex(buffer, rotation, px, py, pz, 1.0F, -1.0F, size, u1, v1, light);
        vertex(buffer, rotation, px, py, pz, 1.0F, 1.0F, size, u1, v0, light);
        vertex(buffer, rotation, px, py, pz, -1.0F, 1.0F, size, u0, v0, light);
        vertex(buffer, rotation, px, py, pz, -1.0F, -1.0F, size, u0, v1, light);
    }

    private void vertex(VertexConsumer buffer, Quaternionf rotation, float x, float y, float z, float dx, float dy,
            float size, float u, float v, int light) {
        Vector3f corner = new Vector3f(dx, dy, 0.0F).rotate(rotation).mul(size).add(x, y, z);
        buffer.addVertex(corner.x(), corner.y(), corner.z()).setUv(u, v).setColor(rCol, gCol, bCol, alpha).setLight(light);
    }

    public float getQuadSize(float partialTicks) {
        return quadSize;
    }

    @Override
    public Particle scale(float scale) {
        this.quadSize *= scale;
        return super.scale(scale);
    }

    protected abstract float getU0();

    protected abstract float getU1();

    protected abstract float getV0();

    protected abstract float getV1();
}

// Stand-in for net.minecraft.client.Camera (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The view: placed at the camera entity's eyes (or behind it when detached) and turned by its look angles. */
public class Camera {
    public boolean initialized;
    public BlockGetter level;
    public Entity entity;
    public Vec3 position = Vec3.ZERO;
    public final BlockPos.MutableBlockPos blockPosition = new BlockPos.MutableBlockPos();
    public final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    public final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    public final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    public float xRot;
    public float yRot;
    public final Quaternionf rotation = new Quaternionf();
    public boolean detached;
    public float partialTickTime;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        this.partialTickTime = partialTick;
        setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        // Uses the current eye height; Minecraft's camera eases between the old and new eye height
        // across the tick, for instance when crouching.
        setPosition(Mth.lerp(partialTick, entity.xo, entity.getX()),
                Mth.lerp(partialTick, entity.yo, entity.getY()) + entity.getEyeHeight(),
                Mth.lerp(partialTick, entity.zo, entity.getZ()));
        if (detached) {
            if (thirdPersonReverse) {
                setRotation(yRot + 180.0F, -xRot);
            }
            // Always 4 blocks back, and level is never read; Minecraft's camera shortens this
            // distance where blocks stand in the way.
            move(-4.0F, 0.0F, 0.0F);
        }
    }

    public void move(float zoom, float dy, float dx) {
        Vector3f offset = new Vector3f(dx, dy, -zoom).rotate(rotation);
        setPosition(position.x() + offset.x(), position.y() + offset.y(), position.z() + offset.z());
    }

    public void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
        forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(-1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    public void setPosition(double x, double y, double z) {
        setPosition(new Vec3(x, y, z));
    }

    public void setPosition(Vec3 position) {
        this.position = position;
        blockPosition.set(position.x(), position.y(), position.z());
    }

    public Vec3 getPosition() {
        return position;
    }

    public BlockPos getBlockPosition() {
        return blockPosition;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isDetached() {
        return detached;
    }

    public Vector3f getLookVector() {
        return forwards;
    }

    public Vector3f getUpVector() {
        return up;
    }

    public Vector3f getLeftVector() {
        return left;
    }

    public float getPartialTickTime() {
        return partialTickTime;
    }

    public void reset() {
        this.level = null;
        this.entity = null;
        this.initialized = false;
    }
}

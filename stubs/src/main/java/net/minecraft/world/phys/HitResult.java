// Stand-in for net.minecraft.world.phys.HitResult (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** What a ray met: a block, an entity or nothing. */
public abstract class HitResult {
    public Vec3 location;

    public HitResult(Vec3 location) {
        this.location = location;
    }

    public double distanceTo(Entity entity) {
        double dx = location.x - entity.getX();
        double dy = location.y - entity.getY();
        double dz = location.z - entity.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public abstract Type getType();

    public Vec3 getLocation() {
        return location;
    }

    public enum Type {
        MISS, BLOCK, ENTITY
    }
}

// Stand-in for net.minecraft.world.entity.projectile.ThrowableProjectile (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Each tick: the first block or entity box along the motion is hit ({@link #onHit}), then it moves, slows (water) and falls. */
public abstract class ThrowableProjectile extends Projectile {
    public ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    public ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        setPos(x, y, z);
    }

    public ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, shooter.getX(), shooter.getEyeY() - 0.1F, shooter.getZ(), level);
        setOwner(shooter);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSqr) {
        double size = getBoundingBox().getSize() * 4.0;
        if (Double.isNaN(size)) {
            size = 4.0;
        }
        size *= 64.0;
        return distanceSqr < size * size;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.03;
    }

    @Override
    public void tick() {
        super.tick();
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) {
            hitTargetOrDeflect(hit);
        }
        if (isRemoved()) {
            return;
        }
        checkInsideBlocks();
        Vec3 v = getDeltaMovement();
        double x = getX() + v.x;
        double y = getY() + v.y;
        double z = getZ() + v.z;
        updateRotation();
        // This stub spawns no bubble particles in water, unlike Minecraft; only the 0.8 drag is
        // applied.
        float inertia = isInWater() ? 0.8F : 0.99F;
        setDeltaMovement(v.scale(inertia));
        applyGravity();
        setPos(x, y, z);
    }
}

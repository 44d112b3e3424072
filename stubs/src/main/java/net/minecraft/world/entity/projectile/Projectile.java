// Stand-in for net.minecraft.world.entity.projectile.Projectile (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** An owned projectile: {@link #shoot} aims it, {@link #onHit} dispatches block and entity hits. */
public abstract class Projectile extends Entity implements TraceableEntity {
    public UUID ownerUUID;
    public Entity cachedOwner;
    public boolean leftOwner;
    public boolean hasBeenShot;

    public Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        if (owner != null) {
            ownerUUID = owner.getUUID();
            cachedOwner = owner;
        } else {
            ownerUUID = null;
            cachedOwner = null;
        }
    }

    @Override
    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) {
            return cachedOwner;
        }
        if (ownerUUID != null && level instanceof ServerLevel serverLevel) {
            cachedOwner = serverLevel.getEntity(ownerUUID);
            return cachedOwner;
        }
        return null;
    }

    public Entity getEffectSource() {
        Entity owner = getOwner();
        return owner != null ? owner : this;
    }

    @Override
    public void tick() {
        // Only the flag is set here in this stub; Minecraft also emits the projectile-shoot game
        // event, with the owner as its source, on this first tick.
        if (!hasBeenShot) {
            hasBeenShot = true;
        }
        if (!leftOwner) {
            leftOwner = checkLeftOwner();
        }
        super.tick();
    }

    public boolean checkLeftOwner() {
        Entity owner = getOwner();
        if (owner == null) {
            return true;
        }
        for (Entity e : level.getEntities(this, getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0), e -> !e.isSpectator() && e.isPickable())) {
            if (e.getRootVehicle() == owner.getRootVehicle()) {
                return false;
            }
        }
        return true;
    }

    public Vec3 getMovementToShoot(double x, double y, double z, float velocity, float inaccuracy) {
        return new Vec3(x, y, z).normalize()
                .add(random.triangle(0.0, 0.0172275 * inaccuracy), random.triangle(0.0, 0.0172275 * inaccuracy), random.triangle(0.0, 0.0172275 * inaccuracy))
                .scale(velocity);
    }

    /** Sets the motion toward (x, y, z) at {@code velocity} with a random spread, and faces it. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 v = getMovementToShoot(x, y, z, velocity, inaccuracy);
        setDeltaMovement(v);
        hasImpulse = true;
        double horizontal = v.horizontalDistance();
        setYRot((float) (Mth.atan2(v.x, v.z) * 180.0F / (float) Math.PI));
        setXRot((float) (Mth.atan2(v.y, horizontal) * 180.0F / (float) Math.PI));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public void shootFromRotation(Entity shooter, float xRot, float yRot, float zRotOffset, float velocity, float inaccuracy) {
        float rad = (float) (Math.PI / 180.0);
        float x = -Mth.sin(yRot * rad) * Mth.cos(xRot * rad);
        float y = -Mth.sin((xRot + zRotOffset) * rad);
        float z = Mth.cos(yRot * rad) * Mth.cos(xRot * rad);
        shoot(x, y, z, velocity, inaccuracy);
        Vec3 sv = shooter.getDeltaMovement();
        setDeltaMovement(getDeltaMovement().add(sv.x, shooter.onGround() ? 0.0 : sv.y, sv.z));
    }

    protected void onHit(HitResult result) {
        // Neither branch emits a projectile-land game event in this stub, unlike Minecraft, which
        // emits one at the hit point or block after the hit handler runs.
        HitResult.Type type = result.getType();
        if (type == HitResult.Type.ENTITY) {
            onHitEntity((EntityHitResult) result);
        } else if (type == HitResult.Type.BLOCK) {
            BlockHitResult hit = (BlockHitResult) result;
            onHitBlock(hit);
        }
    }

    protected void onHitEntity(EntityHitResult result) {
    }

    protected void onHitBlock(BlockHitResult result) {
        BlockState state = level.getBlockState(result.getBlockPos());
        state.onProjectileHit(level, state, result, this);
    }

    /** Hits the target (the game's deflection is not modelled). */
    public void hitTargetOrDeflect(HitResult result) {
        onHit(result);
    }

    protected boolean canHitEntity(Entity target) {
        if (!target.canBeHitByProjectile()) {
            return false;
        }
        Entity owner = getOwner();
        return owner == null || leftOwner || !owner.isPassengerOfSameVehicle(target);
    }

    protected void updateRotation() {
        Vec3 v = getDeltaMovement();
        double horizontal = v.horizontalDistance();
        setXRot(lerpRotation(xRotO, (float) (Mth.atan2(v.y, horizontal) * 180.0F / (float) Math.PI)));
        setYRot(lerpRotation(yRotO, (float) (Mth.atan2(v.x, v.z) * 180.0F / (float) Math.PI)));
    }

    protected static float lerpRotation(float from, float to) {
        while (to - from < -180.0F) {
            from -= 360.0F;
        }
        while (to - from >= 180.0F) {
            from += 360.0F;
        }
        return Mth.lerp(0.2F, from, to);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) {
            tag.putUUID("Owner", ownerUUID);
        }
        if (leftOwner) {
            tag.putBoolean("LeftOwner", true);
        }
        tag.putBoolean("HasBeenShot", hasBeenShot);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
            cachedOwner = null;
        }
        leftOwner = tag.getBoolean("LeftOwner");
        hasBeenShot = tag.getBoolean("HasBeenShot");
    }
}

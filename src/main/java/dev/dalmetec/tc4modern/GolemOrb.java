package dev.dalmetec.tc4modern;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A slow orb of eldritch energy that homes in on the target it was fired at, thrown by the
 * cultist leader and the headless eldritch golem. It hurts what it hits with indirect magic and
 * fades after {@link #LIFETIME} ticks.
 */
public final class GolemOrb extends ThrowableProjectile {
    private static final EntityDataAccessor<Boolean> RED =
            SynchedEntityData.defineId(GolemOrb.class, EntityDataSerializers.BOOLEAN);
    static final int LIFETIME = 150;
    /** Damage of a hit. */
    static final float DAMAGE = 6.0F;

    /** The entity the orb steers toward; only the server steers, and it is not saved. */
    private LivingEntity target;

    public GolemOrb(EntityType<? extends GolemOrb> type, Level level) {
        super(type, level);
    }

    /** An orb leaving the shooter toward the target; red marks the crimson leader's orbs. */
    public GolemOrb(Level level, LivingEntity shooter, LivingEntity target, boolean red) {
        super(CrimsonContent.GOLEM_ORB.get(), shooter, level);
        this.target = target;
        entityData.set(RED, red);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(RED, false);
    }

    /** Whether the orb is drawn red rather than purple. */
    public boolean red() {
        return entityData.get(RED);
    }

    @Override
    protected double getDefaultGravity() {
        return 0;
    }

    /**
     * After a short free flight the server bends the course a fifth of the way toward the target's
     * middle each tick, keeping the speed the orb was shot with.
     */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        if (tickCount > LIFETIME) {
            discard();
            return;
        }
        if (tickCount > 3 && target != null && target.isAlive()) {
            Vec3 motion = getDeltaMovement();
            double speed = motion.length();
            Vec3 to = new Vec3(target.getX(), target.getY() + target.getBbHeight() / 2.0, target.getZ())
                    .subtract(position());
            if (speed > 0 && to.lengthSqr() > 0) {
                Vec3 bent = motion.normalize().scale(0.8).add(to.normalize().scale(0.2)).normalize().scale(speed);
                setDeltaMovement(bent);
            }
        }
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (level().isClientSide) return;
        Entity owner = getOwner();
        if (result instanceof EntityHitResult hit && hit.getEntity() != owner && hit.getEntity() instanceof LivingEntity victim) {
            victim.hurt(damageSources().indirectMagic(this, owner), DAMAGE);
        }
        playSound(SoundEvents.FIRE_EXTINGUISH, 0.5F, 2.6F + (random.nextFloat() - random.nextFloat()) * 0.8F);
        discard();
    }
}

package dev.dalmetec.tc4modern;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/**
 * The pech's hex: a slow bolt without gravity that bursts on whatever it hits, hurting and
 * hexing every living thing within two blocks except its caster. Cast by a pech holding a wand
 * and by a player with the pech focus.
 */
public final class PechBlast extends ThrowableProjectile {
    /** Extra damage and effect amplifier; the pech casts with 1. */
    int strength;
    /** Extra effect time, in steps of two seconds. */
    int duration;
    /** Whether the burst also poisons. */
    boolean nightshade;

    public PechBlast(EntityType<? extends PechBlast> type, Level level) {
        super(type, level);
    }

    /**
     * A blast cast by the shooter, starting at its eyes; the caller aims it with
     * {@code shoot}.
     */
    public PechBlast(Level level, LivingEntity shooter, int strength, int duration, boolean nightshade) {
        super(PechContent.BLAST.get(), shooter, level);
        this.strength = strength;
        this.duration = duration;
        this.nightshade = nightshade;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected double getDefaultGravity() {
        return 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            level().addParticle(nightshade ? ParticleTypes.WITCH : ParticleTypes.PORTAL,
                    getX(), getY(), getZ(), 0, 0, 0);
        }
        // A blast that hits nothing fizzles after five seconds.
        else if (tickCount > 100) discard();
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (level().isClientSide) return;
        Entity owner = getOwner();
        // The box around the blast grown by two on each side, not a sphere.
        for (Entity hit : level().getEntities(owner, getBoundingBox().inflate(2.0))) {
            if (!(hit instanceof LivingEntity victim) || victim instanceof PechEntity) continue;
            // Strength 1 deals 4 damage; effects last 4 seconds plus 2 per duration step.
            victim.hurt(damageSources().indirectMagic(this, owner), 2.0F + strength * 2.0F);
            int time = 80 + duration * 40;
            victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, time, Math.max(0, strength - 1)));
            victim.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, time, strength));
            if (nightshade) victim.addEffect(new MobEffectInstance(MobEffects.POISON, time, 0));
        }
        playSound(SoundEvents.FIRE_EXTINGUISH, 0.5F, 2.6F + (random.nextFloat() - random.nextFloat()) * 0.8F);
        discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putByte("strength", (byte) strength);
        tag.putByte("duration", (byte) duration);
        tag.putBoolean("nightshade", nightshade);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        strength = tag.getByte("strength");
        duration = tag.getByte("duration");
        nightshade = tag.getBoolean("nightshade");
    }
}

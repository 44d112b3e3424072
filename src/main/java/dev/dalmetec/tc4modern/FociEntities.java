/*
 * Defines two thrown projectiles and the launch helper that both casting constructors call. The
 * frost shard bounces off entities and block faces, losing speed each time. On the server it
 * damages the target and may slow it, and it shatters once its bounce count runs out. The ember
 * flies without gravity and slows by drag each tick. It expires after its duration, and on impact
 * it burns a target that is not fire-immune or, by chance, lights fire beside the struck block
 * face. The shard syncs its damage and frosty values to clients through entity data, and the ember
 * syncs its duration; each writes its settings to NBT.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class FociEntities {
    private FociEntities() {}

    /**
     * Multiplied by the caller's fuss to give the spread passed to shootFromRotation, so a fuss of
     * zero gives no random spread.
     */
    static final float INACCURACY = 0.43535042f;

    /**
     * Starts the projectile 0.1 below eye height and 0.16 blocks to the side, using the cosine and
     * sine of yaw. At yaw 0, offsetX is -0.16 and offsetZ is 0. It is then aimed along the
     * thrower's pitch and yaw at the given power.
     */
    static void launch(ThrowableProjectile projectile, LivingEntity thrower, float power, float fuss) {
        double offsetX = -Math.cos(thrower.getYRot() / 180.0f * Math.PI) * 0.16f;
        double offsetY = -0.1f;
        double offsetZ = -Math.sin(thrower.getYRot() / 180.0f * Math.PI) * 0.16f;
        projectile.setPos(thrower.getX() + offsetX, thrower.getEyeY() + offsetY, thrower.getZ() + offsetZ);
        projectile.shootFromRotation(thrower, thrower.getXRot(), thrower.getYRot(), 0.0f, power, fuss * INACCURACY);
    }

    public static final class FrostShard extends ThrowableProjectile {
        /**
         * Synced because onHit also runs on the client, which reads this value to decide how many
         * crack particles to spawn.
         */
        private static final EntityDataAccessor<Float> DAMAGE =
            SynchedEntityData.defineId(FrostShard.class, EntityDataSerializers.FLOAT);
        private static final EntityDataAccessor<Integer> FROSTY =
            SynchedEntityData.defineId(FrostShard.class, EntityDataSerializers.INT);
        /**
         * Fraction of speed kept on every hit, applied after any entity-hit damping.
         */
        public double bounce = 0.5;
        /**
         * Checked with a post-decrement, so the default of 3 lets the shard survive three hits and
         * shatter on the fourth; it is not written to NBT, so a reloaded shard returns to 3.
         */
        public int bounceLimit = 3;
        /**
         * Fragile shards fall with lighter gravity and are removed on their first server-side
         * entity hit.
         */
        public boolean fragile;

        public FrostShard(EntityType<? extends FrostShard> type, Level level) {
            super(type, level);
        }

        /**
         * The owner is set before launching so the damage source in onHit can credit the thrower.
         */
        public FrostShard(Level level, LivingEntity thrower, float fuss) {
            super(FociContent.FROST_SHARD.get(), level);
            setOwner(thrower);
            launch(this, thrower, 1.5f, fuss);
        }

        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
            builder.define(DAMAGE, 0.0f);
            builder.define(FROSTY, 0);
        }

        public float getDamage() { return entityData.get(DAMAGE); }
        public void setDamage(float value) { entityData.set(DAMAGE, value); }
        public int getFrosty() { return entityData.get(FROSTY); }
        public void setFrosty(int value) { entityData.set(FROSTY, value); }

        @Override protected double getDefaultGravity() { return fragile ? 0.015 : 0.05; }

        /**
         * Each particle gets a random horizontal speed between -2 and 2 and an upward speed of
         * 0.5. Callers pass a count cast from damage, so a damage below 1 spawns none.
         */
        private void crack(BlockState state, int count) {
            for (int i = 0; i < count; i++) {
                level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    getX(), getY(), getZ(), 4.0 * (random.nextFloat() - 0.5), 0.5, 4.0 * (random.nextFloat() - 0.5));
            }
        }

        /**
         * Reflects and damps the motion on both sides, backs the shard off slightly, applies
         * server-side damage and effects, then spends one bounce.
         */
        @Override protected void onHit(HitResult result) {
            Vec3 motion = getDeltaMovement();
            double mx = motion.x;
            double my = motion.y;
            double mz = motion.z;

            if (result instanceof EntityHitResult entityHit) {
                Entity entity = entityHit.getEntity();
                // Compares block coordinates of the shard and the target, and reverses any axis
                // where they differ. For example, a shard at x 10.7 and a target at x 9.2 give
                // floors 10 and 9, so dx is 1 and mx flips. The y axis flips at 0.9 strength.
                int dx = (int) Math.floor(getX()) - (int) Math.floor(entity.getX());
                int dy = (int) Math.floor(getY()) - (int) Math.floor(entity.getY());
                int dz = (int) Math.floor(getZ()) - (int) Math.floor(entity.getZ());
                if (dz != 0) mz *= -1.0;
                if (dx != 0) mx *= -1.0;
                if (dy != 0) my *= -0.9;
                // Entity hits lose an extra third of their speed; with the default bounce of 0.5
                // only 0.33 is kept on each axis.
                mx *= 0.66;
                my *= 0.66;
                mz *= 0.66;
                crack(Blocks.ICE.defaultBlockState(), (int) getDamage());
            } else if (result instanceof BlockHitResult blockHit) {
                // Only the axis normal to the struck face is reversed; hitting a top face flips my
                // at 0.9 and leaves mx and mz as they are.
                Direction face = blockHit.getDirection();
                if (face.getStepZ() != 0) mz *= -1.0;
                if (face.getStepX() != 0) mx *= -1.0;
                if (face.getStepY() != 0) my *= -0.9;
                BlockState state = level().getBlockState(blockHit.getBlockPos());
                // The pitch divisor ranges from 0.9 to 1.1, giving a pitch between about 1.09 and
                // 1.33.
                playSound(state.getSoundType().getHitSound(), 0.3f, 1.2f / (random.nextFloat() * 0.2f + 0.9f));
                crack(state, (int) getDamage());
            }

            mx *= bounce;
            my *= bounce;
            mz *= bounce;
            setDeltaMovement(mx, my, mz);
            double length = Math.sqrt(mx * mx + my * my + mz * mz);
            // Skips the nudge when motion is zero, which would otherwise divide by zero. The shard
            // is moved 0.05 blocks against its new direction of travel.
            if (length > 0.0) {
                setPos(getX() - mx / length * 0.05, getY() - my / length * 0.05, getZ() - mz / length * 0.05);
            }

            // Damage, slowness and fragile removal happen only on the server; the motion and
            // particles above already ran on both sides.
            if (!level().isClientSide && result instanceof EntityHitResult entityHit) {
                Entity entity = entityHit.getEntity();
                // Motion is read before hurt so that the knockback hurt applies can be scaled down
                // afterwards.
                Vec3 previous = entity.getDeltaMovement();
                entity.hurt(damageSources().thrown(this, getOwner()), getDamage());
                if (entity instanceof LivingEntity living && getFrosty() > 0) {
                    // Lasts 200 ticks at amplifier frosty minus 1, so a frosty of 2 gives Slowness
                    // II; a frosty of 0 adds no effect.
                    living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, getFrosty() - 1));
                }
                if (fragile) {
                    // Clearing invulnerability lets the next fragile shard damage the same target
                    // at once.
                    entity.invulnerableTime = 0;
                    discard();
                    playSound(Blocks.ICE.defaultBlockState().getSoundType().getBreakSound(), 0.3f, 1.2f / (random.nextFloat() * 0.2f + 0.9f));
                    Vec3 current = entity.getDeltaMovement();
                    // Keeps only a tenth of the knockback change; a push from 0 to 0.4 on x
                    // becomes 0.04.
                    entity.setDeltaMovement(previous.add(current.subtract(previous).scale(0.1)));
                }
            }

            if (bounceLimit-- <= 0) {
                discard();
                playSound(Blocks.ICE.defaultBlockState().getSoundType().getBreakSound(), 0.3f, 1.2f / (random.nextFloat() * 0.2f + 0.9f));
                // Shatter particles are eight times the damage, so a damage of 2.5 spawns 20.
                crack(Blocks.ICE.defaultBlockState(), (int) (8.0f * getDamage()));
            }
        }

        /**
         * Stores damage, fragility and frosty under their own keys; bounce and bounceLimit are not
         * stored.
         */
        @Override public void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            tag.putFloat("damage", getDamage());
            tag.putBoolean("fragile", fragile);
            tag.putInt("frost", getFrosty());
        }

        @Override public void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            setDamage(tag.getFloat("damage"));
            fragile = tag.getBoolean("fragile");
            setFrosty(tag.getInt("frost"));
        }
    }

    public static final class Ember extends ThrowableProjectile {
        /**
         * Mirrors the server's duration field to clients every tick so both sides expire the ember
         * at the same age.
         */
        private static final EntityDataAccessor<Integer> DURATION =
            SynchedEntityData.defineId(Ember.class, EntityDataSerializers.INT);
        /**
         * Lifetime in ticks; values above 20 also switch the ember to the lighter drag in tick.
         */
        public int duration = 20;
        /**
         * Adds whole seconds of burning on entity hits and 2.5 percent fire chance per point on
         * block hits.
         */
        public int firey;
        public float damage = 1.0f;

        public Ember(EntityType<? extends Ember> type, Level level) {
            super(type, level);
        }

        public Ember(Level level, LivingEntity thrower, float fuss) {
            super(FociContent.EMBER.get(), level);
            setOwner(thrower);
            launch(this, thrower, 1.0f, fuss);
        }

        @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
            builder.define(DURATION, 20);
        }

        @Override protected double getDefaultGravity() { return 0.0; }

        /**
         * Syncs duration first so the expiry check uses the server's value. The drag is applied
         * before super.tick moves the ember. With duration 20, speed falls to about 0.95^20, or 36
         * percent, after 20 ticks. On the ground it loses a further third of its speed each tick.
         */
        @Override public void tick() {
            if (!level().isClientSide) entityData.set(DURATION, duration);
            else duration = entityData.get(DURATION);
            if (tickCount > duration) discard();
            double drag = duration <= 20 ? 0.95 : 0.975;
            setDeltaMovement(getDeltaMovement().scale(drag));
            if (onGround()) setDeltaMovement(getDeltaMovement().scale(0.66));
            super.tick();
        }

        /**
         * Effects apply only on the server, but the ember is removed on every hit on both sides.
         */
        @Override protected void onHit(HitResult result) {
            if (!level().isClientSide) {
                if (result instanceof EntityHitResult entityHit) {
                    Entity entity = entityHit.getEntity();
                    if (!entity.fireImmune()) {
                        // Built from the fireball damage type, with the ember as the direct cause
                        // and its owner as the attacker.
                        DamageSource source = new DamageSource(
                            level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DamageTypes.FIREBALL),
                            this,
                            getOwner()
                        );
                        // Ignition follows only a hit that hurt accepted, lasting 3 plus firey
                        // seconds.
                        if (entity.hurt(source, damage)) {
                            entity.igniteForSeconds(3 + firey);
                        }
                    }
                } else if (result instanceof BlockHitResult blockHit && random.nextFloat() < 0.025f * firey) {
                    // Targets the block on the struck face's side and places fire only if that
                    // space is empty.
                    BlockPos pos = blockHit.getBlockPos().relative(blockHit.getDirection());
                    if (level().isEmptyBlock(pos)) {
                        level().setBlockAndUpdate(pos, Blocks.FIRE.defaultBlockState());
                    }
                }
            }
            discard();
        }

        /**
         * Not pickable and never hurt, so the ember cannot be selected or damaged in flight.
         */
        @Override public boolean isPickable() { return false; }
        @Override public boolean hurt(DamageSource source, float amount) { return false; }

        /**
         * Duration is stored along with damage and firey, so a reloaded ember keeps its lifetime.
         */
        @Override public void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            tag.putFloat("damage", damage);
            tag.putInt("firey", firey);
            tag.putInt("duration", duration);
        }

        @Override public void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            damage = tag.getFloat("damage");
            firey = tag.getInt("firey");
            duration = tag.getInt("duration");
        }
    }
}

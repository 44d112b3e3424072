/*
 * Defines a hostile flying mob that carries one aspect, kept as a tag string in synced entity data
 * so clients can tint it and saves keep it. On a server AI step with no aspect it rolls one based
 * on its biome. Each step it then steers toward random waypoints that traversable approves, picks
 * targets by retaliation or a rare nearby-player roll, and zaps a target it can see every few
 * dozen ticks. A zap writes the target's id and bumps a serial in synced data, and the client hook
 * fx, called each client tick, compares that serial with zapSeen to draw each zap once. Death
 * drops essence of its aspect.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import thaumcraft.api.aspects.Aspect;

public final class Wisp extends FlyingMob implements Enemy {
    /**
     * Holds the aspect's tag and starts empty. aspect() looks it up, and whenever it returns null
     * the next server AI step chooses one.
     */
    private static final EntityDataAccessor<String> ASPECT = SynchedEntityData.defineId(Wisp.class, EntityDataSerializers.STRING);
    /**
     * Entity id of the latest zap's target, -1 before the first zap; clients read it together with
     * ZAP_SERIAL.
     */
    static final EntityDataAccessor<Integer> ZAP_TARGET = SynchedEntityData.defineId(Wisp.class, EntityDataSerializers.INT);
    /**
     * Incremented once per zap even when the target stays the same, so a client can tell a new zap
     * from the previous one by comparing it with zapSeen.
     */
    static final EntityDataAccessor<Integer> ZAP_SERIAL = SynchedEntityData.defineId(Wisp.class, EntityDataSerializers.INT);
    /** Client-only particle hook, installed by client code when renderers are registered. */
    public static Consumer<Wisp> fx = wisp -> {
    };

    /**
     * Current flight goal. customServerAiStep replaces it when the wisp is within 1 block or more
     * than 60 blocks away (squared distances 1 and 3600).
     */
    public double waypointX;
    public double waypointY;
    public double waypointZ;
    /**
     * Ticks until the next thrust toward the waypoint; it is refilled after each thrust check, so
     * thrusts come 2 to 6 ticks apart.
     */
    public int courseChangeCooldown;
    /**
     * Counts up while the target is visible. A zap fires at 20 and resets it to between -20 and
     * -1, so the next zap needs 21 to 40 more visible ticks.
     */
    public int attackCounter;
    /**
     * Set to 200 after being hurt by a living entity and to 50 after picking a nearby player;
     * while it stays positive, the random player roll does not replace a held target.
     */
    public int aggroCooldown;
    /**
     * Client-side copy of the last ZAP_SERIAL value that fx handled.
     */
    public int zapSeen;

    public Wisp(EntityType<? extends Wisp> type, Level level) {
        super(type, level);
        xpReward = 5;
    }

    public Aspect aspect() {
        return Aspect.getAspect(entityData.get(ASPECT));
    }

    public void aspect(Aspect aspect) {
        entityData.set(ASPECT, aspect.getTag());
    }

    public static AttributeSupplier.Builder attributes() {
        // Health 22 and attack 3; a zap adds 1 to that damage when the target is standing still.
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 22.0).add(Attributes.ATTACK_DAMAGE, 3.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ASPECT, "");
        builder.define(ZAP_TARGET, -1);
        builder.define(ZAP_SERIAL, 0);
    }

    @Override
    public int getMaxSpawnClusterSize() {
        return 2;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return true;
    }

    @Override
    protected int decreaseAirSupply(int air) {
        // Returning the value unchanged keeps the air supply full while submerged.
        return air;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The causing entity is preferred over the direct one, so a shooter is targeted rather
        // than its projectile; the direct entity is used only when it is itself living.
        if (source.getEntity() instanceof LivingEntity target) {
            setTarget(target);
            aggroCooldown = 200;
        } else if (source.getDirectEntity() instanceof LivingEntity target) {
            setTarget(target);
            aggroCooldown = 200;
        }
        return super.hurt(source, amount);
    }

    @Override
    public void tick() {
        super.tick();
        // fx does nothing until client code replaces it, and it runs only on the logical client.
        if (level().isClientSide) {
            fx.accept(this);
        }
    }

    @Override
    protected void customServerAiStep() {
        // Eerie biomes draw from six dark aspects. Elsewhere nextInt(10) != 0 picks primal aspects
        // nine times in ten and compound aspects otherwise.
        if (aspect() == null) {
            Holder<Biome> biome = level().getBiome(blockPosition());
            List<Aspect> choices;
            if (biome.is(AlchemyContent.id("eerie"))) {
                choices = List.of(Aspect.DARKNESS, Aspect.UNDEAD, Aspect.ENTROPY, Aspect.ELDRITCH, Aspect.POISON, Aspect.DEATH);
            } else {
                choices = random.nextInt(10) != 0 ? Aspect.getPrimalAspects() : Aspect.getCompoundAspects();
            }
            aspect(choices.get(random.nextInt(choices.size())));
        }
        Vec3 delta = new Vec3(waypointX - getX(), waypointY - getY(), waypointZ - getZ());
        double distance = delta.lengthSqr();
        // Under 1 means the waypoint is reached, and over 3600 means it lies beyond 60 blocks. The
        // new waypoint is offset up to 16 blocks on each axis, and delta is recomputed so the
        // thrust below aims at it.
        if (distance < 1.0D || distance > 3600.0D) {
            waypointX = getX() + (random.nextFloat() * 2.0F - 1.0F) * 16.0F;
            waypointY = getY() + (random.nextFloat() * 2.0F - 1.0F) * 16.0F;
            waypointZ = getZ() + (random.nextFloat() * 2.0F - 1.0F) * 16.0F;
            delta = new Vec3(waypointX - getX(), waypointY - getY(), waypointZ - getZ());
            distance = delta.lengthSqr();
        }
        // Post-decrement, so the branch runs once the cooldown is 0 or less. For example, 0
        // becomes -1, then adding 2..6 gives 1..5, so the branch runs again 2..6 ticks later.
        if (courseChangeCooldown-- <= 0) {
            courseChangeCooldown += random.nextInt(5) + 2;
            if (traversable(new Vec3(waypointX, waypointY, waypointZ))) {
                // Each thrust adds 0.1 toward the waypoint on top of the current velocity. A
                // blocked route instead moves the waypoint onto the wisp, so the next step sees a
                // distance under 1 and picks a new one.
                setDeltaMovement(getDeltaMovement().add(delta.normalize().scale(0.1D)));
            } else {
                waypointX = getX();
                waypointY = getY();
                waypointZ = getZ();
            }
        }
        if (getTarget() != null && !getTarget().isAlive()) {
            setTarget(null);
        }
        // Decremented every step, and once more when the roll succeeds while a target is held.
        // That second test means the roll replaces a held target only after the cooldown runs out,
        // and the 1-in-1000 chance per tick keeps unprovoked aggro rare.
        aggroCooldown--;
        if (random.nextInt(1000) == 0 && (getTarget() == null || aggroCooldown-- <= 0)) {
            Player p = level().getNearestPlayer(this, 16.0D);
            // Creative and spectator players are never picked.
            if (p != null && !p.isCreative() && !p.isSpectator()) {
                setTarget(p);
                aggroCooldown = 50;
            }
        }
        LivingEntity target = getTarget();
        // 256 is 16 blocks squared. Beyond it the wisp ignores its target and faces its direction
        // of travel instead.
        if (target != null && distanceToSqr(target) < 256.0D) {
            // Yaw from the horizontal offset to the target, converted from radians to degrees.
            setYRot(-(float) Math.atan2(target.getX() - getX(), target.getZ() - getZ()) * 180.0F / (float) Math.PI);
            yBodyRot = getYRot();
            if (hasLineOfSight(target)) {
                // Pre-increment, so the zap fires on the 20th visible tick. The sound and the
                // synced id and serial update whether or not the hit lands.
                if (++attackCounter == 20) {
                    playSound(FociContent.sound("zap"), 1.0F, 1.1F);
                    entityData.set(ZAP_TARGET, target.getId());
                    entityData.set(ZAP_SERIAL, entityData.get(ZAP_SERIAL) + 1);
                    Vec3 velocity = target.getDeltaMovement();
                    // A target counts as moving when any velocity component exceeds 0.1. A moving
                    // target is hit 40% of the time for 3 damage, a still one 66% of the time for
                    // 4.
                    boolean moving = Math.abs(velocity.x) > 0.1D || Math.abs(velocity.y) > 0.1D || Math.abs(velocity.z) > 0.1D;
                    if (random.nextFloat() < (moving ? 0.4F : 0.66F)) {
                        target.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE) + (moving ? 0 : 1));
                    }
                    attackCounter = -20 + random.nextInt(20);
                }
            } else if (attackCounter > 0) {
                attackCounter--;
            }
        } else {
            setYRot(-(float) Math.atan2(getDeltaMovement().x, getDeltaMovement().z) * 180.0F / (float) Math.PI);
            yBodyRot = getYRot();
            if (attackCounter > 0) {
                attackCounter--;
            }
        }
    }

    /** Refuses routes that collide, end in fluid, or end more than ten blocks above solid ground. */
    public boolean traversable(Vec3 end) {
        // The bounding box is moved one block at a time toward end and tested at each step. For a
        // length of 4 it is tested at 1, 2 and 3 blocks, so the box at end itself is never tested.
        Vec3 delta = end.subtract(position());
        double length = delta.length();
        Vec3 step = delta.normalize();
        AABB box = getBoundingBox();
        for (int i = 1; i < length; i++) {
            box = box.move(step);
            if (!level().noCollision(this, box)) {
                return false;
            }
        }
        BlockPos p = BlockPos.containing(end.x, end.y, end.z);
        if (!level().getFluidState(p).isEmpty()) {
            return false;
        }
        // Scans the end block and the ten below it, so a route ending over eleven empty blocks in
        // a row is refused.
        for (int i = 0; i < 11; i++) {
            if (!level().isEmptyBlock(p.below(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return WispContent.LIVE.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.FIRE_EXTINGUISH;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return WispContent.DEAD.get();
    }

    @Override
    protected float getSoundVolume() {
        return 0.25F;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recent) {
        // A wisp with no aspect drops nothing; otherwise it drops two units of its own aspect's
        // essence.
        if (aspect() != null) {
            spawnAtLocation(WispEssenceItem.of(aspect(), 2));
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saved under "Type" and restored before the first AI step, so a loaded wisp keeps its
        // aspect instead of rolling a new one.
        tag.putString("Type", entityData.get(ASPECT));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(ASPECT, tag.getString("Type"));
    }
}

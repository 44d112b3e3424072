package thaumcraft.common.entities.monster;

import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.random.RandomGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import thaumcraft.api.entities.ITaintedMob;

/**
 * A cloud of biting taint spores. The entity has no body of its own (the client draws it as
 * particles); it flies after its target, or wanders between nearby random spots, by the rules in
 * {@link TaintSwarmFlight}, and bites whatever it overlaps. Swarms waste away outside Tainted
 * Land. Swarms released by a swarmer are "summoned": they attack any untainted creature, not
 * only players, and never despawn.
 */
public class EntityTaintSwarm extends FlyingMob implements Enemy, ITaintedMob {
    private static final EntityDataAccessor<Byte> FLAGS =
            SynchedEntityData.defineId(EntityTaintSwarm.class, EntityDataSerializers.BYTE);

    /** Item a dead swarm may leave; set at mod construction to the tainted goo. */
    public static Supplier<Item> goo;
    /**
     * Marks a swarm as hit by a player (TC4Modern sets lastHurtByPlayerTime), so a swarm worn
     * down by fire or by leaving Tainted Land still drops its goo and experience.
     */
    public static Consumer<LivingEntity> recentlyHit = living -> {};
    /** Sound of a bite. */
    public static Supplier<SoundEvent> attackSound;
    /** Whether the position lies in Tainted Land. */
    public static BiPredicate<Level, BlockPos> taintedBiome = (level, pos) -> false;
    /** Client hook, run every client tick: keeps the swarm's particle cloud around it. */
    public static Consumer<EntityTaintSwarm> particles = swarm -> {};

    /** Spot the swarm drifts toward while it has no target; null until the first choice. */
    public TaintSwarmFlight.Target wanderTarget;
    /** Ticks until the next bite may land. */
    public int attackCooldown;
    /** The entity's random source in the form the flight rules take. */
    private final RandomGenerator rng = new RandomGenerator() {
        @Override public long nextLong() { return random.nextLong(); }
        @Override public int nextInt(int bound) { return random.nextInt(bound); }
    };

    public EntityTaintSwarm(EntityType<? extends EntityTaintSwarm> type, Level level) {
        super(type, level);
        xpReward = 5;
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 15.0)
                .add(Attributes.ATTACK_DAMAGE, 2.0)
                .add(Attributes.FOLLOW_RANGE, 16.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(FLAGS, (byte) 0);
    }

    /** Whether a swarmer released this swarm (bit 0x02 of the synced flags). */
    public boolean isSummoned() {
        return (entityData.get(FLAGS) & 0x02) != 0;
    }

    public void setSummoned(boolean summoned) {
        entityData.set(FLAGS, TaintSwarmFlight.summoned(entityData.get(FLAGS), summoned));
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) particles.accept(this);
    }

    /** Picks a target, steers toward it (or toward a wander spot), bites, and wastes away outside Tainted Land. */
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (attackCooldown > 0) attackCooldown--;
        LivingEntity target = findTarget();
        setTarget(target);
        TaintSwarmFlight.Velocity v;
        if (target != null) {
            double dy = (target.getBoundingBox().minY + target.getBoundingBox().maxY) / 2.0
                    - (getBoundingBox().minY + getBoundingBox().maxY) / 2.0;
            v = TaintSwarmFlight.steer(getDeltaMovement().x, getDeltaMovement().y, getDeltaMovement().z,
                    target.getX() - getX(), dy, target.getZ() - getZ(), true);
            bite(target);
        } else {
            if (TaintSwarmFlight.needsTarget(wanderTarget, getX(), getY(), getZ(), rng)) {
                wanderTarget = TaintSwarmFlight.choose(getX(), getY(), getZ(), rng);
            }
            v = TaintSwarmFlight.steer(getDeltaMovement().x, getDeltaMovement().y, getDeltaMovement().z,
                    wanderTarget.x() + 0.5 - getX(), wanderTarget.y() + 0.1 - getY(), wanderTarget.z() + 0.5 - getZ(), false);
        }
        setDeltaMovement(v.x(), v.y(), v.z());
        setYRot(v.yaw());
        yBodyRot = v.yaw();
        if (tickCount % 20 == 0 && !taintedBiome.test(level(), blockPosition())) {
            hurt(damageSources().starve(), 1.0F);
        }
    }

    /**
     * Keeps a living target within follow range, else the nearest survival player within 16
     * blocks; a summoned swarm also takes the nearest untainted creature.
     */
    protected LivingEntity findTarget() {
        LivingEntity current = getTarget();
        if (current != null && current.isAlive() && distanceToSqr(current) < 256.0
                && !(current instanceof Player p && (p.isCreative() || p.isSpectator()))) {
            return current;
        }
        Player player = level().getNearestPlayer(getX(), getY(), getZ(), 16.0,
                e -> e instanceof Player p && !p.isCreative() && !p.isSpectator() && e.isAlive());
        if (player != null || !isSummoned()) return player;
        LivingEntity best = null;
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(16.0),
                e -> e != this && e.isAlive() && !(e instanceof ITaintedMob) && !(e instanceof Player))) {
            if (best == null || distanceToSqr(e) < distanceToSqr(best)) best = e;
        }
        return best;
    }

    /** Bites the target when {@link TaintSwarmFlight#canAttack} allows it, at most once a second. */
    protected void bite(LivingEntity target) {
        if (attackCooldown > 0) return;
        if (!TaintSwarmFlight.canAttack(target.invulnerableTime, distanceTo(target),
                target.getBoundingBox().maxY, target.getBoundingBox().minY,
                getBoundingBox().maxY, getBoundingBox().minY)) return;
        attackCooldown = 20;
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (target.hurt(damageSources().mobAttack(this), damage) && attackSound != null) {
            playSound(attackSound.get(), 0.5F, 0.9F + random.nextFloat() * 0.2F);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hurt = super.hurt(source, amount);
        if (hurt) recentlyHit.accept(this);
        return hurt;
    }

    /** A swarm has no body to push. */
    @Override
    public boolean isPushable() {
        return false;
    }

    /** Summoned swarms stay; wild ones despawn like other monsters. */
    @Override
    public boolean removeWhenFarAway(double distanceSqr) {
        return !isSummoned();
    }

    /** Goo half the time. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHitByPlayer) {
        super.dropCustomDeathLoot(level, source, recentlyHitByPlayer);
        if (goo != null && random.nextBoolean()) spawnAtLocation(goo.get());
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return attackSound != null ? attackSound.get() : null;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Summoned", isSummoned());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setSummoned(tag.getBoolean("Summoned"));
    }
}

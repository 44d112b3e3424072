package thaumcraft.common.entities.monster;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * A large spore pod that breaks out of encased taint crust. It needs no stalk and does not grow;
 * instead it gathers a swarm: {@link #spawnCounter} runs down one a tick, the client shows more
 * and more spores circling it as the count nears zero, and at zero the spores leave as a taint
 * swarm and the count starts again from {@link #RESET}.
 */
public class EntityTaintSporeSwarmer extends EntityTaintSpore {
    /** Fixed size, which with the 1.0 box registered for the type draws a one-block pod. */
    public static final int SWARMER_SIZE = 8;
    /**
     * Count a new or emptied swarmer starts from. The client shows (500 - count) / 25 spores, so
     * the first 500 ticks show none and the last 500 build up to twenty.
     */
    public static final int RESET = 1000;
    /** Swarms within 32 blocks at which a swarmer holds its next swarm back. */
    public static final int MAX_NEARBY_SWARMS = 3;
    /** Entity event that shows a swarm leaving the pod on clients. */
    public static final byte RELEASE_EVENT = 72;

    private static final EntityDataAccessor<Integer> COUNTER =
            SynchedEntityData.defineId(EntityTaintSporeSwarmer.class, EntityDataSerializers.INT);

    /** Sound of a swarm tearing loose. */
    public static Supplier<SoundEvent> roots;
    /**
     * Pushes the swarmer out of a solid block it ends up inside (taint crust may close over the
     * hole it left); run every server tick. TC4Modern gives it {@code LegacyBlockEscapeBridge::escape}.
     */
    public static Consumer<? super EntityTaintSporeSwarmer> pushOut = swarmer -> {};
    /** Makes the swarm a full count releases. */
    public static Function<Level, EntityTaintSwarm> swarm = level -> null;
    /** Client hook, run every client tick: the spores gathering around the pod. */
    public static Consumer<EntityTaintSporeSwarmer> particles = swarmer -> {};
    /** Client hook: drops the gathered spores once they have left as a swarm or the pod died. */
    public static Consumer<EntityTaintSporeSwarmer> clearParticles = swarmer -> {};
    /** Client hook: the splash of goo when a swarm tears loose or the pod dies. */
    public static Consumer<EntityTaintSporeSwarmer> fragments = swarmer -> {};

    /** Ticks until the next swarm leaves; mirrors the synced value on clients. */
    public int spawnCounter = RESET;

    public EntityTaintSporeSwarmer(EntityType<? extends EntityTaintSporeSwarmer> type, Level level) {
        super(type, level);
        // Unlike a pod it rests on the floor of the hole it broke out of.
        setNoGravity(false);
        setSporeSize(SWARMER_SIZE);
        xpReward = 10;
    }

    /** Tougher than a plain pod, and just as impossible to knock back. */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(COUNTER, RESET);
    }

    /** Keeps the swarmer's health at its attribute value instead of the pods' two per size. */
    @Override
    public void setSporeSize(int size) {
        super.setSporeSize(size);
        var health = getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.setBaseValue(40.0);
            setHealth(getMaxHealth());
        }
    }

    /** The registered one-block box, whatever the size. */
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getType().getDimensions();
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            spawnCounter = entityData.get(COUNTER);
            // A swarmer breaks out whole rather than growing like a pod.
            displaySize = getSporeSize();
        }
    }

    @Override
    protected void clientEffects() {
        particles.accept(this);
    }

    /**
     * Keeps the fall but not any sideways drift, then lets the push-out hook move the swarmer
     * out of a block that has closed around it; the next tick's movement applies the result.
     */
    @Override
    protected void holdStill() {
        setDeltaMovement(0.0, Math.min(0.0, getDeltaMovement().y), 0.0);
        pushOut.accept(this);
    }

    /** Counts down to the next swarm; a pod's growth and stalk rules do not apply. */
    @Override
    protected void serverGrowth() {
        if (spawnCounter > 0) spawnCounter--;
        if (spawnCounter <= 0) release();
        entityData.set(COUNTER, spawnCounter);
    }

    /**
     * Lets the gathered spores go as a summoned taint swarm, unless enough swarms already fly
     * nearby, in which case the spores keep circling until one of them is gone.
     */
    public void release() {
        if (!(level() instanceof ServerLevel server)) return;
        int nearby = server.getEntitiesOfClass(EntityTaintSwarm.class, getBoundingBox().inflate(32.0)).size();
        if (nearby >= MAX_NEARBY_SWARMS) return;
        EntityTaintSwarm made = swarm.apply(server);
        spawnCounter = RESET;
        if (made == null) return;
        made.setSummoned(true);
        made.moveTo(getX(), getY() + getBbHeight(), getZ(), random.nextFloat() * 360.0F, 0.0F);
        server.addFreshEntity(made);
        if (roots != null) playSound(roots.get(), 0.5F, 0.9F + random.nextFloat() * 0.2F);
        server.broadcastEntityEvent(this, RELEASE_EVENT);
    }

    /** A swarmer is not tied to a stalk, so its death frees none. */
    @Override
    protected void freeStalk() {
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == RELEASE_EVENT || id == 3) {
            fragments.accept(this);
            clearParticles.accept(this);
        }
        if (id == RELEASE_EVENT) return;
        super.handleEntityEvent(id);
    }

    /** Goo, and a tendril half the time. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        if (goo != null) spawnAtLocation(goo.get());
        if (tendril != null && random.nextBoolean()) spawnAtLocation(tendril.get());
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("SpawnCounter", spawnCounter);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("SpawnCounter")) spawnCounter = tag.getInt("SpawnCounter");
        entityData.set(COUNTER, spawnCounter);
    }
}

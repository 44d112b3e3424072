package thaumcraft.common.entities.monster;

import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import thaumcraft.api.entities.ITaintedMob;

/**
 * A spore pod sitting one block above a mature taint fibre stalk. It never walks: while it sits
 * in Tainted Land on its stalk it swells from size 1 to {@link #MAX_SIZE}, and a fully grown pod
 * bursts when a player or untainted creature comes close, releasing taint spiderlings and freeing
 * the stalk to grow the next pod. A pod whose stalk is broken bursts without offspring.
 */
public class EntityTaintSpore extends Monster implements ITaintedMob {
    /** The size a pod stops growing at and may burst from. */
    public static final int MAX_SIZE = 10;
    /** Entity event that shows the burst (spore cloud) on clients. */
    public static final byte BURST_EVENT = 71;

    private static final EntityDataAccessor<Integer> SIZE =
            SynchedEntityData.defineId(EntityTaintSpore.class, EntityDataSerializers.INT);

    /** Item dropped by killed pods; set at mod construction to the tainted goo. */
    public static Supplier<Item> goo;
    /** Rarer drop of killed pods; set at mod construction to the tainted tendril. */
    public static Supplier<Item> tendril;
    /** Hurt and death sound. */
    public static Supplier<SoundEvent> gore;
    /** Buzz played by a grown pod and when it bursts. */
    public static Supplier<SoundEvent> swarmSound;
    /** Makes one taint spiderling for a bursting pod. */
    public static Function<Level, EntityTaintSpider> spiderling = level -> null;
    /** Whether the block at the position is a stalk still carrying a pod. */
    public static BiPredicate<Level, BlockPos> supportingStalk = (level, pos) -> false;
    /** Turns the stalk at the position back into one that may grow a new pod. */
    public static BiConsumer<Level, BlockPos> resetStalk = (level, pos) -> {};
    /** Whether the position lies in Tainted Land, the only place pods grow. */
    public static BiPredicate<Level, BlockPos> taintedBiome = (level, pos) -> false;
    /** Client hook, run every client tick: keeps the cloud of spores circling the pod. */
    public static Consumer<EntityTaintSpore> swarmParticles = spore -> {};
    /** Client hook, run when a pod bursts or dies: the splash of spore goo. */
    public static Consumer<EntityTaintSpore> sploosh = spore -> {};

    /**
     * Client-side drawn size, which follows {@link #getSporeSize()} by 0.02 a tick so growth
     * looks smooth; the renderer adds the partial-tick share of the next step.
     */
    public float displaySize;
    /** Set once the pod has stood on a supporting stalk, so losing the stalk later bursts it. */
    public boolean rooted;

    public EntityTaintSpore(EntityType<? extends EntityTaintSpore> type, Level level) {
        super(type, level);
        xpReward = 3;
        // A pod rests on a stalk that has no collision box, so it must not fall.
        setNoGravity(true);
    }

    /**
     * Pods have little health and cannot be knocked away from their stalk. Health grows with
     * size through {@link #setSporeSize}.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 2.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SIZE, 1);
    }

    /** Current pod size, 1 to {@link #MAX_SIZE}; synced to clients. */
    public int getSporeSize() {
        return entityData.get(SIZE);
    }

    /** Sets the size and gives the pod two health per size step. */
    public void setSporeSize(int size) {
        entityData.set(SIZE, size);
        refreshDimensions();
        var health = getAttribute(Attributes.MAX_HEALTH);
        if (health != null) health.setBaseValue(2.0 * size);
        setHealth(getMaxHealth());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        if (SIZE.equals(accessor)) refreshDimensions();
        super.onSyncedDataUpdated(accessor);
    }

    /** The box grows with the pod: size 10 matches the 1.2-block model the renderer draws. */
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getType().getDimensions().scale(0.24F * getSporeSize());
    }

    /** The position of the stalk this pod grows on: the block below its own. */
    public BlockPos stalk() {
        return blockPosition().below();
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            int size = getSporeSize();
            displaySize = displaySize < size ? Math.min(size, displaySize + 0.02F) : size;
            clientEffects();
            return;
        }
        holdStill();
        if (isAlive()) serverGrowth();
    }

    /** Cancels any motion, so a pod stays on its stalk whatever hits it. */
    protected void holdStill() {
        setDeltaMovement(Vec3.ZERO);
    }

    /** The client effect run every tick; the swarmer shows its own gathering swarm instead. */
    protected void clientEffects() {
        swarmParticles.accept(this);
    }

    /**
     * Server side: checks the stalk once a second, grows about once every 200 ticks in Tainted
     * Land, and bursts a grown pod when something it can infect comes within three blocks.
     */
    protected void serverGrowth() {
        if (tickCount % 20 == 0) {
            boolean supported = supportingStalk.test(level(), stalk());
            if (supported) {
                rooted = true;
            } else if (rooted) {
                burst(false);
                return;
            }
        }
        if (!rooted) return;
        int size = getSporeSize();
        if (size < MAX_SIZE && random.nextInt(200) == 0 && taintedBiome.test(level(), blockPosition())) {
            setSporeSize(size + 1);
        }
        if (getSporeSize() >= MAX_SIZE && tickCount % 10 == 0 && victimNearby(3.0)) {
            burst(true);
        }
    }

    /** Whether a survival player, or a mob that is neither tainted nor undead, is within the given distance. */
    protected boolean victimNearby(double range) {
        return !level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(range),
                e -> e.isAlive() && (e instanceof Player p ? !p.isCreative() && !p.isSpectator()
                        : e instanceof Mob && !(e instanceof ITaintedMob) && !e.isInvertedHealAndHarm())).isEmpty();
    }

    /**
     * Bursts the pod: clients see the spore cloud, the stalk is freed for the next pod and, when
     * {@code offspring} is set, one to three taint spiderlings crawl out. The pod leaves no loot.
     */
    public void burst(boolean offspring) {
        if (!(level() instanceof ServerLevel server)) return;
        if (swarmSound != null) playSound(swarmSound.get(), 0.5F, 0.9F + random.nextFloat() * 0.2F);
        server.broadcastEntityEvent(this, BURST_EVENT);
        if (offspring) {
            int count = 1 + random.nextInt(3);
            for (int i = 0; i < count; i++) {
                EntityTaintSpider spider = spiderling.apply(server);
                if (spider == null) break;
                spider.moveTo(getX() + (random.nextFloat() - random.nextFloat()) * 0.5, getY(),
                        getZ() + (random.nextFloat() - random.nextFloat()) * 0.5, random.nextFloat() * 360.0F, 0.0F);
                server.addFreshEntity(spider);
            }
        }
        freeStalk();
        discard();
    }

    /** Lets the stalk below grow a new pod, if it still carries this one. */
    protected void freeStalk() {
        if (supportingStalk.test(level(), stalk())) resetStalk.accept(level(), stalk());
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (!level().isClientSide) freeStalk();
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Both a burst and a death splash spore goo; death still runs the usual handling.
        if (id == BURST_EVENT) {
            sploosh.accept(this);
            return;
        }
        if (id == 3) sploosh.accept(this);
        super.handleEntityEvent(id);
    }

    /** Goo half the time, a tendril from the larger pods one time in four. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        if (goo != null && random.nextBoolean()) spawnAtLocation(goo.get());
        if (tendril != null && getSporeSize() > MAX_SIZE / 2 && random.nextInt(4) == 0) spawnAtLocation(tendril.get());
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(Entity other) {
        // Other entities bump into a pod without moving it.
    }

    @Override
    public void knockback(double strength, double x, double z) {
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    /** Pods belong to their stalk, so they never despawn. */
    @Override
    public boolean removeWhenFarAway(double distanceSqr) {
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        // Only a grown pod buzzes.
        return swarmSound != null && getSporeSize() >= MAX_SIZE ? swarmSound.get() : null;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return gore != null ? gore.get() : null;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return gore != null ? gore.get() : null;
    }

    @Override
    protected float getSoundVolume() {
        return 0.5F;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Size", getSporeSize());
        tag.putBoolean("Rooted", rooted);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Size")) entityData.set(SIZE, Mth.clamp(tag.getInt("Size"), 1, MAX_SIZE));
        rooted = tag.getBoolean("Rooted");
        refreshDimensions();
    }
}

/*
 * A rooted tentacle monster in three sizes chosen by entity type: small, giant, or a normal one
 * that is neither. All targeting and attacking runs in tick on the server instead of through
 * goals. The server writes anger, agitation and target closeness into synced data, which the
 * client reads for its flailing animation and particles. Melee hits broadcast event 4 so clients
 * mirror the attack cooldown. Non-small ones summon small tentacles beside targets on tainted
 * ground, and giants add a boss bar, enrage on heavy hits and heal over time.
 */
package dev.dalmetec.tc4modern;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import thaumcraft.api.entities.ITaintedMob;

public class Taintacle extends Monster implements ITaintedMob {
    /**
     * Giant anger in ticks: set to 200 by a heavy hit and reduced by one each server tick.
     */
    private static final EntityDataAccessor<Integer> ANGER = SynchedEntityData.defineId(Taintacle.class, EntityDataSerializers.INT);
    /**
     * These two flags are computed on the server and mirrored to clients, which cannot evaluate
     * the target themselves.
     */
    private static final EntityDataAccessor<Boolean> AGITATED = SynchedEntityData.defineId(Taintacle.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> TARGET_CLOSE = SynchedEntityData.defineId(Taintacle.class, EntityDataSerializers.BOOLEAN);

    private final ServerBossEvent boss = new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * Attack cooldown in ticks, decremented on both sides: 20 after a melee hit, 40 to 59 after
     * summoning a tentacle; new attacks start only at 0.
     */
    public int attackTicks;
    /**
     * Server ticks a small taintacle lives before it starts taking damage each tick.
     */
    private int lifetime = 200;
    /**
     * Client-side animation strength, kept between 1 and 3.
     */
    public float flailIntensity = 1.0f;

    public Taintacle(EntityType<? extends Taintacle> type, Level level) {
        super(type, level);
        // getType is already set by the superclass constructor, so small ones give no experience,
        // giants 20 and the rest 10.
        this.xpReward = small() ? 0 : giant() ? 20 : 10;
    }

    public boolean small() {
        return getType() == TaintacleContent.SMALL.get();
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor serverLevel, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData group) {
        if (giant()) Champions.make(this, random.nextInt(Champions.NAMES.length), true);
        return super.finalizeSpawn(serverLevel, difficulty, reason, group);
    }

    public boolean giant() {
        return getType() == TaintacleContent.GIANT.get();
    }

    public static AttributeSupplier.Builder attributes(double hp, double damage) {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, hp).add(Attributes.ATTACK_DAMAGE, damage).add(Attributes.FOLLOW_RANGE, 42.0D);
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ANGER, 0);
        builder.define(AGITATED, false);
        builder.define(TARGET_CLOSE, false);
    }

    public int anger() {
        return entityData.get(ANGER);
    }

    public boolean agitated() {
        if (level().isClientSide) return entityData.get(AGITATED);
        // Compares squared distance with the square of seven heights; a body of height 2 is
        // agitated within 14 blocks.
        return getTarget() != null && distanceToSqr(getTarget()) < Math.pow(getBbHeight() * 7.0F, 2);
    }

    // Rooted in place: only downward movement is allowed.
    @Override
    public void move(MoverType type, Vec3 movement) {
        super.move(type, new Vec3(0, Math.min(0, movement.y), 0));
    }

    @Override
    public boolean isPushable() {
        return true;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Giants never despawn for distance; other sizes follow the normal monster rule.
        return !giant() && super.removeWhenFarAway(distance);
    }

    @Override
    public void tick() {
        super.tick();
        if (attackTicks > 0) attackTicks--;
        if (level().isClientSide) {
            // No flailing during an emergence period of ten ticks per block of height, so a
            // height-3 body waits 30 ticks.
            boolean flail = tickCount > getBbHeight() * 10.0F
                    && (hurtTime > 0 || attackTicks > 0 || entityData.get(TARGET_CLOSE));
            // Steps 0.2 per tick, so going from rest to full flail takes ten ticks.
            flailIntensity = Mth.clamp(flailIntensity + (flail ? 0.2F : -0.2F), 1.0F, 3.0F);
            if (giant() && anger() > 0 && random.nextInt(15) == 0) {
                level().addParticle(ParticleTypes.ANGRY_VILLAGER, getX() + (random.nextFloat() - 0.5D) * getBbWidth(), getY() + getBbHeight() + random.nextFloat() * 0.5D, getZ() + (random.nextFloat() - 0.5D) * getBbWidth(), 0, 0, 0);
            }
            // During the same emergence period, particles of the block below are shown around the
            // base.
            if (tickCount < getBbHeight() * 10.0F && onGround()) {
                level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, level().getBlockState(blockPosition().below())), getX() + (random.nextFloat() - 0.5D) * getBbWidth() * 2.0D, getY() + 0.1D, getZ() + (random.nextFloat() - 0.5D) * getBbWidth() * 2.0D, 0, 0.05D, 0);
            }
            return;
        }
        // Outside the tainted biome it takes one starvation damage every 20 ticks.
        if (tickCount % 20 == 0 && !level().getBiome(blockPosition()).is(TaintBiomes.TAINTED_LAND)) hurt(damageSources().starve(), 1.0F);
        // Post-decrement: lifetime reaches zero after 200 ticks, and from the next tick on each
        // tick deals 10 generic damage.
        if (small() && lifetime-- <= 0) hurt(damageSources().generic(), 10.0F);
        if (giant()) {
            boss.setProgress(getHealth() / getMaxHealth());
            boss.setName(getDisplayName());
            // Because anger decays here, a new heavy hit can enrage the giant again about 200
            // ticks later.
            if (anger() > 0) entityData.set(ANGER, anger() - 1);
            if (tickCount % 30 == 0) heal(1.0F);
        }
        // No-AI taintacles still take biome and lifetime damage and update the boss bar, but never
        // target or attack.
        if (isNoAi()) return;
        entityData.set(AGITATED, agitated());
        entityData.set(TARGET_CLOSE, getTarget() != null && distanceTo(getTarget()) < getBbHeight());
        LivingEntity target = getTarget();
        if (target == null) {
            // Searches a box widened by six heights sideways and three heights vertically,
            // skipping itself, dead entities, tainted mobs and creative or spectator players.
            List<LivingEntity> candidates = level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(getBbHeight() * 6.0F, getBbHeight() * 3.0F, getBbHeight() * 6.0F), e -> e != this && e.isAlive() && !(e instanceof ITaintedMob) && !(e instanceof Player p && (p.isCreative() || p.isSpectator())));
            // Takes the nearest candidate; attacking waits for a later tick.
            setTarget(candidates.stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null));
        } else if (target.isAlive() && agitated()) {
            // atan2 gives an angle from the +X axis; subtracting 90 converts it to the entity yaw
            // convention, and turning is limited to 5 degrees per tick.
            setYRot(Mth.rotateIfNecessary(getYRot(), (float) (Math.atan2(target.getZ() - getZ(), target.getX() - getX()) * 180.0D / Math.PI) - 90.0F, 5.0F));
            yBodyRot = getYRot();
            if (attackTicks == 0 && hasLineOfSight(target)) {
                // Melee needs the target within one body height and the two bounding boxes
                // overlapping vertically.
                if (distanceTo(target) <= getBbHeight() && target.getBoundingBox().maxY > getBoundingBox().minY && target.getBoundingBox().minY < getBoundingBox().maxY) {
                    attackTicks = 20;
                    // Event 4 makes clients set their own attackTicks to 20 so the flail animation
                    // matches the hit.
                    level().broadcastEntityEvent(this, (byte) 4);
                    doHurtTarget(target);
                    playSound(TaintacleContent.TENTACLE.get(), getSoundVolume(), getVoicePitch());
                } else if (target.onGround() && !small()) {
                    spawnTentacles(target);
                }
            }
        } else {
            // A dead target, or one outside the agitation range, is dropped and a new one is
            // searched for on the next tick.
            setTarget(null);
        }
    }

    @Override
    public void handleEntityEvent(byte event) {
        if (event == 4) attackTicks = 20;
        else super.handleEntityEvent(event);
    }

    public void spawnTentacles(Entity target) {
        BlockPos pos = target.blockPosition();
        // Requires the target's block to be in the tainted biome and taint at that block or the
        // one below; otherwise nothing happens and no cooldown is set.
        if (!level().getBiome(pos).is(TaintBiomes.TAINTED_LAND) || !taintAt(pos) && !taintAt(pos.below())) return;
        attackTicks = 40 + random.nextInt(20);
        Taintacle child = new Taintacle(TaintacleContent.SMALL.get(), level());
        // Each horizontal offset is the difference of two random floats, so the child lands within
        // one block either side of the target.
        child.moveTo(target.getX() + random.nextFloat() - random.nextFloat(), target.getY(), target.getZ() + random.nextFloat() - random.nextFloat(), 0.0F, 0.0F);
        level().addFreshEntity(child);
        playSound(TaintacleContent.TENTACLE.get(), getSoundVolume(), getVoicePitch());
    }

    private boolean taintAt(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        return state.is(TC4Modern.TAINT_FIBRES.get()) || state.is(TC4Modern.TAINT.get());
    }

    @Override
    public boolean hurt(DamageSource source, float damage) {
        if (!level().isClientSide) {
            // Giants cap single hits and become enraged by heavy ones.
            if (giant() && damage > 35.0F) {
                if (anger() == 0) {
                    // Amplifiers scale with the raw damage before capping: a 90-damage hit gives
                    // resistance amplifier 6 and strength and speed amplifier 2, each for 200
                    // ticks. They are applied only while not already angry, so repeated heavy hits
                    // do not refresh them.
                    addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 200, (int) (damage / 15.0F)));
                    addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200, (int) (damage / 40.0F)));
                    addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 200, (int) (damage / 40.0F)));
                    entityData.set(ANGER, 200);
                }
                // Any hit above 35 is reduced to 35, whether or not the giant was already angry.
                damage = 35.0F;
            }
            // An attacker more than 16 blocks away triggers a tentacle at its position, subject to
            // the same biome and taint checks.
            if (!small() && source.getEntity() != null && distanceTo(source.getEntity()) > 16.0F) spawnTentacles(source.getEntity());
        }
        return super.hurt(source, damage);
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        if (giant()) boss.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        // Removal is unconditional; non-giants never added the player, so this is harmless for
        // them.
        boss.removePlayer(player);
    }

    @Override
    protected int decreaseAirSupply(int air) {
        // Giants never lose air underwater.
        return giant() ? air : super.decreaseAirSupply(air);
    }

    @Override
    protected SoundEvent getAmbientSound() { return TC4Modern.ROOTS.get(); }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return TaintacleContent.TENTACLE.get(); }

    @Override
    protected SoundEvent getDeathSound() { return TaintacleContent.TENTACLE.get(); }

    @Override
    public int getAmbientSoundInterval() { return 200; }

    /**
     * Taller bodies sound louder and, by the pitch formula below, deeper: a height of 4 gives
     * volume 0.5 and pitch 0.9.
     */
    @Override
    protected float getSoundVolume() { return getBbHeight() / 8.0F; }

    @Override
    public float getVoicePitch() { return 1.3F - getBbHeight() / 10.0F; }

    @Override
    protected void dropCustomDeathLoot(ServerLevel serverLevel, DamageSource source, boolean recent) {
        // The pearl drops only from the last living giant within 48 blocks, released at half the
        // body height.
        if (giant() && serverLevel.getEntitiesOfClass(Taintacle.class, getBoundingBox().inflate(48.0D), e -> e != this && e.giant() && e.isAlive()).isEmpty()) {
            spawnAtLocation(new ItemStack(TaintacleContent.PEARL.get()), getBbHeight() / 2.0F);
        }
        // Normal-size ones drop either goo or a tendril at random; small ones drop nothing here.
        if (!small() && !giant()) spawnAtLocation(random.nextBoolean() ? TC4Modern.TAINTED_GOO.get() : TC4Modern.TAINTED_TENDRIL.get(), 1);
    }
}

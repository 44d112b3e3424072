/*
 * A hostile melee mob that may spawn wearing a helm, which makes it slower and armored. It sheds
 * the helm and drops a chestplate item once damage brings it to half health or below. Without the
 * helm it can latch onto a target it lands on and attack it on a timer while riding. The helm flag
 * is synced entity data, and setHelm is the one path that also rewrites the speed and armor base
 * values, so spawning, damage and save loading all go through it.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public final class EldritchCrab extends Monster {
    /**
     * Synced so clients see the helm state; saved to disk as bit 0 of the "Flags" byte.
     */
    private static final EntityDataAccessor<Boolean> HELM = SynchedEntityData.defineId(
            EldritchCrab.class, EntityDataSerializers.BOOLEAN);
    /**
     * Ticks left until the next attack on the ridden entity; not saved, and it starts at 0, so the
     * first ridden tick attacks at once (0 decrements to -1).
     */
    private int rideAttack;

    public EldritchCrab(EntityType<? extends EldritchCrab> type, Level level) {
        super(type, level);
        this.xpReward = 6;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes().add(Attributes.MAX_HEALTH, 20)
                .add(Attributes.ATTACK_DAMAGE, 4).add(Attributes.MOVEMENT_SPEED, .3);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(HELM, false);
    }

    public boolean hasHelm() { return entityData.get(HELM); }

    /**
     * Sets absolute base values, so repeated calls give the same result: true gives speed .275 and
     * armor 5, false restores .3 and 0.
     */
    public void setHelm(boolean helm) {
        entityData.set(HELM, helm);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(helm ? .275 : .3);
        getAttribute(Attributes.ARMOR).setBaseValue(helm ? 5 : 0);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take precedence, so leaping (2) is tried before melee (3); for targets,
        // retaliation comes first, then players, then cultists.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new LeapAtTargetGoal(this, .63F));
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1, false));
        goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, .8));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, CultistEntity.class, true));
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, SpawnGroupData group) {
        // On HARD difficulty the helm is always on; otherwise there is a 33% chance.
        setHelm(level.getDifficulty() == Difficulty.HARD || random.nextFloat() < .33F);
        // Only when no group data is passed in does the crab roll its own effect, and only on
        // HARD; with a special multiplier of 1 the chance is 10%.
        if (group == null) {
            var spider = new Spider.SpiderEffectsGroupData();
            if (level.getDifficulty() == Difficulty.HARD && random.nextFloat() < .1F * difficulty.getSpecialMultiplier()) {
                spider.setRandomEffect(random);
            }
            group = spider;
        }
        // Group data passed in from elsewhere also grants its effect; a duration of
        // Integer.MAX_VALUE keeps it for as long as the mob lives in practice.
        if (group instanceof Spider.SpiderEffectsGroupData spider && spider.effect != null) {
            addEffect(new MobEffectInstance(spider.effect, Integer.MAX_VALUE));
        }
        return super.finalizeSpawn(level, difficulty, reason, group);
    }

    @Override
    public void tick() {
        super.tick();
        // For the first 20 ticks, fall distance is zeroed each tick, so a drop right after
        // spawning builds up no fall damage.
        if (tickCount < 20) fallDistance = 0;
        if (!level().isClientSide) {
            LivingEntity target = getTarget();
            // A helmless crab landing on top of its target latches on and rides it
            if (!isPassenger() && target != null && target.getPassengers().isEmpty() &&
                    !onGround() && !hasHelm() && target.isAlive() &&
                    getY() - target.getY() >= target.getBbHeight() / 2 && distanceToSqr(target) < 4) {
                // Example: for a target 1.8 tall the crab must be at least 0.9 above the target's
                // feet and within 2 blocks (squared distance under 4); riding is forced.
                startRiding(target, true);
            }
            // Counts down once per ridden tick; on reaching 0 it reloads with 10 to 19 ticks and
            // attacks the entity it rides.
            if (isPassenger() && --rideAttack <= 0) {
                rideAttack = 10 + random.nextInt(10);
                Entity vehicle = getVehicle();
                doHurtTarget(vehicle);
                // A 20% chance of knockback, with the direction taken from the crab's yaw
                // converted to radians.
                if (random.nextFloat() < .2F && vehicle instanceof LivingEntity living) {
                    living.knockback(.4, Math.sin(getYRot() * Math.PI / 180), -Math.cos(getYRot() * Math.PI / 180));
                }
            }
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hit = super.hurt(source, amount);
        // With a max health of 20, the helm comes off once health is 10 or less after a hit;
        // setHelm(false) ensures the chestplate drops only once per helm.
        if (!level().isClientSide && hasHelm() && getHealth() / getMaxHealth() <= .5F) {
            setHelm(false);
            spawnAtLocation(PechTrades.mod("cultist_plate_chestplate"));
        }
        return hit;
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // The claw sound plays only when the parent reports a landed hit, with a pitch between 0.9
        // and 1.1.
        if (super.doHurtTarget(target)) {
            playSound(CrabContent.CLAW.get(), 1, .9F + random.nextFloat() * .2F);
            return true;
        }
        return false;
    }

    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Poison is refused outright; every other effect still goes through the parent's rules.
        return !effect.is(MobEffects.POISON) && super.canBeAffected(effect);
    }

    @Override
    public boolean isAlliedTo(Entity entity) {
        // Any other crab counts as an ally, in addition to whatever the parent already allows.
        return entity instanceof EldritchCrab || super.isAlliedTo(entity);
    }

    @Override
    public boolean canBeLeashed() { return false; }

    @Override
    public int getAmbientSoundInterval() { return 160; }

    @Override
    protected SoundEvent getAmbientSound() { return CrabContent.TALK.get(); }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.HOSTILE_HURT; }

    @Override
    protected SoundEvent getDeathSound() { return CrabContent.DEATH.get(); }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(SoundEvents.SPIDER_STEP, .15F, 1);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recent) {
        // The looting level comes from the killer when it is a living entity, otherwise it is 0.
        int looting = source.getEntity() instanceof LivingEntity living
                ? EnchantmentHelper.getEnchantmentLevel(level.registryAccess()
                .registryOrThrow(Registries.ENCHANTMENT)
                .getHolderOrThrow(Enchantments.LOOTING), living)
                : 0;
        // Drops require a recent hit. The base chance is 1/3; looting 1 adds a 1/2 roll, for 2/3
        // in total, and looting 3 gives 1/3 + 2/3·3/4 = 5/6.
        if (recent && (random.nextInt(3) == 0 || random.nextInt(1 + looting) > 0)) {
            spawnAtLocation(Items.ENDER_PEARL);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putByte("Flags", (byte) (hasHelm() ? 1 : 0));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Only bit 0 is read, and going through setHelm also restores the speed and armor base
        // values for loaded crabs.
        setHelm((tag.getByte("Flags") & 1) != 0);
    }
}

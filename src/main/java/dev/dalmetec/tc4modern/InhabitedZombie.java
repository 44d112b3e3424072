/*
 * Defines a zombie variant that also hunts cultists, spawns with cultist plate armour and limits
 * its own density to one per area. When its health runs out, it leaves no corpse: tickDeath
 * replaces it in the same tick with a crab that has its helm set, awards experience and emits a
 * puff of particles. It also overrides the sounds and the kill handling inherited from Zombie.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;

public final class InhabitedZombie extends Zombie {
    public InhabitedZombie(EntityType<? extends InhabitedZombie> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder attributes() {
        // Starts from the base zombie attributes and raises health to 30 and attack damage to 5.
        // Reinforcement chance 0 means it never calls extra zombies when hurt.
        return Zombie.createAttributes()
                .add(Attributes.MAX_HEALTH, 30)
                .add(Attributes.ATTACK_DAMAGE, 5)
                .add(Attributes.SPAWN_REINFORCEMENTS_CHANCE, 0);
    }

    @Override
    protected void addBehaviourGoals() {
        super.addBehaviourGoals();
        // Priority 3 sits beside the inherited target goals, and the true flag requires line of
        // sight to the cultist.
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, CultistEntity.class, true));
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, SpawnGroupData data) {
        // Only the helmet is guaranteed. Chest and legs are rolled independently, so on Hard both
        // appear with chance 0.9 × 0.9 = 0.81, and on other difficulties 0.6 × 0.6 = 0.36.
        float gear = level.getDifficulty() == Difficulty.HARD ? 0.9F : 0.6F;
        setItemSlot(EquipmentSlot.HEAD, PechTrades.mod("cultist_plate_helmet"));
        if (random.nextFloat() <= gear) setItemSlot(EquipmentSlot.CHEST, PechTrades.mod("cultist_plate_chestplate"));
        if (random.nextFloat() <= gear) setItemSlot(EquipmentSlot.LEGS, PechTrades.mod("cultist_plate_leggings"));
        // super.finalizeSpawn is never called, so the base zombie spawn setup is skipped and the
        // incoming data is passed back unchanged.
        return data;
    }

    @Override
    public boolean killedEntity(ServerLevel level, LivingEntity killed) {
        // Returning true without calling super skips the parent Zombie's handling of the killed
        // entity.
        return true;
    }

    /**
     * Left empty, so all of the death work happens in tickDeath.
     */
    @Override
    public void die(DamageSource source) {
    }

    @Override
    protected void tickDeath() {
        if (!level().isClientSide) {
            // The crab is placed at this mob's eye height, keeping its rotation.
            EldritchCrab crab = CrabContent.CRAB.get().create(level());
            crab.moveTo(getX(), getY() + getEyeHeight(), getZ(), getYRot(), getXRot());
            crab.setHelm(true);
            level().addFreshEntity(crab);
            // Experience follows the usual drop conditions: the mob was recently hurt by a player
            // or always drops experience, it is allowed to drop experience, and the mob-loot rule
            // is on.
            if ((lastHurtByPlayerTime > 0 || isAlwaysExperienceDropper()) && shouldDropExperience()
                    && level().getGameRules().getBoolean(GameRules.RULE_DOMOBLOOT)) {
                ExperienceOrb.award((ServerLevel) level(), position(), getExperienceReward((ServerLevel) level(), lastHurtByPlayer));
            }
            ((ServerLevel) level()).sendParticles(ParticleTypes.POOF, getX(), getY() + getBbHeight() / 2.0F, getZ(),
                    20, getBbWidth(), getBbHeight() / 2.0F, getBbWidth(), 0.02);
        }
        // Runs on both sides in the first death tick, so there is no death animation and the crab
        // spawns only once.
        discard();
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return CrabContent.TALK.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damage) {
        return SoundEvents.HOSTILE_HURT;
    }

    @Override
    public boolean checkSpawnRules(LevelAccessor level, MobSpawnType reason) {
        // The neighbour test runs first, so super is only consulted when no other instance lies
        // within 32 blocks horizontally and 16 blocks vertically.
        return level().getEntitiesOfClass(InhabitedZombie.class,
                getBoundingBox().inflate(32, 16, 32), other -> other != this).isEmpty()
                && super.checkSpawnRules(level, reason);
    }
}

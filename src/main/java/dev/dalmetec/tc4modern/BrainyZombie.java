/*
 * Defines a zombie variant shared by a normal and a giant entity type. The giant type gains a
 * synced anger value that rises when hurt and decays over time. Anger scales the giant's hitbox
 * and attack damage. The server changes anger in hurt and aiStep, and onSyncedDataUpdated resizes
 * the entity on each side when the new value arrives. It also replaces the inherited hurt-by
 * targeting, disables reinforcements, uses stricter light checks for spawning and its own armor
 * formula, and drops loot whose odds improve with looting.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;

public class BrainyZombie extends Zombie {
    private static final EntityDataAccessor<Float> ANGER =
            SynchedEntityData.defineId(BrainyZombie.class, EntityDataSerializers.FLOAT);

    /**
     * giant() reads getType(), which the superclass constructor has already set, so the type check
     * works here. A giant gets 15 experience and a leap goal at priority 2.
     */
    public BrainyZombie(EntityType<? extends BrainyZombie> type, Level level) {
        super((EntityType<? extends Zombie>) type, level);
        if (giant()) {
            xpReward = 15;
            goalSelector.addGoal(2, new LeapAtTargetGoal(this, 0.4f));
        }
        // This applies getDefaultDimensions, so a giant starts at its anger-based size rather than
        // the type's base 0.6 by 1.8.
        refreshDimensions();
    }

    @Override
    protected void addBehaviourGoals() {
        super.addBehaviourGoals();
        // Matching goals are first collected into a list and then removed, so the live goal set is
        // not changed while it is being streamed. A plain HurtByTargetGoal then takes priority 1.
        targetSelector.getAvailableGoals().stream().map(WrappedGoal::getGoal)
                .filter(goal -> goal instanceof HurtByTargetGoal).toList().forEach(targetSelector::removeGoal);
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    public boolean giant() {
        return getType() == BrainyContent.GIANT.get();
    }

    public static boolean canSpawn(EntityType<? extends Monster> type, ServerLevelAccessor level,
                                   MobSpawnType reason, BlockPos pos, RandomSource random) {
        // All four checks must pass. Sky light must not exceed a roll of 0 to 31, raw light must
        // not exceed a roll of 0 to 7, and then the generic mob rules apply. For example, full sky
        // light of 15 passes on 17 of 32 rolls.
        return level.getDifficulty() != Difficulty.PEACEFUL
                && level.getBrightness(LightLayer.SKY, pos) <= random.nextInt(32)
                && level.getMaxLocalRawBrightness(pos) <= random.nextInt(8)
                && Mob.checkMobSpawnRules(type, level, reason, pos, random);
    }

    public float anger() {
        return entityData.get(ANGER);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A starting anger of 1.0 makes the giant's size factor 1.2 + 1 = 2.2.
        builder.define(ANGER, 1.0f);
    }

    public static AttributeSupplier.Builder attributes(boolean giant) {
        return Zombie.createAttributes()
                .add(Attributes.MAX_HEALTH, giant ? 60.0 : 25.0)
                .add(Attributes.ATTACK_DAMAGE, giant ? 7.0 : 5.0)
                .add(Attributes.ARMOR, 5.0)
                .add(Attributes.SPAWN_REINFORCEMENTS_CHANCE, 0.0);
    }

    @Override
    protected void handleAttributes(float difficulty) {
        super.handleAttributes(difficulty);
        // The zombie spawn setup rerolls this base value, so it is reset to the documented 0.
        getAttribute(Attributes.SPAWN_REINFORCEMENTS_CHANCE).setBaseValue(0.0);
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Giant size grows with 1.2 + anger. At anger 1 the box is 1.32 by 3.96, and at the cap of
        // 2 it is 1.92 by 5.76.
        return giant()
                ? EntityDimensions.scalable(0.6f * (1.2f + anger()), 1.8f * (1.2f + anger()))
                : super.getDefaultDimensions(pose);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Reacting to the synced key lets clients, which never set anger, resize when the server's
        // value arrives.
        if (key.equals(ANGER)) {
            refreshDimensions();
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Only the server changes anger. While anger is above 1 it falls by 0.002 per tick, so it
        // takes about 500 ticks to settle from the cap of 2. Attack damage is rederived every tick
        // as 7 + (anger - 1) * 5, giving 7 at anger 1 and 12 at anger 2.
        if (giant() && !level().isClientSide) {
            if (anger() > 1) {
                entityData.set(ANGER, anger() - 0.002f);
            }
            getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(7 + (anger() - 1) * 5);
        }
    }

    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        // Armor counts up to 20 points, each removing 4% of the damage. The base 5 armor cuts a
        // 10-damage hit to 8, and damage tagged to bypass armor is returned unchanged.
        return source.is(DamageTypeTags.BYPASSES_ARMOR) ? amount : amount * (1 - Math.min(20, getArmorValue()) / 25f);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (giant() && !level().isClientSide) {
            // Each server-side hurt call on a giant adds 0.1 anger, capped at 2, before super.hurt
            // runs and whatever it returns.
            entityData.set(ANGER, Math.min(2, anger() + 0.1f));
        }
        return super.hurt(source, amount);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recent) {
        int looting = Champions.looting(this, source);
        // Giants roll 12 times and normal zombies 3 times for rotten flesh, each roll at even
        // odds. The second argument to spawnAtLocation is the drop's height offset.
        for (int i = 0; i < (giant() ? 12 : 3); i++) {
            if (random.nextBoolean()) {
                spawnAtLocation(Items.ROTTEN_FLESH, giant() ? 2 : 1);
            }
        }
        // The brain drops when a roll of 0 to 9 minus looting is at most 4. That is 50% without
        // looting and 70% with looting 2.
        if (random.nextInt(10) - looting <= 4) {
            spawnAtLocation(PechTrades.mod("zombie_brain"), giant() ? 2 : 1.5f);
        }
        // The extra drops need recent to be true and a roll of 0 to 199 minus looting below 5.
        // Without looting that is a 5 in 200 chance.
        if (!recent || random.nextInt(200) - looting >= 5) {
            return;
        }
        if (giant()) {
            switch (random.nextInt(4)) {
                case 0 -> spawnAtLocation(PechTrades.mod("thaumium_ingot"), 2.0f);
                case 1 -> spawnAtLocation(Items.CARROT);
                case 2 -> spawnAtLocation(Items.POTATO);
                default -> spawnAtLocation(PechTrades.mod("amber"), 2.0f);
            }
        } else {
            switch (random.nextInt(3)) {
                case 0 -> spawnAtLocation(Items.IRON_INGOT);
                case 1 -> spawnAtLocation(Items.CARROT);
                default -> spawnAtLocation(Items.POTATO);
            }
        }
    }
}

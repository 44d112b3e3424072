/*
 * Defines a cult boss mob that spawns with set armour and a sword chosen by world difficulty,
 * rolls a random title index kept in synced entity data, and shows that title in its display name.
 * Its goals throw orbs while the target is at least 16 blocks away and fall back to melee when it
 * is closer. Each server AI step gives nearby cultists Resistance. The title index is saved as a
 * byte, and it is clamped both when loaded and when read, so a bad value cannot index past the
 * array.
 */
package dev.dalmetec.tc4modern;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

/** Cultist boss: throws orbs at long range and fights with a sword up close. */
public final class CultistLeader extends ThaumcraftBoss implements RangedAttackMob {

    /**
     * The synced and saved title index points into this array by position, so reordering or
     * removing entries renames existing leaders.
     */
    static final String[] TITLES = {"Alberic", "Anselm", "Bastian", "Beturian", "Chabier",
            "Chorache", "Chuse", "Dodorol", "Ebardo", "Ferrando", "Fertus", "Guillen",
            "Larpe", "Obano", "Zelipe"};

    /**
     * Starts at 0, so a leader that was never finalized or loaded shows the first title.
     */
    private static final EntityDataAccessor<Integer> TITLE = SynchedEntityData.defineId(CultistLeader.class, EntityDataSerializers.INT);

    public CultistLeader(EntityType<? extends CultistLeader> type, Level level) {
        super(type, level);
        xpReward = 40;
    }

    public static AttributeSupplier.Builder attributes() {
        // Adds health, speed and damage values on top of the shared boss attribute set.
        return ThaumcraftBoss.attributes()
                .add(Attributes.MAX_HEALTH, 125.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.32D)
                .add(Attributes.ATTACK_DAMAGE, 5.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // This registration must happen here, before finalizeSpawn or readAdditionalSaveData
        // writes to the value.
        b.define(TITLE, 0);
    }

    String title() {
        // Clamping turns any out-of-range synced value into the first or last title instead of an
        // array index exception.
        return TITLES[Mth.clamp(entityData.get(TITLE), 0, TITLES.length - 1)];
    }

    @Override
    protected Component getTypeName() {
        // Display name built from the rolled title and the champion title.
        return Component.translatable(getType().getDescriptionId(), title(), championTitle());
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Lower numbers win, so the orb goal at 2 takes precedence over melee at 3, and melee runs
        // only while LongRange declines because the target is within 16 blocks.
        goalSelector.addGoal(2, new LongRange(this));
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.1, false));
        goalSelector.addGoal(6, new MoveTowardsRestrictionGoal(this, 0.8));
        goalSelector.addGoal(7, new RandomStrollGoal(this, 0.8));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data) {
        setItemSlot(EquipmentSlot.HEAD, new ItemStack(LeaderGear.item("cultist_leader_helmet")));
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(LeaderGear.item("cultist_leader_chestplate")));
        setItemSlot(EquipmentSlot.LEGS, new ItemStack(LeaderGear.item("cultist_leader_leggings")));
        setItemSlot(EquipmentSlot.FEET, PechTrades.mod("cultist_boots"));
        // Easy worlds get the void sword and every other difficulty gets the crimson blade.
        setItemSlot(EquipmentSlot.MAINHAND, PechTrades.mod(world.getDifficulty() == Difficulty.EASY ? "void_sword" : "crimson_blade"));

        // Chance to enchant the weapon scales with the local difficulty.
        float tension = difficulty.getSpecialMultiplier();
        // With a special multiplier of 0.6 the chance is 0.5 × 0.6 = 30%, and a roll of 10 from
        // nextInt(22) gives enchant level 7 + 0.6 × 10 = 13 after truncation.
        if (!getMainHandItem().isEmpty() && random.nextFloat() < 0.5F * tension) {
            ItemStack stack = EnchantmentHelper.enchantItem(
                    random, getMainHandItem(), (int) (7.0F + tension * random.nextInt(22)), registryAccess(), Optional.empty());
            setItemSlot(EquipmentSlot.MAINHAND, stack);
        }

        // The title is picked before the superclass finishes spawning, so the name is set when the
        // entity first appears.
        entityData.set(TITLE, random.nextInt(TITLES.length));
        return super.finalizeSpawn(world, difficulty, reason, data);
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        // Leaders are allied with regular cultists and with each other.
        return other instanceof CultistEntity || other instanceof CultistLeader;
    }

    @Override
    public boolean canAttackType(EntityType<?> type) {
        // Never target fellow cult members.
        return type != CrimsonContent.KNIGHT.get() && type != CrimsonContent.CLERIC.get()
                && type != OuterBossContent.LEADER.get() && super.canAttackType(type);
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Cultists within 8 blocks receive a short Resistance boost.
        for (CultistEntity cultist : level().getEntitiesOfClass(CultistEntity.class, getBoundingBox().inflate(8.0))) {
            // The inflated box is a cube, and the squared check of 64 trims it to an 8-block
            // sphere. The effect lasts 60 ticks at amplifier 1, which is Resistance II. It is
            // added only when no Resistance is present, so it is reapplied after it expires rather
            // than refreshed every tick.
            if (distanceToSqr(cultist) <= 64.0 && !cultist.hasEffect(MobEffects.DAMAGE_RESISTANCE)) {
                cultist.addEffect(new MobEffectInstance(
                        MobEffects.DAMAGE_RESISTANCE, 60, 1));
            }
        }
    }

    @Override
    public void performRangedAttack(LivingEntity target, float distance) {
        // Without line of sight nothing is thrown and no sound plays.
        if (!hasLineOfSight(target)) {
            return;
        }
        swing(InteractionHand.MAIN_HAND);
        getLookControl().setLookAt(target.getX(), target.getY() + target.getBbHeight() / 2.0F, target.getZ(), 30.0F, 30.0F);
        GolemOrb orb = new GolemOrb(level(), this, target, true);
        Vec3 v = orb.getDeltaMovement();
        // Moves the orb forward by half its initial horizontal velocity so it starts in front of
        // the leader.
        orb.setPos(orb.getX() + v.x / 2.0, orb.getY(), orb.getZ() + v.z / 2.0);
        // Aims from the leader's mid-height toward the target's mid-height plus 2 blocks, which
        // arcs the throw upward, at speed 0.66 with spread 3.
        orb.shoot(target.getX() - getX(), target.getY() + target.getBbHeight() / 2.0F - (getY() + getBbHeight() / 2.0F) + 2.0,
                target.getZ() - getZ(), 0.66F, 3.0F);
        playSound(FociContent.sound("egattack"), 1.0F, 1.0F + random.nextFloat() * 0.1F);
        level().addFreshEntity(orb);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel world, DamageSource source, boolean recent) {
        // Drops the loot bag item at index 2 of LootBags.ITEMS, 1.5 blocks above the entity's
        // position.
        spawnAtLocation(new ItemStack((ItemLike) LootBags.ITEMS.get(2).get()), 1.5F);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Indices 0–14 fit in a byte without loss.
        tag.putByte("title", (byte) (int) entityData.get(TITLE));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A corrupt or negative byte is clamped into the array range before it is stored.
        entityData.set(TITLE, Mth.clamp(tag.getByte("title"), 0, TITLES.length - 1));
    }

    /** Ranged attack goal that only runs while the target is far away. */
    static final class LongRange extends RangedAttackGoal {
        final CultistLeader mob;

        LongRange(CultistLeader leader) {
            // Moves at speed 1.0, attacks every 30 to 40 ticks, and uses a 24-block attack radius.
            super(leader, 1.0, 30, 40, 24.0F);
            this.mob = leader;
        }

        /**
         * 256 is 16 squared. Returning false below that distance hands control to the melee goal.
         */
        @Override
        public boolean canUse() {
            // Only throw orbs when the target is at least 16 blocks away.
            return super.canUse()
                    && mob.getTarget() != null && mob.getTarget().isAlive()
                    && mob.distanceToSqr(mob.getTarget()) >= 256.0;
        }
    }
}

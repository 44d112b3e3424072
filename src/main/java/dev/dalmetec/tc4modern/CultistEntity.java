package dev.dalmetec.tc4modern;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Members of the crimson cult, who gather at the eldritch rings and pour out of the crimson
 * portal: {@link Knight}s in plate with swords, {@link Cleric}s in robes who throw orbs or,
 * as ritualists, stand their ground chanting toward their altar. Cultists fight the cult's
 * enemies, never each other, keep the place they guard through saves, and when a player kills
 * them may drop the Crimson Rites or void seeds.
 */
public abstract class CultistEntity extends Monster {
    protected CultistEntity(EntityType<? extends CultistEntity> type, Level level) {
        super(type, level);
        xpReward = 10;
    }

    /** Knights get 36 health and clerics 30. */
    public static AttributeSupplier.Builder attributes(int maxHealth) {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, maxHealth)
                .add(Attributes.ATTACK_DAMAGE, 4.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.FOLLOW_RANGE, 32.0D);
    }

    /** Goals every cultist shares, after its own at lower numbers. */
    protected void commonGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(6, new MoveTowardsRestrictionGoal(this, 0.8D));
        goalSelector.addGoal(7, new RandomStrollGoal(this, 0.8D));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, EldritchCrab.class, true));
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, data);
        populateDefaultEquipmentSlots(random, difficulty);
        return result;
    }

    /** Sets one armour piece, skipping items that are not registered. */
    protected void wear(EquipmentSlot slot, String item) {
        ItemStack stack = PechTrades.mod(item);
        if (!stack.isEmpty()) setItemSlot(slot, stack);
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        return other instanceof CultistEntity || other instanceof CultistLeader || super.isAlliedTo(other);
    }

    @Override
    public boolean canAttackType(EntityType<?> type) {
        return type != CrimsonContent.KNIGHT.get() && type != CrimsonContent.CLERIC.get()
                && type != OuterBossContent.LEADER.get() && super.canAttackType(type);
    }

    /**
     * After a player kill: the Crimson Rites one time in 20 and a void seed one time in 10, each a
     * step likelier per level of looting.
     */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        if (!recentlyHit) return;
        if (random.nextInt(20) == 0) spawnAtLocation(new ItemStack(BasicsContent.CRIMSON_RITES.get()));
        ItemStack seed = PechTrades.mod("void_seed");
        if (!seed.isEmpty() && random.nextInt(10) == 0) spawnAtLocation(seed);
    }

    /** The guarded place is kept as in the boss saves: HomeX/Y/Z and the radius HomeD. */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (hasRestriction()) {
            BlockPos home = getRestrictCenter();
            tag.putInt("HomeX", home.getX());
            tag.putInt("HomeY", home.getY());
            tag.putInt("HomeZ", home.getZ());
            tag.putInt("HomeD", (int) getRestrictRadius());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("HomeD"))
            restrictTo(new BlockPos(tag.getInt("HomeX"), tag.getInt("HomeY"), tag.getInt("HomeZ")), tag.getInt("HomeD"));
    }

    /** A swordsman in cult plate. */
    public static class Knight extends CultistEntity {
        public Knight(EntityType<? extends Knight> type, Level level) {
            super(type, level);
        }

        @Override
        protected void registerGoals() {
            goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.1D, false));
            commonGoals();
        }

        /** Plate and boots, and an iron sword, or one time in ten (one in five on hard) a crimson blade. */
        @Override
        protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
            wear(EquipmentSlot.HEAD, "cultist_plate_helmet");
            wear(EquipmentSlot.CHEST, "cultist_plate_chestplate");
            wear(EquipmentSlot.LEGS, "cultist_plate_leggings");
            wear(EquipmentSlot.FEET, "cultist_boots");
            ItemStack blade = PechTrades.mod("crimson_blade");
            boolean crimson = random.nextInt(level().getDifficulty() == Difficulty.HARD ? 5 : 10) == 0;
            setItemSlot(EquipmentSlot.MAINHAND, crimson && !blade.isEmpty() ? blade : new ItemStack(Items.IRON_SWORD));
        }
    }

    /**
     * A robed caster who throws crimson orbs from afar. A ritualist instead stands still at its
     * post, chanting toward the centre of the place it guards (drawn as a beam), until something
     * hurts it.
     */
    public static class Cleric extends CultistEntity implements RangedAttackMob {
        private static final EntityDataAccessor<Boolean> RITUALIST = SynchedEntityData.defineId(Cleric.class, EntityDataSerializers.BOOLEAN);
        /** Where the ritual beam ends; synced so the client can draw it. */
        private static final EntityDataAccessor<BlockPos> FOCUS = SynchedEntityData.defineId(Cleric.class, EntityDataSerializers.BLOCK_POS);

        public Cleric(EntityType<? extends Cleric> type, Level level) {
            super(type, level);
        }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
            super.defineSynchedData(builder);
            builder.define(RITUALIST, false);
            builder.define(FOCUS, BlockPos.ZERO);
        }

        public boolean isRitualist() {
            return entityData.get(RITUALIST);
        }

        /** A new ritualist chants toward the centre of its restriction, or its own feet without one. */
        public void setRitualist(boolean ritualist) {
            entityData.set(RITUALIST, ritualist);
            if (ritualist) entityData.set(FOCUS, hasRestriction() ? getRestrictCenter() : blockPosition());
        }

        /** The block the ritual beam runs to. */
        public BlockPos ritualFocus() {
            return entityData.get(FOCUS);
        }

        @Override
        protected void registerGoals() {
            goalSelector.addGoal(1, new Ritual());
            goalSelector.addGoal(2, new RangedAttackGoal(this, 1.0D, 40, 60, 16.0F) {
                @Override
                public boolean canUse() {
                    return !isRitualist() && super.canUse();
                }
            });
            commonGoals();
        }

        @Override
        protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
            wear(EquipmentSlot.HEAD, "cultist_robe_helmet");
            wear(EquipmentSlot.CHEST, "cultist_robe_chestplate");
            wear(EquipmentSlot.LEGS, "cultist_robe_leggings");
            wear(EquipmentSlot.FEET, "cultist_boots");
        }

        @Override
        public void performRangedAttack(LivingEntity target, float distance) {
            if (!hasLineOfSight(target)) return;
            swing(InteractionHand.MAIN_HAND);
            GolemOrb orb = new GolemOrb(level(), this, target, true);
            orb.shoot(target.getX() - getX(), target.getY() + target.getBbHeight() / 2.0F - (getY() + getBbHeight() / 2.0F) + 1.0D,
                    target.getZ() - getZ(), 0.66F, 4.0F);
            playSound(FociContent.sound("egattack"), 0.8F, 1.1F + random.nextFloat() * 0.1F);
            level().addFreshEntity(orb);
        }

        /** Being hurt breaks the ritual. */
        @Override
        public boolean hurt(DamageSource source, float amount) {
            boolean hit = super.hurt(source, amount);
            if (hit && !level().isClientSide && isRitualist() && source.getEntity() instanceof LivingEntity) setRitualist(false);
            return hit;
        }

        @Override
        public void addAdditionalSaveData(CompoundTag tag) {
            super.addAdditionalSaveData(tag);
            tag.putBoolean("ritualist", isRitualist());
        }

        @Override
        public void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            setRitualist(tag.getBoolean("ritualist"));
        }

        /** Holds a ritualist still, facing its focus and paying no heed to targets. */
        final class Ritual extends Goal {
            Ritual() {
                setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
            }

            @Override
            public boolean canUse() {
                return isRitualist();
            }

            @Override
            public void start() {
                getNavigation().stop();
                setTarget(null);
            }

            @Override
            public void tick() {
                setTarget(null);
                BlockPos focus = ritualFocus();
                getLookControl().setLookAt(focus.getX() + 0.5D, focus.getY() + 0.5D, focus.getZ() + 0.5D);
            }
        }
    }
}

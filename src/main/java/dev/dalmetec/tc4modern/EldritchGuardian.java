package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.network.PacketDistributor;

import thaumcraft.api.entities.IEldritchMob;

/**
 * The eldritch guardian: a hooded wraith that watches the crimson altars and the Outer Lands and
 * comes to those whom warp has brought too close. It throws eldritch orbs, and one throw in ten is
 * a sonic scream instead that withers for 20 seconds and adds temporary warp to a player. Armour
 * takes a flat share of each blow (4 points take 4 in 25), magic does it only half harm, it
 * breathes underwater and never despawns. A spawned guardian (not one summoned by warp) rises
 * with a shield of 5 absorption per level of difficulty.
 */
public final class EldritchGuardian extends Monster implements RangedAttackMob, IEldritchMob {
    public EldritchGuardian(EntityType<? extends EldritchGuardian> type, Level level) {
        super(type, level);
        xpReward = 20;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 50.0D)
                .add(Attributes.ATTACK_DAMAGE, 7.0D)
                .add(Attributes.ARMOR, 4.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.28D)
                .add(Attributes.FOLLOW_RANGE, 40.0D)
                .add(Attributes.MAX_ABSORPTION, 20.0D);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new RangedAttackGoal(this, 1.0D, 20, 40, 24.0F) {
            @Override
            public boolean canUse() {
                // Up close it fights with its hands.
                return super.canUse() && distanceToSqr(getTarget()) > 9.0D;
            }
        });
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.0D, false));
        goalSelector.addGoal(6, new MoveTowardsRestrictionGoal(this, 0.8D));
        goalSelector.addGoal(7, new RandomStrollGoal(this, 0.8D));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data) {
        setAbsorptionAmount(5.0F * level.getDifficulty().getId());
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide && random.nextInt(3) == 0) GuardianClient.wisp(this);
    }

    @Override
    public void performRangedAttack(LivingEntity target, float distance) {
        if (random.nextFloat() <= 0.1F) {
            scream(target);
            return;
        }
        EldritchOrb orb = new EldritchOrb(level(), this);
        orb.setPos(getX(), getEyeY() - 0.1D, getZ());
        orb.shoot(target.getX() - getX(), target.getY() + target.getBbHeight() / 2.0F - (getEyeY() - 0.1D),
                target.getZ() - getZ(), 1.0F, 2.0F);
        playSound(FociContent.sound("egattack"), 1.0F, 1.0F + random.nextFloat() * 0.1F);
        level().addFreshEntity(orb);
    }

    /** The sonic scream: 20 seconds of wither, and 1 to 3 temporary warp on a player. */
    void scream(LivingEntity target) {
        target.addEffect(new MobEffectInstance(MobEffects.WITHER, 400, 0));
        if (target instanceof ServerPlayer player) PlayerWarp.add(player, WarpState.Kind.TEMPORARY, 1 + random.nextInt(3));
        // Everyone within 64 blocks sees the scream.
        if (level() instanceof ServerLevel server)
            PacketDistributor.sendToPlayersNear(server, null, getX(), getY(), getZ(), 64.0D, new GuardianSonicPayload(getId()));
        playSound(FociContent.sound("egscreech"), 1.5F, 1.0F + random.nextFloat() * 0.1F);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)) amount *= 0.5F;
        return super.hurt(source, amount);
    }

    /** Armour takes a flat share of the blow: each point takes one 25th, up to 20 points. */
    @Override
    protected float getDamageAfterArmorAbsorb(DamageSource source, float damage) {
        if (source.is(DamageTypeTags.BYPASSES_ARMOR) || source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC))
            return damage;
        return damage * (25 - Math.min(20, getArmorValue())) / 25.0F;
    }

    @Override
    public boolean canBreatheUnderwater() {
        return true;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    /** Light does not keep a guardian from appearing or make it seek shade. */
    @Override
    public float getWalkTargetValue(BlockPos pos, LevelReader level) {
        return 0.0F;
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        return other instanceof IEldritchMob || super.isAlliedTo(other);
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
}

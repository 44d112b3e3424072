package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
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
import net.minecraft.world.level.Level;

import thaumcraft.api.entities.IEldritchMob;

/**
 * The eldritch golem, guardian of the first boss kind. It fights in melee until a blow would kill
 * it; that blow is refused and knocks its head off instead. Headless, it is immune and heals to
 * full for 100 ticks, then fires homing orbs from the cannon in its neck, each costing 15 to 19 of
 * a charge that refills by one a tick up to 150. Once the charge runs low it stops firing until
 * the cannon is full again.
 */
public final class EldritchGolem extends ThaumcraftBoss implements RangedAttackMob, IEldritchMob {
    private static final EntityDataAccessor<Boolean> HEADLESS = SynchedEntityData.defineId(EldritchGolem.class, EntityDataSerializers.BOOLEAN);
    /** A full cannon; a shot needs at least SHOT_MIN. */
    static final int CHARGE_MAX = 150, SHOT_MIN = 20;

    /** The neck cannon's charge; only the server counts it. */
    public int beamCharge;
    /** True from the moment the charge runs low until it is full again; no shots meanwhile. */
    public boolean chargingBeam;
    /** Client only: ticks left of the current arc of lightning to the floor. */
    public int arcing;
    /** Client only: the block the current arc strikes. */
    public BlockPos arcTarget;

    public EldritchGolem(EntityType<? extends EldritchGolem> type, Level level) {
        super(type, level);
        xpReward = 50;
    }

    public static AttributeSupplier.Builder attributes() {
        return ThaumcraftBoss.attributes()
                .add(Attributes.MAX_HEALTH, 250.0D)
                .add(Attributes.ARMOR, 6.0D)
                .add(Attributes.ATTACK_DAMAGE, 10.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(HEADLESS, false);
    }

    public boolean isHeadless() {
        return entityData.get(HEADLESS);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // The cannon only works headless and while charged.
        goalSelector.addGoal(2, new RangedAttackGoal(this, 1.0D, 20, 40, 24.0F) {
            @Override
            public boolean canUse() {
                return isHeadless() && !chargingBeam && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return isHeadless() && !chargingBeam && super.canContinueToUse();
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
    public void tick() {
        if (!level().isClientSide && isHeadless()) {
            // The second stage rebuilds itself: a hundredth of its health on each immune tick.
            if (spawnTimer > 0) heal(getMaxHealth() / 100.0F);
            if (beamCharge < CHARGE_MAX) beamCharge++;
            if (beamCharge < SHOT_MIN) chargingBeam = true;
            else if (beamCharge >= CHARGE_MAX) chargingBeam = false;
        }
        super.tick();
        if (level().isClientSide) {
            // Sparks leap to the floor now and then, more often while angry.
            if (random.nextInt(anger() > 0 ? 10 : 40) == 0) OuterBossClient.golemArc(this);
            OuterBossClient.golemEffects(this);
        }
    }

    /**
     * A blow that would kill the golem with its head still on is refused: the head comes off, and
     * the headless golem is immune for 100 ticks while it heals.
     */
    @Override
    public boolean hurt(DamageSource source, float damage) {
        if (!level().isClientSide && !isHeadless() && !isInvulnerableTo(source) && damage >= getHealth()) {
            entityData.set(HEADLESS, true);
            spawnTimer = 100;
            beamCharge = 0;
            chargingBeam = true;
            playSound(FociContent.sound("zap"), 1.0F, 0.5F);
            return false;
        }
        return super.hurt(source, damage);
    }

    /** Fires one homing orb from the neck; only headless, charged golems can. */
    @Override
    public void performRangedAttack(LivingEntity target, float distance) {
        if (!isHeadless() || chargingBeam || beamCharge < SHOT_MIN) return;
        beamCharge -= 15 + random.nextInt(5);
        if (beamCharge < SHOT_MIN) chargingBeam = true;
        GolemOrb orb = new GolemOrb(level(), this, target, false);
        orb.setPos(getX(), getY() + getEyeHeight(), getZ());
        orb.shoot(target.getX() - getX(), target.getY() + target.getBbHeight() / 2.0F - (getY() + getEyeHeight()),
                target.getZ() - getZ(), 0.66F, 5.0F);
        playSound(FociContent.sound("egattack"), 1.0F, 0.8F + random.nextFloat() * 0.1F);
        level().addFreshEntity(orb);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("headless", isHeadless());
        tag.putShort("beamCharge", (short) beamCharge);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(HEADLESS, tag.getBoolean("headless"));
        beamCharge = tag.getShort("beamCharge");
        chargingBeam = isHeadless() && beamCharge < CHARGE_MAX;
    }
}

// Stand-in for net.minecraft.world.entity.monster.Slime (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * A slime of a size (1, 2 or 4) that scales its box, health, speed and attack. It hops toward the nearest player every
 * {@link #getJumpDelay} ticks, squishes on landing, hurts what it touches (when not tiny) and splits when killed.
 */
public class Slime extends Mob implements Enemy {
    public static final EntityDataAccessor<Integer> ID_SIZE = SynchedEntityData.defineId(Slime.class, EntityDataSerializers.INT);
    public static final int MIN_SIZE = 1;
    public static final int MAX_SIZE = 127;

    public float targetSquish;
    public float squish;
    public float oSquish;
    public boolean wasOnGround;
    public int jumpDelay;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
        this.xpReward = 1;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ID_SIZE, 1);
    }

    public void setSize(int size, boolean resetHealth) {
        int s = Mth.clamp(size, MIN_SIZE, MAX_SIZE);
        entityData.set(ID_SIZE, s);
        refreshDimensions();
        if (getAttribute(Attributes.MAX_HEALTH) != null) {
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(s * s);
        }
        if (getAttribute(Attributes.MOVEMENT_SPEED) != null) {
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.2F + 0.1F * s);
        }
        if (getAttribute(Attributes.ATTACK_DAMAGE) != null) {
            getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(s);
        }
        if (resetHealth) {
            setHealth(getMaxHealth());
        }
        xpReward = s;
    }

    public int getSize() {
        return entityData.get(ID_SIZE);
    }

    public boolean isTiny() {
        return getSize() <= 1;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        if (ID_SIZE.equals(accessor)) {
            refreshDimensions();
        }
        super.onSyncedDataUpdated(accessor);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getType().getDimensions().scale(getSize());
    }

    protected int getJumpDelay() {
        return random.nextInt(20) + 10;
    }

    protected void decreaseSquish() {
        targetSquish *= 0.6F;
    }

    protected boolean isDealsDamage() {
        return !isTiny() && isEffectiveAi();
    }

    protected float getAttackDamage() {
        return (float) attributeOr(Attributes.ATTACK_DAMAGE, getSize());
    }

    protected void dealDamage(LivingEntity target) {
        if (isAlive() && isWithinMeleeAttackRange(target) && hasLineOfSight(target)
                && target.hurt(damageSources().mobAttack(this), getAttackDamage())) {
            // Minecraft also plays the slime attack sound and applies post-attack enchantment
            // effects on a hit; this stub only records the victim.
            setLastHurtMob(target);
        }
    }

    @Override
    public void playerTouch(Player player) {
        if (isDealsDamage()) {
            dealDamage(player);
        }
    }

    @Override
    public void push(Entity other) {
        // Minecraft's slimes also damage an iron golem they push when they deal damage; this stub
        // only pushes.
        super.push(other);
    }

    @Override
    public void tick() {
        squish += (targetSquish - squish) * 0.5F;
        oSquish = squish;
        super.tick();
        if (onGround() && !wasOnGround) {
            // Minecraft also scatters slime particles around the landing spot; this stub only
            // plays the squish sound.
            playSound(getSquishSound(), getSoundVolume(), ((random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F) / 0.8F);
            targetSquish = -0.5F;
        } else if (!onGround() && wasOnGround) {
            targetSquish = 1.0F;
        }
        wasOnGround = onGround();
        decreaseSquish();
    }

    /** Hops toward the nearest player within 16 blocks (or at random) when the jump delay has run out. */
    @Override
    protected void customServerAiStep() {
        if (!onGround()) {
            return;
        }
        if (jumpDelay-- > 0) {
            setZza(0.0F);
            return;
        }
        jumpDelay = getJumpDelay();
        // Minecraft steers slimes through goals and a move control that also target iron golems
        // and float in water; this stub only hops at the nearest player within 16 blocks who is in
        // neither creative nor spectator mode.
        Player target = level.getNearestPlayer(this, 16.0);
        if (target != null && !target.isCreative() && !target.isSpectator()) {
            setTarget(target);
            double dx = target.getX() - getX();
            double dz = target.getZ() - getZ();
            setYRot((float) (Mth.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F);
            jumpDelay /= 3;
        } else {
            setYRot(getYRot() + (random.nextFloat() - 0.5F) * 90.0F);
        }
        yHeadRot = getYRot();
        yBodyRot = getYRot();
        jumpFromGround();
        if (doPlayJumpSound()) {
            playSound(getJumpSound(), getSoundVolume(), ((random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F) * 0.8F);
        }
        float speed = (float) attributeOr(Attributes.MOVEMENT_SPEED, 0.3);
        float rad = getYRot() * (float) (Math.PI / 180.0);
        setDeltaMovement(getDeltaMovement().add(-Mth.sin(rad) * speed, 0.0, Mth.cos(rad) * speed));
    }

    protected SoundEvent getSquishSound() {
        return isTiny() ? SoundEvents.SLIME_SQUISH_SMALL : SoundEvents.SLIME_SQUISH;
    }

    protected SoundEvent getJumpSound() {
        return SoundEvents.SLIME_JUMP;
    }

    protected boolean doPlayJumpSound() {
        return getSize() > 0;
    }

    @Override
    protected float getJumpPower() {
        return 0.42F;
    }

    /** A killed slime bigger than the smallest splits into two to four slimes of half its size. */
    @Override
    public void remove(RemovalReason reason) {
        int size = getSize();
        if (!level.isClientSide && size > 1 && isDeadOrDying()) {
            int half = size / 2;
            int count = 2 + random.nextInt(3);
            for (int i = 0; i < count; i++) {
                float ox = ((i % 2) - 0.5F) * size / 4.0F;
                float oz = ((i / 2) - 0.5F) * size / 4.0F;
                Slime child = (Slime) getType().create(level);
                if (child == null) {
                    break;
                }
                if (isPersistenceRequired()) {
                    child.setPersistenceRequired();
                }
                child.setCustomName(getCustomName());
                child.setNoAi(isNoAi());
                child.setInvulnerable(isInvulnerable());
                child.setSize(half, true);
                child.moveTo(getX() + ox, getY() + 0.5, getZ() + oz, random.nextFloat() * 360.0F, 0.0F);
                level.addFreshEntity(child);
            }
        }
        super.remove(reason);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData data) {
        int i = level.getRandom().nextInt(3);
        if (i < 2 && level.getRandom().nextFloat() < 0.5F * difficulty.getSpecialMultiplier()) {
            i++;
        }
        setSize(1 << i, true);
        return super.finalizeSpawn(level, difficulty, spawnType, data);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Size", getSize() - 1);
        tag.putBoolean("wasOnGround", wasOnGround);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        setSize(tag.getInt("Size") + 1, false);
        super.readAdditionalSaveData(tag);
        wasOnGround = tag.getBoolean("wasOnGround");
    }
}

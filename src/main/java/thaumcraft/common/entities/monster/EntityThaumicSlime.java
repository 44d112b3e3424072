package thaumcraft.common.entities.monster;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import thaumcraft.api.entities.ITaintedMob;

/**
 * The slime a creature dying of flux taint turns into. Its size runs from 1 to 100 (not the
 * vanilla 1, 2, 4): size sets health and bite, slimes that touch merge into the larger one, and a
 * killed slime splits into √size children of size √size, so the mass is kept until the pieces are
 * too small to split. The size formulas live in {@link ThaumicSlimeState}.
 */
public class EntityThaumicSlime extends Slime implements ITaintedMob {
    /** The largest size merging can reach. */
    public static final int MAX_SIZE = 100;

    /** Dropped by the smallest slimes; set at mod construction to the tainted goo. */
    public static Supplier<Item> taintedGoo;
    /** Hurt and death sound. */
    public static Supplier<SoundEvent> gore;

    /** {@link #squish} one tick earlier, for the renderer's partial-tick blend. */
    public float previousSquish;
    /** Jumps made at a target since the last landing; a launched slime reaches further. */
    public int launches;

    public EntityThaumicSlime(EntityType<? extends EntityThaumicSlime> type, Level level) {
        super(type, level);
    }

    public int getSlimeSize() {
        return getSize();
    }

    /** Sets the size and refills health. */
    public void setSlimeSize(int size) {
        setSize(size, true);
    }

    /**
     * Applies the thaumic slime's own scaling on top of the vanilla size handling: health equals
     * the size, the bite is {@link ThaumicSlimeState#attack}, speed levels off from size 16 and
     * experience is {@link ThaumicSlimeState#experience}.
     */
    @Override
    public void setSize(int size, boolean resetHealth) {
        int s = Mth.clamp(size, 1, MAX_SIZE);
        super.setSize(s, false);
        var health = getAttribute(Attributes.MAX_HEALTH);
        if (health != null) health.setBaseValue(s);
        var attack = getAttribute(Attributes.ATTACK_DAMAGE);
        if (attack != null) attack.setBaseValue(ThaumicSlimeState.attack(s));
        var speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.setBaseValue(0.2 + 0.1 * Math.min(4.0, Math.sqrt(s)));
        if (resetHealth) setHealth(getMaxHealth());
        xpReward = ThaumicSlimeState.experience(s);
    }

    /** Width grows with the square root of the size, by the client or server formula. */
    @Override
    public EntityDimensions getDimensions(Pose pose) {
        int size = getSize();
        // The level is not yet set while the entity is being constructed.
        float width = level() != null && level().isClientSide ? ThaumicSlimeState.clientWidth(size) : ThaumicSlimeState.serverWidth(size);
        return EntityDimensions.scalable(width, width);
    }

    @Override
    public void tick() {
        previousSquish = squish;
        boolean wasGrounded = onGround();
        super.tick();
        if (onGround() && !wasGrounded) launches = 0;
    }

    /** Counts a jump taken while chasing a target toward the attack reach. */
    @Override
    public void jumpFromGround() {
        super.jumpFromGround();
        if (getTarget() != null) launches++;
    }

    @Override
    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        return distanceToSqr(target) < ThaumicSlimeState.attackDistanceSquared(getSlimeSize(), launches);
    }

    /**
     * Touching thaumic slimes merge: the larger (or, at equal size, the older) takes the other's
     * size, capped at {@link #MAX_SIZE}, and the other disappears.
     */
    @Override
    public void push(Entity other) {
        super.push(other);
        if (level().isClientSide || !(other instanceof EntityThaumicSlime donor)) return;
        if (!isAlive() || !donor.isAlive() || isRemoved() || donor.isRemoved()) return;
        int mine = getSlimeSize();
        int theirs = donor.getSlimeSize();
        if (mine < theirs || (mine == theirs && getId() > donor.getId())) return;
        float healthShare = getHealth() / getMaxHealth();
        setSize(ThaumicSlimeState.merge(mine, theirs), false);
        setHealth(getMaxHealth() * healthShare);
        donor.discard();
    }

    /**
     * A killed slime splits into {@link ThaumicSlimeState#deathChildren} children of √size each,
     * placed by {@link ThaumicSlimeState#childX}/{@code childZ}; the vanilla split is suppressed.
     */
    @Override
    public void remove(RemovalReason reason) {
        int size = getSize();
        if (!level().isClientSide && reason == RemovalReason.KILLED && isDeadOrDying()) {
            int children = ThaumicSlimeState.deathChildren(size);
            for (int i = 0; i < children; i++) {
                Entity made = getType().create(level());
                if (!(made instanceof EntityThaumicSlime child)) break;
                if (isPersistenceRequired()) child.setPersistenceRequired();
                child.setCustomName(getCustomName());
                child.setNoAi(isNoAi());
                child.setSlimeSize(children);
                child.moveTo(getX() + ThaumicSlimeState.childX(i, size), getY() + 0.5,
                        getZ() + ThaumicSlimeState.childZ(i, size), random.nextFloat() * 360.0F, 0.0F);
                level().addFreshEntity(child);
            }
            // Size 1 keeps the vanilla remove from splitting the slime a second time.
            super.setSize(1, false);
        }
        super.remove(reason);
    }

    /** Only slimes too small to split leave goo. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        if (taintedGoo != null && ThaumicSlimeState.deathChildren(getSize()) == 0 && random.nextBoolean()) {
            spawnAtLocation(taintedGoo.get());
        }
    }

    @Override
    protected float getSoundVolume() {
        return ThaumicSlimeState.volume(getSize());
    }

    @Override
    protected boolean doPlayJumpSound() {
        return ThaumicSlimeState.jumpSound(getSize());
    }

    /** The full squish only from size 6 up; smaller slimes land with the small one. */
    @Override
    protected SoundEvent getSquishSound() {
        return ThaumicSlimeState.landSound(getSize()) ? SoundEvents.SLIME_SQUISH : SoundEvents.SLIME_SQUISH_SMALL;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return gore != null ? gore.get() : SoundEvents.SLIME_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return gore != null ? gore.get() : SoundEvents.SLIME_DEATH;
    }
}

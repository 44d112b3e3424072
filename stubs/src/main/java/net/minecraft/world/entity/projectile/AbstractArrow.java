// Stand-in for net.minecraft.world.entity.projectile.AbstractArrow (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An arrow: flies with gravity until it hits a block (then sticks, shakes and can be picked up by touch) or an entity box (then
 * deals speed times base damage, more when critical, and is gone; a refused hit bounces it back). Despawns after 1200 ticks in
 * the ground.
 */
public abstract class AbstractArrow extends Projectile {
    public static final EntityDataAccessor<Byte> ID_FLAGS = SynchedEntityData.defineId(AbstractArrow.class, EntityDataSerializers.BYTE);
    public static final EntityDataAccessor<Byte> PIERCE_LEVEL = SynchedEntityData.defineId(AbstractArrow.class, EntityDataSerializers.BYTE);
    public static final int FLAG_CRIT = 1;
    public static final int FLAG_NOPHYSICS = 2;

    public BlockState lastState;
    public boolean inGround;
    public int inGroundTime;
    public Pickup pickup = Pickup.DISALLOWED;
    public int shakeTime;
    public int life;
    public double baseDamage = 2.0;
    public SoundEvent soundEvent = SoundEvents.ARROW_HIT;
    public ItemStack pickupItemStack;
    public ItemStack firedFromWeapon;

    public AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        this.pickupItemStack = getDefaultPickupItem();
    }

    public AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level, ItemStack pickupItemStack, ItemStack firedFromWeapon) {
        this(type, level);
        this.pickupItemStack = pickupItemStack.copy();
        // Unlike Minecraft, where a weapon passed here also sets the pierce level from its
        // enchantments, this stub only copies the weapon, so the pierce level stays 0 until
        // setPierceLevel is called.
        this.firedFromWeapon = firedFromWeapon != null ? firedFromWeapon.copy() : null;
        setPos(x, y, z);
    }

    public AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItemStack, ItemStack firedFromWeapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1F, owner.getZ(), level, pickupItemStack, firedFromWeapon);
        setOwner(owner);
        if (owner instanceof Player player) {
            pickup = player.getAbilities().instabuild ? Pickup.CREATIVE_ONLY : Pickup.ALLOWED;
        }
    }

    protected abstract ItemStack getDefaultPickupItem();

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ID_FLAGS, (byte) 0);
        builder.define(PIERCE_LEVEL, (byte) 0);
    }

    public void setSoundEvent(SoundEvent sound) {
        soundEvent = sound;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSqr) {
        double size = getBoundingBox().getSize() * 10.0;
        if (Double.isNaN(size)) {
            size = 1.0;
        }
        size *= 64.0 * 64.0;
        return distanceSqr < size * size;
    }

    @Override
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        super.shoot(x, y, z, velocity, inaccuracy);
        life = 0;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.05;
    }

    @Override
    public void tick() {
        super.tick();
        boolean noPhysics = isNoPhysics();
        Vec3 v = getDeltaMovement();
        if (xRotO == 0.0F && yRotO == 0.0F) {
            double horizontal = v.horizontalDistance();
            setYRot((float) (Mth.atan2(v.x, v.z) * 180.0F / (float) Math.PI));
            setXRot((float) (Mth.atan2(v.y, horizontal) * 180.0F / (float) Math.PI));
            yRotO = getYRot();
            xRotO = getXRot();
        }
        BlockPos pos = blockPosition();
        BlockState state = level.getBlockState(pos);
        if (!state.isAir() && !noPhysics) {
            VoxelShape shape = state.getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                Vec3 here = position();
                for (AABB box : shape.toAabbs()) {
                    if (box.move(pos).contains(here)) {
                        inGround = true;
                        break;
                    }
                }
            }
        }
        if (shakeTime > 0) {
            shakeTime--;
        }
        if (isInWaterOrRain()) {
            clearFire();
        }
        if (inGround && !noPhysics) {
            if (lastState != state && shouldFall()) {
                startFalling();
            } else if (!level.isClientSide) {
                tickDespawn();
            }
            inGroundTime++;
            return;
        }
        inGroundTime = 0;
        Vec3 from = position();
        Vec3 to = from.add(v);
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) {
            to = hit.getLocation();
        }
        while (!isRemoved()) {
            EntityHitResult entityHit = findHitEntity(from, to);
            if (entityHit != null) {
                hit = entityHit;
            }
            if (hit != null && hit.getType() == HitResult.Type.ENTITY) {
                Entity target = ((EntityHitResult) hit).getEntity();
                Entity owner = getOwner();
                if (target instanceof Player targetPlayer && owner instanceof Player ownerPlayer && !ownerPlayer.canHarmPlayer(targetPlayer)) {
                    hit = null;
                    entityHit = null;
                }
            }
            if (hit != null && hit.getType() != HitResult.Type.MISS && !noPhysics) {
                hitTargetOrDeflect(hit);
                hasImpulse = true;
            }
            if (entityHit == null || getPierceLevel() <= 0) {
                break;
            }
            hit = null;
        }
        if (isRemoved()) {
            return;
        }
        // Minecraft spawns crit particles along the path of a critical arrow each tick, but this
        // stub spawns none.
        v = getDeltaMovement();
        double nx = getX() + v.x;
        double ny = getY() + v.y;
        double nz = getZ() + v.z;
        double horizontal = v.horizontalDistance();
        if (noPhysics) {
            setYRot((float) (Mth.atan2(-v.x, -v.z) * 180.0F / (float) Math.PI));
        } else {
            setYRot((float) (Mth.atan2(v.x, v.z) * 180.0F / (float) Math.PI));
        }
        setXRot((float) (Mth.atan2(v.y, horizontal) * 180.0F / (float) Math.PI));
        setXRot(lerpRotation(xRotO, getXRot()));
        setYRot(lerpRotation(yRotO, getYRot()));
        float inertia = isInWater() ? getWaterInertia() : 0.99F;
        setDeltaMovement(v.scale(inertia));
        if (!noPhysics) {
            applyGravity();
        }
        setPos(nx, ny, nz);
        checkInsideBlocks();
    }

    public boolean shouldFall() {
        return inGround && level.noCollision(new AABB(position(), position()).inflate(0.06));
    }

    public void startFalling() {
        inGround = false;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.multiply(random.nextFloat() * 0.2F, random.nextFloat() * 0.2F, random.nextFloat() * 0.2F));
        life = 0;
    }

    protected void tickDespawn() {
        life++;
        if (life >= 1200) {
            discard();
        }
    }

    protected float getWaterInertia() {
        return 0.6F;
    }

    protected EntityHitResult findHitEntity(Vec3 from, Vec3 to) {
        return ProjectileUtil.getEntityHitResult(level, this, from, to, getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0), this::canHitEntity);
    }

    /** Damage = ceil(speed x base damage), plus a random bonus when critical; a refused hit bounces the arrow back. */
    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        float speed = (float) getDeltaMovement().length();
        Entity owner = getOwner();
        DamageSource source = damageSources().arrow(this, owner != null ? owner : this);
        int damage = Mth.ceil(Mth.clamp(speed * baseDamage, 0.0, Integer.MAX_VALUE));
        if (isCritArrow()) {
            long bonus = random.nextInt(damage / 2 + 2);
            damage = (int) Math.min(bonus + damage, Integer.MAX_VALUE);
        }
        if (owner instanceof LivingEntity living) {
            living.setLastHurtMob(target);
        }
        boolean enderman = target.getType() == EntityType.ENDERMAN;
        int fireTicks = target.getRemainingFireTicks();
        if (isOnFire() && !enderman) {
            target.igniteForSeconds(5.0F);
        }
        if (target.hurt(source, damage)) {
            if (enderman) {
                return;
            }
            if (target instanceof LivingEntity living) {
                if (!level.isClientSide && getPierceLevel() <= 0) {
                    living.setArrowCount(living.getArrowCount() + 1);
                }
                doKnockback(living, source);
                doPostHurtEffects(living);
            }
            playSound(soundEvent, 1.0F, 1.2F / (random.nextFloat() * 0.2F + 0.9F));
            // This stub keeps no record of entities the arrow has already pierced. Minecraft skips
            // entities the arrow has passed through and removes the arrow once it has pierced more
            // entities than its pierce level allows.
            if (getPierceLevel() <= 0) {
                discard();
            }
        } else {
            target.setRemainingFireTicks(fireTicks);
            setDeltaMovement(getDeltaMovement().scale(-0.1));
            setYRot(getYRot() + 180.0F);
            yRotO += 180.0F;
            if (!level.isClientSide && getDeltaMovement().lengthSqr() < 1.0E-7) {
                if (pickup == Pickup.ALLOWED) {
                    spawnAtLocation(getPickupItem(), 0.1F);
                }
                discard();
            }
        }
    }

    protected void doKnockback(LivingEntity entity, DamageSource source) {
        // Knockback is fixed at zero in this stub, so no push is ever applied. In Minecraft,
        // knockback comes from the enchantments on the weapon that fired the arrow.
        double knockback = 0.0;
        if (knockback > 0.0) {
            double resistance = Math.max(0.0, 1.0 - entity.attributeOr(Attributes.KNOCKBACK_RESISTANCE, 0.0));
            Vec3 push = getDeltaMovement().multiply(1.0, 0.0, 1.0).normalize().scale(knockback * 0.6 * resistance);
            if (push.lengthSqr() > 0.0) {
                entity.push(push.x, 0.1, push.z);
            }
        }
    }

    protected void doPostHurtEffects(LivingEntity target) {
    }

    /** Sticks in the block: moves to the hit point, stops, and shakes. */
    @Override
    protected void onHitBlock(BlockHitResult result) {
        lastState = level.getBlockState(result.getBlockPos());
        super.onHitBlock(result);
        Vec3 toHit = result.getLocation().subtract(getX(), getY(), getZ());
        setDeltaMovement(toHit);
        Vec3 back = toHit.normalize().scale(0.05F);
        setPosRaw(getX() - back.x, getY() - back.y, getZ() - back.z);
        playSound(soundEvent, 1.0F, 1.2F / (random.nextFloat() * 0.2F + 0.9F));
        inGround = true;
        shakeTime = 7;
        setCritArrow(false);
        setPierceLevel((byte) 0);
        setSoundEvent(SoundEvents.ARROW_HIT);
    }

    @Override
    public void playerTouch(Player player) {
        if (!level.isClientSide && (inGround || isNoPhysics()) && shakeTime <= 0) {
            if (tryPickup(player)) {
                player.take(this, 1);
                discard();
            }
        }
    }

    protected boolean tryPickup(Player player) {
        return switch (pickup) {
            case ALLOWED -> player.getInventory().add(getPickupItem());
            case CREATIVE_ONLY -> player.getAbilities().instabuild;
            default -> false;
        };
    }

    public ItemStack getPickupItem() {
        return pickupItemStack.copy();
    }

    public ItemStack getPickupItemStackOrigin() {
        return pickupItemStack;
    }

    @Override
    public ItemStack getWeaponItem() {
        return firedFromWeapon;
    }

    @Override
    public boolean isAttackable() {
        return getType() == EntityType.ARROW;
    }

    public void setBaseDamage(double damage) {
        baseDamage = damage;
    }

    public double getBaseDamage() {
        return baseDamage;
    }

    public void setBaseDamageFromMob(float velocity) {
        setBaseDamage(velocity * 2.0F + random.triangle(level.getDifficulty().getId() * 0.11, 0.57425));
    }

    public void setCritArrow(boolean crit) {
        setFlag(FLAG_CRIT, crit);
    }

    public boolean isCritArrow() {
        return (entityData.get(ID_FLAGS) & FLAG_CRIT) != 0;
    }

    public void setNoPhysics(boolean noPhysics) {
        this.noPhysics = noPhysics;
        setFlag(FLAG_NOPHYSICS, noPhysics);
    }

    public boolean isNoPhysics() {
        return !level.isClientSide ? noPhysics : (entityData.get(ID_FLAGS) & FLAG_NOPHYSICS) != 0;
    }

    public void setPierceLevel(byte level) {
        entityData.set(PIERCE_LEVEL, level);
    }

    public byte getPierceLevel() {
        return entityData.get(PIERCE_LEVEL);
    }

    public void setFlag(int flag, boolean set) {
        byte b = entityData.get(ID_FLAGS);
        entityData.set(ID_FLAGS, (byte) (set ? b | flag : b & ~flag));
    }

    public boolean isInGround() {
        return inGround;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Unlike Minecraft, this stub saves neither the block the arrow is stuck in nor its hit
        // sound. After loading, lastState is null and soundEvent is the default.
        tag.putShort("life", (short) life);
        tag.putByte("shake", (byte) shakeTime);
        tag.putBoolean("inGround", inGround);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putDouble("damage", baseDamage);
        tag.putBoolean("crit", isCritArrow());
        tag.putByte("PierceLevel", getPierceLevel());
        tag.put("item", pickupItemStack.save(registryAccess()));
        if (firedFromWeapon != null) {
            tag.put("weapon", firedFromWeapon.save(registryAccess(), new CompoundTag()));
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        life = tag.getShort("life");
        shakeTime = tag.getByte("shake") & 255;
        inGround = tag.getBoolean("inGround");
        if (tag.contains("damage", Tag.TAG_ANY_NUMERIC)) {
            baseDamage = tag.getDouble("damage");
        }
        pickup = Pickup.byOrdinal(tag.getByte("pickup"));
        setCritArrow(tag.getBoolean("crit"));
        setPierceLevel(tag.getByte("PierceLevel"));
        if (tag.contains("item", Tag.TAG_COMPOUND)) {
            pickupItemStack = ItemStack.parse(registryAccess(), tag.getCompound("item")).orElseGet(this::getDefaultPickupItem);
        }
        if (tag.contains("weapon", Tag.TAG_COMPOUND)) {
            firedFromWeapon = ItemStack.parse(registryAccess(), tag.getCompound("weapon")).orElse(null);
        }
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY;

        public static Pickup byOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal > values().length) {
                ordinal = 0;
            }
            return values()[ordinal];
        }
    }
}

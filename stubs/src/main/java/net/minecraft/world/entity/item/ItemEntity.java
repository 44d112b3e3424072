// Stand-in for net.minecraft.world.entity.item.ItemEntity (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemExpireEvent;

/**
 * A dropped stack: falls and slides with block friction, floats up in water, merges with equal stacks nearby, and after its
 * pick-up delay goes into the inventory of a player who touches it. At its lifespan it posts {@code ItemExpireEvent}.
 */
public class ItemEntity extends Entity implements TraceableEntity {
    public static final EntityDataAccessor<ItemStack> DATA_ITEM = SynchedEntityData.defineId(ItemEntity.class, EntityDataSerializers.ITEM_STACK);
    public static final int INFINITE_PICKUP_DELAY = 32767;
    public static final int INFINITE_LIFETIME = -32768;

    public int age;
    public int pickupDelay;
    public int health = 5;
    public UUID thrower;
    public Entity cachedThrower;
    public UUID target;
    public final float bobOffs;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        this.bobOffs = random.nextFloat() * (float) Math.PI * 2.0F;
        setYRot(random.nextFloat() * 360.0F);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
        this.lifespan = stack.isEmpty() ? 6000 : stack.getEntityLifespan(level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ITEM, ItemStack.EMPTY);
    }

    public ItemStack getItem() {
        return entityData.get(DATA_ITEM);
    }

    public void setItem(ItemStack stack) {
        entityData.set(DATA_ITEM, stack);
    }

    @Override
    public Component getName() {
        Component custom = getCustomName();
        return custom != null ? custom : Component.translatable(getItem().getDescriptionId());
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    // ---- pick-up ----------------------------------------------------------------------------------------------------

    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }

    public void setNoPickUpDelay() {
        pickupDelay = 0;
    }

    public void setNeverPickUp() {
        pickupDelay = INFINITE_PICKUP_DELAY;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    public void setUnlimitedLifetime() {
        age = INFINITE_LIFETIME;
    }

    public void setExtendedLifetime() {
        age = -6000;
    }

    public void makeFakeItem() {
        setNeverPickUp();
        age = getItem().getEntityLifespan(level) - 1;
    }

    public int getAge() {
        return age;
    }

    public float getSpin(float partialTick) {
        return (age + partialTick) / 20.0F + bobOffs;
    }

    public void setThrower(Entity thrower) {
        this.thrower = thrower.getUUID();
        this.cachedThrower = thrower;
    }

    public void setTarget(UUID target) {
        this.target = target;
    }

    @Override
    public Entity getOwner() {
        if (cachedThrower != null && !cachedThrower.isRemoved()) {
            return cachedThrower;
        }
        if (thrower != null && level instanceof ServerLevel serverLevel) {
            cachedThrower = serverLevel.getEntity(thrower);
            return cachedThrower;
        }
        return null;
    }

    /** A player's touch: after the delay (and if it is the target, when one is set) the stack goes into the inventory. */
    @Override
    public void playerTouch(Player player) {
        if (level.isClientSide) {
            return;
        }
        ItemStack stack = getItem();
        int count = stack.getCount();
        if (pickupDelay == 0 && (target == null || target.equals(player.getUUID())) && player.getInventory().add(stack)) {
            // Minecraft also awards the player the picked-up statistic and calls onItemPickup at
            // this point; this stub does neither.
            player.take(this, count);
            if (stack.isEmpty()) {
                discard();
                stack.setCount(count);
            }
        }
    }

    // ---- tick -------------------------------------------------------------------------------------------------------

    @Override
    public void tick() {
        if (getItem().isEmpty()) {
            discard();
            return;
        }
        // NeoForge first lets the item's onEntityItemUpdate hook take over the tick, and Minecraft
        // pushes an item out of a block it is stuck in on the server; this stub does neither.
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) {
            pickupDelay--;
        }
        xo = getX();
        yo = getY();
        zo = getZ();
        Vec3 before = getDeltaMovement();
        if (isInWater()) {
            Vec3 v = getDeltaMovement();
            setDeltaMovement(v.x * 0.99F, v.y + (v.y < 0.06F ? 5.0E-4F : 0.0F), v.z * 0.99F);
        } else if (isInLava()) {
            Vec3 v = getDeltaMovement();
            setDeltaMovement(v.x * 0.95F, v.y + (v.y < 0.06F ? 5.0E-4F : 0.0F), v.z * 0.95F);
        } else {
            applyGravity();
        }
        if (!onGround() || getDeltaMovement().horizontalDistanceSqr() > 1.0E-5F || (tickCount + getId()) % 4 == 0) {
            move(MoverType.SELF, getDeltaMovement());
            float friction = 0.98F;
            if (onGround()) {
                // Minecraft reads friction from the block just under the item's feet, while this
                // stub reads one full block down: an item lying on a bottom slab at y 64.5 reads
                // the block at y 63 here, not the slab at y 64.
                BlockPos below = BlockPos.containing(getX(), getY() - 1.0, getZ());
                friction = level.getBlockState(below).getFriction(level, below, this) * 0.98F;
            }
            setDeltaMovement(getDeltaMovement().multiply(friction, 0.98, friction));
            if (onGround()) {
                Vec3 v = getDeltaMovement();
                if (v.y < 0.0) {
                    setDeltaMovement(v.multiply(1.0, -0.5, 1.0));
                }
            }
        }
        boolean moved = Mth.floor(xo) != Mth.floor(getX()) || Mth.floor(yo) != Mth.floor(getY()) || Mth.floor(zo) != Mth.floor(getZ());
        int interval = moved ? 2 : 40;
        if (tickCount % interval == 0 && !level.isClientSide && isMergable()) {
            mergeWithNeighbours();
        }
        if (age != INFINITE_LIFETIME) {
            age++;
        }
        // Any change of motion sets the flag here, whereas Minecraft sets it on the server only
        // when the squared change exceeds 0.01, and also when fluid pushes the item.
        hasImpulse |= !getDeltaMovement().equals(before);
        if (!level.isClientSide && age >= lifespan) {
            ItemExpireEvent event = new ItemExpireEvent(this);
            NeoForge.EVENT_BUS.post(event);
            if (event.getExtraLife() > 0) {
                lifespan += event.getExtraLife();
            } else {
                discard();
            }
        }
        if (getItem().isEmpty() && !isRemoved()) {
            discard();
        }
    }

    public boolean isMergable() {
        ItemStack stack = getItem();
        return isAlive() && pickupDelay != INFINITE_PICKUP_DELAY && age != INFINITE_LIFETIME && age < 6000 && stack.getCount() < stack.getMaxStackSize();
    }

    public void mergeWithNeighbours() {
        for (ItemEntity other : level.getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(0.5, 0.0, 0.5),
                e -> e != this && e.isMergable())) {
            tryToMerge(other);
            if (isRemoved()) {
                break;
            }
        }
    }

    public void tryToMerge(ItemEntity other) {
        ItemStack mine = getItem();
        ItemStack theirs = other.getItem();
        if (java.util.Objects.equals(target, other.target) && areMergable(mine, theirs)) {
            if (theirs.getCount() < mine.getCount()) {
                merge(this, mine, other, theirs);
            } else {
                merge(other, theirs, this, mine);
            }
        }
    }

    public static boolean areMergable(ItemStack destination, ItemStack origin) {
        return origin.getCount() + destination.getCount() <= origin.getMaxStackSize() && ItemStack.isSameItemSameComponents(destination, origin);
    }

    public static ItemStack merge(ItemStack destination, ItemStack origin, int amount) {
        ItemStack result = destination.copyWithCount(destination.getCount() + Math.min(Math.min(destination.getMaxStackSize(), amount) - destination.getCount(), origin.getCount()));
        origin.shrink(result.getCount() - destination.getCount());
        return result;
    }

    public static void merge(ItemEntity destEntity, ItemStack destination, ItemEntity originEntity, ItemStack origin) {
        destEntity.setItem(merge(destination, origin, 64));
        destEntity.pickupDelay = Math.max(destEntity.pickupDelay, originEntity.pickupDelay);
        destEntity.age = Math.min(destEntity.age, originEntity.age);
        if (origin.isEmpty()) {
            originEntity.discard();
        } else {
            originEntity.setItem(origin);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) {
            return false;
        }
        // Minecraft also makes a nether star immune to explosions; this stub checks only fire
        // against fire-resistant items.
        if (source.is(DamageTypeTags.IS_FIRE) && getItem().has(net.minecraft.core.component.DataComponents.FIRE_RESISTANT)) {
            return false;
        }
        if (level.isClientSide) {
            return true;
        }
        markHurt();
        health = (int) (health - amount);
        if (health <= 0) {
            // Minecraft calls the stack's onDestroyed first, which lets items such as shulker
            // boxes spill their contents; here the entity just goes.
            discard();
        }
        return true;
    }

    // ---- save -------------------------------------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Health", (short) health);
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        tag.putInt("Lifespan", lifespan);
        if (thrower != null) {
            tag.putUUID("Thrower", thrower);
        }
        if (target != null) {
            tag.putUUID("Owner", target);
        }
        if (!getItem().isEmpty()) {
            tag.put("Item", getItem().save(registryAccess()));
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        health = tag.getShort("Health");
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) {
            pickupDelay = tag.getShort("PickupDelay");
        }
        if (tag.contains("Lifespan")) {
            lifespan = tag.getInt("Lifespan");
        }
        if (tag.hasUUID("Owner")) {
            target = tag.getUUID("Owner");
        }
        if (tag.hasUUID("Thrower")) {
            thrower = tag.getUUID("Thrower");
            cachedThrower = null;
        }
        if (tag.contains("Item", Tag.TAG_COMPOUND)) {
            setItem(ItemStack.parse(registryAccess(), tag.getCompound("Item")).orElse(ItemStack.EMPTY));
        } else {
            setItem(ItemStack.EMPTY);
        }
        if (getItem().isEmpty()) {
            discard();
        }
    }
}

/*
 * An entity that holds one aspect and an amount, synced to clients as entity data. It falls under
 * gravity, slows under friction and is removed after 150 ticks. On the server it locks onto the
 * nearest non-spectator player within 8 blocks who has a hotbar wand that wandSlot accepts, and
 * steers toward that player's eyes. When a player touches it, a primal orb adds its value to that
 * player's wand and is removed. Hits reduce an integer health that starts at 5, and age, health,
 * aspect and value are saved as NBT.
 */
package dev.dalmetec.tc4modern;

import java.util.Comparator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import thaumcraft.api.aspects.Aspect;

public final class AspectOrb extends Entity {
    /**
     * The aspect is stored by tag string and the amount as an int. Both are synced so clients can
     * read them.
     */
    private static final EntityDataAccessor<String> ASPECT = SynchedEntityData.defineId(AspectOrb.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> VALUE = SynchedEntityData.defineId(AspectOrb.class, EntityDataSerializers.INT);

    private int age;
    private int health = 5;
    /**
     * This target is not saved. Once set, it is kept, and the search below runs only while it is
     * null.
     */
    private Player closest;

    public AspectOrb(EntityType<? extends AspectOrb> type, Level level) {
        super(type, level);
    }

    /**
     * The spawn velocity is random: horizontal in [-0.2, 0.2) on each axis, and upward in [0,
     * 0.4).
     */
    public AspectOrb(Level level, double x, double y, double z, Aspect aspect, int value) {
        this(TaintedContent.ORB.get(), level);
        setPos(x, y, z);
        entityData.set(ASPECT, aspect.getTag());
        entityData.set(VALUE, value);
        setDeltaMovement((random.nextFloat() * 0.2 - 0.1) * 2.0,
                random.nextFloat() * 0.4,
                (random.nextFloat() * 0.2 - 0.1) * 2.0);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSqr) {
        // The orb is drawn only within 32 blocks (1024 = 32²).
        return distanceSqr < 1024.0;
    }

    public Aspect aspect() {
        Aspect found = Aspect.getAspect(entityData.get(ASPECT));
        // An unknown tag, including one loaded from a save, resolves to AIR, so callers never get
        // null.
        return found == null ? Aspect.AIR : found;
    }

    public int value() {
        return entityData.get(VALUE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ASPECT, "aer");
        builder.define(VALUE, 1);
    }

    /**
     * Returns the first hotbar slot (0 to 8) that holds a wand for which WandData.add with false
     * returns less than amount. Returns -1 if there is none. playerTouch makes the same call with
     * true on the slot this returns.
     */
    static int wandSlot(Player p, Aspect a, int amount) {
        for (int i = 0; i < 9; i++) {
            ItemStack stack = p.getInventory().getItem(i);
            if (WandData.isWand(stack) && WandData.add(stack, a, amount, false) < amount) return i;
        }
        return -1;
    }

    @Override
    public void tick() {
        super.tick();
        // The age limit of 150 ticks is checked before any movement, so the orb does not move on
        // the tick it is removed.
        if (++age >= 150) {
            discard();
            return;
        }
        setDeltaMovement(getDeltaMovement().add(0.0, -0.03f, 0.0));
        // In lava, the velocity is replaced outright with a 0.2 upward kick and a small random
        // horizontal push.
        if (isInLava()) {
            setDeltaMovement((random.nextFloat() - random.nextFloat()) * 0.2,
                    0.2,
                    (random.nextFloat() - random.nextFloat()) * 0.2);
        }
        if (!level().isClientSide) {
            // The search runs at most every 5 ticks, and only while there is no target.
            if (tickCount % 5 == 0 && closest == null) {
                closest = level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(8.0),
                                p -> !p.isSpectator() && wandSlot(p, aspect(), value()) >= 0)
                        .stream()
                        .min(Comparator.comparingDouble(this::distanceToSqr))
                        .orElse(null);
            }
            if (closest != null) {
                // The offset is divided by 8, so pull is positive only within 8 blocks. For a
                // player 4 blocks away: distance 0.5, pull 0.5, and the orb gains 0.5² × 0.1 =
                // 0.025 of speed toward them.
                Vec3 toward = closest.getEyePosition().subtract(position()).scale(1.0 / 8.0);
                double distance = toward.length();
                double pull = 1.0 - distance;
                // The small-distance guard avoids dividing by zero when the orb sits at the eye
                // position.
                if (pull > 0.0 && distance > 1.0E-6) {
                    setDeltaMovement(getDeltaMovement().add(toward.scale(pull * pull * 0.1 / distance)));
                }
            }
        }
        move(MoverType.SELF, getDeltaMovement());
        // On the ground, horizontal speed is damped by the friction of the block below times 0.98;
        // in the air, by 0.98 alone.
        float friction = onGround()
                ? level().getBlockState(blockPosition().below()).getFriction(level(), blockPosition().below(), this) * 0.98f
                : 0.98f;
        Vec3 velocity = getDeltaMovement();
        // On the ground, the vertical speed flips sign and is scaled by 0.98 × 0.9, which makes
        // the orb bounce.
        setDeltaMovement(velocity.x * friction, velocity.y * 0.98 * (onGround() ? -0.9 : 1.0), velocity.z * friction);
        if (!level().isClientSide) {
            // The server itself checks each tick for players within 0.1 of the bounding box and
            // calls playerTouch on them.
            for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(0.1))) playerTouch(p);
        }
    }

    @Override
    public void playerTouch(Player p) {
        // Only primal aspects can be collected. The player's takeXpDelay is checked and then set
        // to 2, so one player collects at most one orb per couple of ticks.
        if (level().isClientSide || isRemoved() || p.takeXpDelay > 0 || !aspect().isPrimal()) return;
        int slot = wandSlot(p, aspect(), value());
        if (slot < 0) return;
        // The slot is looked up again at touch time, not taken from the moment the target was
        // chosen.
        WandData.add(p.getInventory().getItem(slot), aspect(), value(), true);
        p.takeXpDelay = 2;
        playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 0.1f, 0.5f * ((random.nextFloat() - random.nextFloat()) * 0.7f + 1.8f));
        discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        // Damage is truncated through int. For example, 0.5 damage takes health from 5 to (int)4.5
        // = 4.
        health = (int) (health - amount);
        if (health <= 0) discard();
        return false;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("Health", (short) health);
        tag.putString("Aspect", aspect().getTag());
        tag.putShort("Value", (short) value());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        health = tag.getShort("Health");
        // The tag is stored as read from the save. aspect() later maps an unknown tag to AIR.
        entityData.set(ASPECT, tag.getString("Aspect"));
        entityData.set(VALUE, (int) tag.getShort("Value"));
    }
}

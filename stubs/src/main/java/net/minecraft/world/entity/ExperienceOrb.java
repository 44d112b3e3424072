// Stand-in for net.minecraft.world.entity.ExperienceOrb (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Experience points on the ground: drifts to the nearest player within 8 blocks, who takes it on touch. Gone after 6000 ticks. */
public class ExperienceOrb extends Entity {
    public static final int LIFETIME = 6000;

    public int age;
    public int health = 5;
    public int value;
    public int count = 1;
    public Player followingPlayer;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        setYRot((float) (random.nextDouble() * 360.0));
        setDeltaMovement((random.nextDouble() * 0.2 - 0.1) * 2.0, random.nextDouble() * 0.2 * 2.0, (random.nextDouble() * 0.2 - 0.1) * 2.0);
        this.value = value;
    }

    /** Splits {@code amount} into orbs of the game's sizes at {@code pos}. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        // Unlike Minecraft, each part always becomes a new orb, and no merge into an orb already
        // nearby is tried.
        while (amount > 0) {
            int value = getExperienceValue(amount);
            amount -= value;
            level.addFreshEntity(new ExperienceOrb(level, pos.x(), pos.y(), pos.z(), value));
        }
    }

    public static int getExperienceValue(int amount) {
        if (amount >= 2477) {
            return 2477;
        }
        if (amount >= 1237) {
            return 1237;
        }
        if (amount >= 617) {
            return 617;
        }
        if (amount >= 307) {
            return 307;
        }
        if (amount >= 149) {
            return 149;
        }
        if (amount >= 73) {
            return 73;
        }
        if (amount >= 37) {
            return 37;
        }
        if (amount >= 17) {
            return 17;
        }
        if (amount >= 7) {
            return 7;
        }
        return amount >= 3 ? 3 : 1;
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected double getDefaultGravity() {
        return 0.03;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        xo = getX();
        yo = getY();
        zo = getZ();
        if (isInWater()) {
            Vec3 v = getDeltaMovement();
            setDeltaMovement(v.x * 0.99F, Math.min(v.y + 5.0E-4F, 0.06F), v.z * 0.99F);
        } else {
            applyGravity();
        }
        // In Minecraft this periodic scan also merges nearby orbs into count; this stub only looks
        // for a player, so count rises above 1 only through saved data.
        if (tickCount % 20 == 1 && (followingPlayer == null || followingPlayer.distanceToSqr(this) > 64.0)) {
            followingPlayer = level.getNearestPlayer(this, 8.0);
        }
        if (followingPlayer != null && (followingPlayer.isSpectator() || followingPlayer.isDeadOrDying())) {
            followingPlayer = null;
        }
        if (followingPlayer != null) {
            Vec3 to = new Vec3(followingPlayer.getX() - getX(), followingPlayer.getY() + followingPlayer.getEyeHeight() / 2.0 - getY(),
                    followingPlayer.getZ() - getZ());
            double d = to.lengthSqr();
            if (d < 64.0) {
                double pull = 1.0 - Math.sqrt(d) / 8.0;
                setDeltaMovement(getDeltaMovement().add(to.normalize().scale(pull * pull * 0.1)));
            }
        }
        move(MoverType.SELF, getDeltaMovement());
        float friction = 0.98F;
        if (onGround()) {
            BlockPos below = BlockPos.containing(getX(), getY() - 1.0, getZ());
            friction = level.getBlockState(below).getFriction(level, below, this) * 0.98F;
        }
        setDeltaMovement(getDeltaMovement().multiply(friction, 0.98, friction));
        if (onGround()) {
            setDeltaMovement(getDeltaMovement().multiply(1.0, -0.9, 1.0));
        }
        age++;
        if (age >= LIFETIME) {
            discard();
        }
    }

    @Override
    public void playerTouch(Player player) {
        if (!level.isClientSide && player.takeXpDelay == 0) {
            player.takeXpDelay = 2;
            player.take(this, 1);
            // Minecraft first spends the value repairing Mending items and gives only the rest as
            // experience; here all of it goes to the player.
            player.giveExperiencePoints(value);
            count--;
            if (count == 0) {
                discard();
            }
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) {
            return false;
        }
        if (level.isClientSide) {
            return true;
        }
        markHurt();
        health = (int) (health - amount);
        if (health <= 0) {
            discard();
        }
        return true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Health", (short) health);
        tag.putShort("Age", (short) age);
        tag.putShort("Value", (short) value);
        tag.putInt("Count", count);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        health = tag.getShort("Health");
        age = tag.getShort("Age");
        value = tag.getShort("Value");
        count = Math.max(tag.getInt("Count"), 1);
    }
}

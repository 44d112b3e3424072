// Stand-in for net.minecraft.world.entity.monster.Creeper (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new FloatGoal(this));
        // Minecraft uses a swell goal here and flees cats and ocelots; this stub only melees.
        goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.0, false));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(6, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public static final EntityDataAccessor<Integer> DATA_SWELL_DIR = SynchedEntityData.defineId(Creeper.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Boolean> DATA_IS_POWERED = SynchedEntityData.defineId(Creeper.class, EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Boolean> DATA_IS_IGNITED = SynchedEntityData.defineId(Creeper.class, EntityDataSerializers.BOOLEAN);
    public int oldSwell;
    public int swell;
    public int maxSwell = 30;
    public int explosionRadius = 3;

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_SWELL_DIR, -1);
        builder.define(DATA_IS_POWERED, false);
        builder.define(DATA_IS_IGNITED, false);
    }

    public boolean isPowered() {
        return entityData.get(DATA_IS_POWERED);
    }

    public float getSwelling(float partialTick) {
        return Mth.lerp(partialTick, (float) oldSwell, (float) swell) / (float) (maxSwell - 2);
    }

    public int getSwellDir() {
        return entityData.get(DATA_SWELL_DIR);
    }

    public void setSwellDir(int dir) {
        entityData.set(DATA_SWELL_DIR, dir);
    }

    @Override
    public void tick() {
        if (isAlive()) {
            oldSwell = swell;
            var target = getTarget();
            if (!level.isClientSide) {
                // Minecraft's swell goal starts within 3 blocks, stops beyond 7 or without line of
                // sight, and ignition forces swelling; this stub uses distance alone.
                setSwellDir(target != null && distanceToSqr(target) < 9.0 ? 1 : -1);
            }
            swell = Math.max(0, swell + getSwellDir());
            if (swell >= maxSwell) {
                swell = maxSwell;
                explodeCreeper();
            }
        }
        super.tick();
    }

    public void explodeCreeper() {
        if (!level.isClientSide) {
            float f = isPowered() ? 2.0F : 1.0F;
            dead = true;
            // Minecraft also leaves a lingering cloud of the creeper's effects; this stub only
            // explodes.
            level.explode(this, getX(), getY(), getZ(), explosionRadius * f, Level.ExplosionInteraction.MOB);
            discard();
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (isPowered()) {
            tag.putBoolean("powered", true);
        }
        // Minecraft also saves the explosion radius and ignition.
        tag.putShort("Fuse", (short) maxSwell);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(DATA_IS_POWERED, tag.getBoolean("powered"));
        if (tag.contains("Fuse")) {
            maxSwell = tag.getShort("Fuse");
        }
    }
}

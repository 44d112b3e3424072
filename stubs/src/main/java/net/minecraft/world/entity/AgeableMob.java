// Stand-in for net.minecraft.world.entity.AgeableMob (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** Age in ticks: negative while a baby (synced as a flag), growing up by one each tick on the server. */
public abstract class AgeableMob extends PathfinderMob {
    public static final EntityDataAccessor<Boolean> DATA_BABY_ID = SynchedEntityData.defineId(AgeableMob.class, EntityDataSerializers.BOOLEAN);
    public static final int BABY_START_AGE = -24000;

    public int age;
    public int forcedAge;

    public AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    /**
     * Minecraft declares this method abstract, so each ageable mob makes its own child. This stub
     * gives every subclass a default that creates a new entity of the same type, or null.
     */
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
        EntityType<?> type = getType();
        return type.create(level) instanceof AgeableMob child ? child : null;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_BABY_ID, false);
    }

    public int getAge() {
        if (level.isClientSide) {
            return entityData.get(DATA_BABY_ID) ? -1 : 1;
        }
        return age;
    }

    public void setAge(int age) {
        int old = getAge();
        this.age = age;
        if (old < 0 && age >= 0 || old >= 0 && age < 0) {
            entityData.set(DATA_BABY_ID, age < 0);
            ageBoundaryReached();
        }
    }

    public void ageUp(int seconds) {
        // Here ageing up simply stops at 0. In Minecraft, ageUp then sets the age to forcedAge
        // once it reaches 0.
        setAge(Math.min(0, getAge() + seconds * 20));
    }

    protected void ageBoundaryReached() {
        refreshDimensions();
    }

    @Override
    public boolean isBaby() {
        return getAge() < 0;
    }

    @Override
    public void setBaby(boolean baby) {
        setAge(baby ? BABY_START_AGE : 0);
    }

    @Override
    public float getAgeScale() {
        return isBaby() ? 0.5F : 1.0F;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        EntityDimensions base = super.getDimensions(pose);
        return isBaby() ? base.scale(0.5F) : base;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!level.isClientSide && isAlive()) {
            int a = getAge();
            if (a < 0) {
                setAge(a + 1);
            } else if (a > 0) {
                setAge(a - 1);
            }
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Age", getAge());
        tag.putInt("ForcedAge", forcedAge);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setAge(tag.getInt("Age"));
        forcedAge = tag.getInt("ForcedAge");
    }
}

package dev.dalmetec.tc4modern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.level.Level;

/**
 * A small spider born of warp. Real ones bite like a weak spider; harmless ones are visions that
 * only their viewer sees (the renderer draws them for that player alone), cannot hurt anyone,
 * drop nothing and fade after a minute.
 */
public final class MindSpider extends Spider {
    private static final EntityDataAccessor<String> VIEWER = SynchedEntityData.defineId(MindSpider.class, EntityDataSerializers.STRING);
    /** How long a vision lasts, in ticks. */
    static final int VISION_TICKS = 1200;

    private boolean harmless;

    public MindSpider(EntityType<? extends MindSpider> type, Level level) {
        super(type, level);
        xpReward = 1;
    }

    public static AttributeSupplier.Builder attributes() {
        return Spider.createAttributes()
                .add(Attributes.MAX_HEALTH, 1.0D)
                .add(Attributes.ATTACK_DAMAGE, 1.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(VIEWER, "");
    }

    /** Name of the only player who sees this spider, or "" when everyone does. */
    public String viewer() {
        return entityData.get(VIEWER);
    }

    public void setViewer(String name) {
        entityData.set(VIEWER, name == null ? "" : name);
    }

    /** A harmless spider bites for nothing and gives no experience. */
    public void setHarmless(boolean harmless) {
        this.harmless = harmless;
        if (harmless) xpReward = 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && harmless && tickCount > VISION_TICKS) discard();
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        if (harmless) {
            swing(InteractionHand.MAIN_HAND);
            return false;
        }
        return super.doHurtTarget(target);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("viewer", viewer());
        tag.putBoolean("harmless", harmless);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setViewer(tag.getString("viewer"));
        setHarmless(tag.getBoolean("harmless"));
    }
}

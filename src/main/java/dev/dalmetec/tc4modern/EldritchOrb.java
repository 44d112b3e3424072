/*
 * A gravity-free thrown projectile that expires after 100 ticks. On the server, its hit applies
 * magic damage and Weakness around the impact to every nearby living entity except its owner. It
 * then broadcasts entity event 16, so clients play a burst effect through GuardianClient, and
 * removes itself.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public final class EldritchOrb extends ThrowableProjectile {

    public EldritchOrb(EntityType<? extends EldritchOrb> type, Level level) {
        super(type, level);
    }

    public EldritchOrb(EntityType<? extends EldritchOrb> type, LivingEntity shooter, Level level) {
        super(type, shooter, level);
    }

    /**
     * Uses the registered orb entity type.
     */
    public EldritchOrb(Level level, LivingEntity shooter) {
        this(WarpEntities.ELDRITCH_ORB.get(), shooter, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected double getDefaultGravity() {
        // With zero gravity, the orb keeps a straight line at its launch velocity.
        return 0;
    }

    @Override
    public void tick() {
        super.tick();
        // Because super.tick advances tickCount, the orb is discarded on tick 101, about five
        // seconds at 20 ticks per second.
        if (tickCount > 100) discard();
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == 16) {
            // event 16 is the hit burst broadcast from onHit
            if (level().isClientSide) GuardianClient.orbBurst(this);
        } else super.handleEntityEvent(id);
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // damages and weakens every living entity within 2 blocks except the shooter
        if (!level().isClientSide && getOwner() instanceof LivingEntity owner) {
            for (Entity hit : level().getEntities(owner, getBoundingBox().inflate(2.0))) {
                if (hit instanceof LivingEntity victim && !victim.isSleeping()) {
                    // The damage is two thirds of the owner's attack damage attribute, so an owner
                    // with 9 attack deals about 6.0.
                    victim.hurt(damageSources().indirectMagic(this, owner),
                            (float)owner.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.666F);
                    // 8 * 20 = 160 ticks of Weakness I, since amplifier 0 is level I.
                    victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 8 * 20, 0));
                }
            }
            // The difference of two nextFloat calls lies between -1 and 1, so the pitch varies
            // from 1.8 to 3.4.
            playSound(SoundEvents.LAVA_EXTINGUISH, 0.5F, 2.6F + (random.nextFloat() - random.nextFloat()) * 0.8F);
            // Sent before discard, so clients receive event 16 and run handleEntityEvent for the
            // burst.
            level().broadcastEntityEvent(this, (byte)16);
            discard();
        }
    }
}

package thaumcraft.common.entities.projectile;

import java.util.function.Consumer;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/**
 * A thrown lump of alumentum. It has no model: clients see it only by its trail of smoke and
 * sparks ({@link #clientTrail}). Whatever it hits, it explodes there, breaking blocks like TNT
 * but weaker.
 */
public class EntityAlumentum extends ThrowableProjectile {
    /** Explosion strength, well under TNT's 4: enough to break a few blocks around the hit. */
    public static final float POWER = 1.66F;

    /** Client hook, run every client tick: smoke and sparks along the flight. */
    public static Consumer<EntityAlumentum> clientTrail = entity -> {};

    public EntityAlumentum(EntityType<? extends EntityAlumentum> type, Level level) {
        super(type, level);
    }

    /** Starts at the thrower's eyes, owned by the thrower. */
    public EntityAlumentum(EntityType<? extends EntityAlumentum> type, LivingEntity shooter, Level level) {
        super(type, shooter, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide && !isRemoved()) clientTrail.accept(this);
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (level().isClientSide) return;
        level().explode(this, getX(), getY(), getZ(), POWER, false, Level.ExplosionInteraction.TNT);
        discard();
    }
}

/*
 * Arrow-based projectile fired by straw golems. The aiming constructor places it just ahead of the
 * shooter's eye and launches it toward the target with an upward lift that grows with horizontal
 * distance. Players cannot collect it, through Pickup.DISALLOWED or by touch. On its first client
 * tick it emits a smoke puff trailing behind its motion.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Golem dart projectile: a smoke puff on its first client tick, no pickup. */
public final class GolemDart extends AbstractArrow {
    boolean first = true;

    GolemDart(EntityType<? extends GolemDart> type, Level level) {
        super(type, level);
        // The aiming constructor delegates here, so every dart gets this pickup rule.
        pickup = Pickup.DISALLOWED;
    }

    /** Fired from the golem's eye toward the target with a slight upward arc. */
    GolemDart(StrawGolem shooter, LivingEntity target, float velocity, float inaccuracy) {
        this(Golemancy.DART.get(), shooter.level());
        setOwner(shooter);
        // It leaves from 0.1 below the shooter's eye and aims 0.7 below the target's eye.
        double y = shooter.getY() + shooter.getEyeHeight() - 0.1;
        double dx = target.getX() - shooter.getX();
        double dy = target.getY() + target.getEyeHeight() - 0.7 - y;
        double dz = target.getZ() - shooter.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        setPos(shooter.getX(), y, shooter.getZ());
        // If the target is straight above or below, horizontal distance is about zero and the dart
        // stays at setPos with no velocity.
        if (distance >= 0.0000001) {
            // The dart steps 1/5 block toward the target. For a target due east (dx=10, dz=0),
            // atan2 gives 0°, so the yaw is -90; the pitch is the negated elevation angle.
            moveTo(shooter.getX() + dx / distance / 5.0, y, shooter.getZ() + dz / distance / 5.0,
                    (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90f,
                    (float) -(Math.atan2(dy, distance) * 180.0 / Math.PI));
            // The lift is 0.2 × distance; at 10 blocks it adds 2 to dy.
            shoot(dx, dy + distance * 0.2F, dz, velocity, inaccuracy);
        }
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(Items.ARROW);
    }

    @Override
    public void playerTouch(Player player) {} // players can't collect darts by touching them

    @Override
    public void tick() {
        // Smoke puff only once, on the first client tick.
        if (first && level().isClientSide) {
            first = false;
            var v = getDeltaMovement();
            // Five particles spawn at position minus velocity/1.5, just behind the dart, each
            // moving at velocity/9 plus small Gaussian jitter.
            for (int i = 0; i < 5; i++) level().addParticle(ParticleTypes.SMOKE,
                    getX() - v.x / 1.5, getY() - v.y / 1.5, getZ() - v.z / 1.5,
                    v.x / 9 + random.nextGaussian() * .01, v.y / 9 + random.nextGaussian() * .01, v.z / 9 + random.nextGaussian() * .01);
        }
        // The particles are placed first, from the motion before this tick's arrow update.
        super.tick();
    }
}

// Stand-in for net.minecraft.world.entity.FlyingMob (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Moves without gravity, with air friction; never takes fall damage. */
public abstract class FlyingMob extends Mob {
    public FlyingMob(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    @Override
    public void travel(Vec3 input) {
        if (isControlledByLocalInstance()) {
            if (isInWater()) {
                moveRelative(0.02F, input);
                move(MoverType.SELF, getDeltaMovement());
                setDeltaMovement(getDeltaMovement().scale(0.8F));
            } else if (isInLava()) {
                moveRelative(0.02F, input);
                move(MoverType.SELF, getDeltaMovement());
                setDeltaMovement(getDeltaMovement().scale(0.5));
            } else {
                BlockPos below = BlockPos.containing(getX(), getY() - 1.0, getZ());
                float friction = onGround() ? level.getBlockState(below).getFriction(level, below, this) * 0.91F : 0.91F;
                float speed = 0.16277137F / (friction * friction * friction);
                moveRelative(onGround() ? 0.1F * speed : 0.02F, input);
                move(MoverType.SELF, getDeltaMovement());
                setDeltaMovement(getDeltaMovement().scale(friction));
            }
        }
        calculateEntityAnimation(false);
    }

    @Override
    public boolean onClimbable() {
        return false;
    }
}

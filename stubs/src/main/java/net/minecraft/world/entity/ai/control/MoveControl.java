// Stand-in for net.minecraft.world.entity.ai.control.MoveControl (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Steers a mob towards the wanted position: turns its body, sets its forward speed from the movement speed attribute
 * and jumps up steps taller than it can walk up; the mob's travel does the moving.
 */
public class MoveControl implements Control {
    public final Mob mob;
    public double wantedX;
    public double wantedY;
    public double wantedZ;
    public double speedModifier;
    public float strafeForwards;
    public float strafeRight;
    public Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public boolean hasWanted() {
        return operation == Operation.MOVE_TO;
    }

    public double getSpeedModifier() {
        return speedModifier;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }

    public void strafe(float forward, float strafe) {
        operation = Operation.STRAFE;
        strafeForwards = forward;
        strafeRight = strafe;
        speedModifier = 0.25;
    }

    public void tick() {
        // Strafe inputs pass through unchecked; the game falls back to straight forward when the
        // strafe spot is not walkable.
        if (operation == Operation.STRAFE) {
            float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
            mob.setSpeed(speed);
            mob.setZza(strafeForwards);
            mob.setXxa(strafeRight);
            operation = Operation.WAIT;
        } else if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ(), dy = wantedY - mob.getY();
            double distSqr = dx * dx + dy * dy + dz * dz;
            if (distSqr < 2.5E-7) {
                mob.setZza(0.0F);
                return;
            }
            float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
            mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0F));
            mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            // Only the step test is made here; the game also jumps onto a block shape at the mob's
            // feet that is not a door or fence.
            if (dy > mob.maxUpStep() && dx * dx + dz * dz < Math.max(1.0F, mob.getBbWidth())) {
                mob.getJumpControl().jump();
                operation = Operation.JUMPING;
            }
        } else if (operation == Operation.JUMPING) {
            mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            if (mob.onGround()) operation = Operation.WAIT;
        } else {
            mob.setZza(0.0F);
        }
    }

    public double getWantedX() {
        return wantedX;
    }

    public double getWantedY() {
        return wantedY;
    }

    public double getWantedZ() {
        return wantedZ;
    }

    /**
     * Unlike the game, the result is not wrapped into 0..360.
     */
    public float rotlerp(float from, float to, float maxDelta) {
        return rotateTowards(from, to, maxDelta);
    }

    public enum Operation {
        WAIT, MOVE_TO, STRAFE, JUMPING;
    }
}

// Stand-in for net.minecraft.client.player.Input (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.player;

import net.minecraft.world.phys.Vec2;

/** The movement keys of the local player, set by whoever drives the client. */
public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;

    public void tick(boolean slowDown, float slowDownFactor) {
        forwardImpulse = up == down ? 0.0F : (up ? 1.0F : -1.0F);
        leftImpulse = left == right ? 0.0F : (left ? 1.0F : -1.0F);
        if (slowDown) {
            forwardImpulse *= slowDownFactor;
            leftImpulse *= slowDownFactor;
        }
    }

    public Vec2 getMoveVector() {
        return new Vec2(leftImpulse, forwardImpulse);
    }

    public boolean hasForwardImpulse() {
        return forwardImpulse > 1.0E-5F;
    }
}

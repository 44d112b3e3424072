// Stand-in for net.minecraft.world.entity.ai.control.JumpControl (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl implements Control {
    public final Mob mob;
    public boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void jump() {
        jump = true;
    }

    /** Hands the jump request to the mob for this tick. */
    public void tick() {
        mob.setJumping(jump);
        jump = false;
    }
}

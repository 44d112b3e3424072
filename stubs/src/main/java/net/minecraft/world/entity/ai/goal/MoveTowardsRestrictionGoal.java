// Stand-in for net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;

/** Walks back towards the mob's home area when it is outside it. */
public class MoveTowardsRestrictionGoal extends Goal {
    public final PathfinderMob mob;
    public double wantedX;
    public double wantedY;
    public double wantedZ;
    public final double speedModifier;

    public MoveTowardsRestrictionGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (mob.isWithinRestriction()) return false;
        Vec3 pos = DefaultRandomPos.getPosTowards(mob, 16, 7, Vec3.atBottomCenterOf(mob.getRestrictCenter()), Math.PI / 2);
        if (pos == null) return false;
        wantedX = pos.x;
        wantedY = pos.y;
        wantedZ = pos.z;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(wantedX, wantedY, wantedZ, speedModifier);
    }
}

// Stand-in for net.minecraft.world.entity.ai.goal.target.TargetGoal (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.ai.goal.target;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/** A goal that picks the mob's target; it keeps it while it is alive, in follow range and (if required) seen. */
public abstract class TargetGoal extends Goal {
    public final Mob mob;
    public final boolean mustSee;
    public final boolean mustReach;
    public int unseenTicks;
    @Nullable
    public LivingEntity targetMob;
    public int unseenMemoryTicks = 60;

    public TargetGoal(Mob mob, boolean mustSee) {
        this(mob, mustSee, false);
    }

    public TargetGoal(Mob mob, boolean mustSee, boolean mustReach) {
        this.mob = mob;
        this.mustSee = mustSee;
        this.mustReach = mustReach;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        if (target == null) target = targetMob;
        // Minecraft checks only the mob's own canAttack here, but this class's canAttack also
        // needs line of sight when mustSee is set, so the goal ends as soon as sight is lost
        // instead of after the unseen memory time.
        if (target == null || !canAttack(target)) return false;
        double follow = getFollowDistance();
        if (mob.distanceToSqr(target) > follow * follow) return false;
        if (mustSee) {
            if (mob.getSensing().hasLineOfSight(target)) unseenTicks = 0;
            else if (++unseenTicks > reducedTickDelay(unseenMemoryTicks)) return false;
        }
        mob.setTarget(target);
        return true;
    }

    public double getFollowDistance() {
        return mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }

    @Override
    public void start() {
        unseenTicks = 0;
    }

    @Override
    public void stop() {
        mob.setTarget(null);
        targetMob = null;
    }

    /** A living, attackable target that isn't a creative or spectating player or an ally. */
    public boolean canAttack(@Nullable LivingEntity target) {
        if (target == null || target == mob || !target.isAlive() || !mob.canAttack(target)) return false;
        if (target instanceof Player player && (player.isSpectator() || player.isCreative())) return false;
        if (mob.isAlliedTo(target)) return false;
        if (!mob.isWithinRestriction(target.blockPosition())) return false;
        // mustReach is never checked; in Minecraft it also requires a path that reaches the
        // target.
        return !mustSee || mob.getSensing().hasLineOfSight(target);
    }

    public TargetGoal setUnseenMemoryTicks(int ticks) {
        unseenMemoryTicks = ticks;
        return this;
    }
}

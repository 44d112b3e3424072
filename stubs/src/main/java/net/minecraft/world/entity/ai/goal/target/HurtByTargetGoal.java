// Stand-in for net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.AABB;

/** Targets whoever last hurt the mob; with {@link #setAlertOthers} nearby mobs of its kind join in. */
public class HurtByTargetGoal extends TargetGoal {
    public boolean alertSameType;
    public int timestamp;
    public final Class<?>[] toIgnoreDamage;
    public Class<?>[] toIgnoreAlert;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        this.toIgnoreDamage = toIgnoreDamage;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        int stamp = mob.getLastHurtByMobTimestamp();
        LivingEntity attacker = mob.getLastHurtByMob();
        if (stamp == timestamp || attacker == null) return false;
        // Minecraft also refuses a player attacker when the universalAnger game rule is on; this
        // stub does not check it.
        for (Class<?> ignored : toIgnoreDamage) if (ignored.isAssignableFrom(attacker.getClass())) return false;
        return canAttack(attacker) || attacker.isAlive() && mob.canAttack(attacker) && !mob.isAlliedTo(attacker);
    }

    public HurtByTargetGoal setAlertOthers(Class<?>... reinforcementTypes) {
        alertSameType = true;
        toIgnoreAlert = reinforcementTypes;
        return this;
    }

    @Override
    public void start() {
        mob.setTarget(mob.getLastHurtByMob());
        targetMob = mob.getTarget();
        timestamp = mob.getLastHurtByMobTimestamp();
        unseenMemoryTicks = 300;
        if (alertSameType) alertOthers();
        super.start();
    }

    public void alertOthers() {
        double follow = getFollowDistance();
        AABB area = new AABB(mob.getX(), mob.getY(), mob.getZ(), mob.getX() + 1, mob.getY() + 1, mob.getZ() + 1)
                .inflate(follow, 10.0, follow);
        for (Mob other : mob.level().getEntitiesOfClass(mob.getClass(), area)) {
            // For a tamed mob, Minecraft alerts only others with the same owner; this stub alerts
            // them whatever their owner.
            if (other == mob || other.getTarget() != null || mob.getLastHurtByMob() == null
                    || other.isAlliedTo(mob.getLastHurtByMob())) {
                continue;
            }
            boolean ignore = false;
            if (toIgnoreAlert != null) {
                for (Class<?> c : toIgnoreAlert) if (other.getClass() == c) ignore = true;
            }
            if (!ignore) alertOther(other, mob.getLastHurtByMob());
        }
    }

    public void alertOther(Mob other, LivingEntity target) {
        other.setTarget(target);
    }
}

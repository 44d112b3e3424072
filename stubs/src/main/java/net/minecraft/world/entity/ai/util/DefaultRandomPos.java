// Stand-in for net.minecraft.world.entity.ai.util.DefaultRandomPos (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.ai.util;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

/** Random walk targets for a mob: spots it can stand on, within its home area if it has one. */
public class DefaultRandomPos {
    /**
     * Returns the first candidate that passes, whereas Minecraft's RandomPos rates each of its ten
     * candidates by the mob's walk-target value and keeps the best; this stub also leaves out
     * Minecraft's path-malus check on the chosen spot.
     */
    @Nullable
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        return search(mob, horizontal, vertical, null, Math.PI);
    }

    @Nullable
    public static Vec3 getPosTowards(PathfinderMob mob, int horizontal, int vertical, Vec3 towards, double maxAngle) {
        return search(mob, horizontal, vertical, towards.subtract(mob.getX(), mob.getY(), mob.getZ()), maxAngle);
    }

    @Nullable
    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 awayFrom) {
        return search(mob, horizontal, vertical, mob.position().subtract(awayFrom), Math.PI / 2);
    }

    @Nullable
    private static Vec3 search(PathfinderMob mob, int horizontal, int vertical, @Nullable Vec3 direction, double maxAngle) {
        RandomSource random = mob.getRandom();
        BlockPos origin = mob.blockPosition();
        for (int attempt = 0; attempt < 10; attempt++) {
            int dx, dz;
            if (direction == null) {
                dx = random.nextInt(2 * horizontal + 1) - horizontal;
                dz = random.nextInt(2 * horizontal + 1) - horizontal;
            } else {
                double angle = Math.atan2(direction.z, direction.x) + (2 * random.nextDouble() - 1) * maxAngle;
                double dist = Math.sqrt(random.nextDouble()) * horizontal;
                dx = (int) Math.round(Math.cos(angle) * dist);
                dz = (int) Math.round(Math.sin(angle) * dist);
            }
            int dy = random.nextInt(2 * vertical + 1) - vertical;
            BlockPos pos = origin.offset(dx, dy, dz);
            // Settle onto the ground: down through open space, up out of solid blocks.
            for (int i = 0; i < vertical * 2 && !mob.getNavigation().walkable(pos); i++) {
                pos = mob.getNavigation().isStableDestination(pos) ? pos.above() : pos.below();
            }
            if (!mob.getNavigation().walkable(pos)) continue;
            if (mob.hasRestriction() && !mob.isWithinRestriction(pos)) continue;
            return Vec3.atBottomCenterOf(pos);
        }
        return null;
    }
}

// Stand-in for net.minecraft.world.entity.ai.navigation.PathNavigation (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Finds block paths for a mob (A* over walkable block positions: room for the mob's height, ground below or water when
 * it can float) and follows them by setting the mob's wanted position, node by node.
 */
public abstract class PathNavigation {
    public final Mob mob;
    public final Level level;
    @Nullable
    public Path path;
    public double speedModifier;
    public int tick;
    public int lastStuckCheck;
    public Vec3 lastStuckCheckPos = Vec3.ZERO;
    public float maxDistanceToWaypoint = 0.5F;
    public boolean canFloat;
    public boolean canOpenDoors;
    public boolean canPassDoors = true;
    public float maxVisitedNodesMultiplier = 1.0F;
    @Nullable
    public BlockPos targetPos;
    public int reachRange;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public void setSpeedModifier(double speed) {
        speedModifier = speed;
    }

    public void setMaxVisitedNodesMultiplier(float multiplier) {
        maxVisitedNodesMultiplier = multiplier;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public boolean canFloat() {
        return canFloat;
    }

    @Nullable
    public BlockPos getTargetPos() {
        return targetPos;
    }

    @Nullable
    public Path createPath(double x, double y, double z, int accuracy) {
        return createPath(BlockPos.containing(x, y, z), accuracy);
    }

    @Nullable
    public Path createPath(BlockPos pos, int accuracy) {
        return findPath(pos, accuracy);
    }

    @Nullable
    public Path createPath(Entity entity, int accuracy) {
        return findPath(entity.blockPosition(), accuracy);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(x, y, z, 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        Path found = createPath(entity, 1);
        return found != null && moveTo(found, speed);
    }

    public boolean moveTo(@Nullable Path newPath, double speed) {
        if (newPath == null) {
            path = null;
            return false;
        }
        if (!newPath.sameAs(path)) path = newPath;
        if (isDone()) return false;
        speedModifier = speed;
        lastStuckCheck = tick;
        lastStuckCheckPos = mob.position();
        trimStart();
        return !isDone();
    }

    @Nullable
    public Path getPath() {
        return path;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public boolean isInProgress() {
        return !isDone();
    }

    public void stop() {
        path = null;
    }

    public void recomputePath() {
        // Minecraft recomputes at most once per 20 ticks and defers a request that comes too
        // early; this stub rebuilds the path on every call.
        if (targetPos != null) path = findPath(targetPos, reachRange);
    }

    /** Follows the current path: moves on to the next node once the mob is at the current one. */
    public void tick() {
        ++tick;
        if (isDone()) return;
        trimStart();
        if (isDone()) return;
        Vec3 next = path.getNextEntityPos(mob);
        if (Math.abs(mob.getX() - next.x) < maxDistanceToWaypoint() && Math.abs(mob.getZ() - next.z) < maxDistanceToWaypoint()
                && Math.abs(mob.getY() - next.y) < 1.0) {
            path.advance();
        }
        checkStuck();
        if (isDone()) return;
        Vec3 target = path.getNextEntityPos(mob);
        mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, speedModifier);
    }

    private double maxDistanceToWaypoint() {
        return mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0F : 0.75F - mob.getBbWidth() / 2.0F;
    }

    private void trimStart() {
        if (path == null) return;
        BlockPos at = mob.blockPosition();
        for (int i = path.getNextNodeIndex(); i < path.getNodeCount(); i++) {
            if (path.getNodePos(i).equals(at) && i + 1 < path.getNodeCount()) path.setNextNodeIndex(i + 1);
        }
    }

    private void checkStuck() {
        if (tick - lastStuckCheck > 100) {
            // Minecraft scales this stuck distance with the mob's speed; here the threshold is a
            // fixed 1.5 blocks over 100 ticks.
            if (mob.position().distanceToSqr(lastStuckCheckPos) < 2.25) stop();
            lastStuckCheck = tick;
            lastStuckCheckPos = mob.position();
        }
    }

    public boolean isStableDestination(BlockPos pos) {
        return solid(pos.below());
    }

    private boolean solid(BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    private boolean open(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // canPassDoors is never consulted and iron doors count as openable; in Minecraft an open
        // door is passable only with canPassDoors, and a closed iron door blocks the path.
        if (state.getBlock() instanceof DoorBlock) return canOpenDoors || state.getValue(DoorBlock.OPEN);
        if (!level.getFluidState(pos).isEmpty() && !level.getFluidState(pos).is(net.minecraft.tags.FluidTags.WATER)) {
            return false;
        }
        return state.getCollisionShape(level, pos).isEmpty();
    }

    /** Whether the mob can stand at this position: free room for its height and ground (or, floating, water) below. */
    public boolean walkable(BlockPos pos) {
        int height = Math.max(1, (int) Math.ceil(mob.getBbHeight()));
        for (int i = 0; i < height; i++) if (!open(pos.above(i))) return false;
        if (solid(pos.below())) return true;
        return canFloat && !level.getFluidState(pos).isEmpty();
    }

    @Nullable
    public Path findPath(BlockPos target, int accuracy) {
        targetPos = target;
        reachRange = accuracy;
        BlockPos start = mob.blockPosition();
        if (!walkable(start) && walkable(start.above())) start = start.above();
        float range = (float) mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        int maxVisited = (int) (range * 16.0F * maxVisitedNodesMultiplier);
        if (start.distSqr(target) > (double) (range + 8) * (range + 8)) return null;

        Map<BlockPos, Node> nodes = new HashMap<>();
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Float.compare(a.f, b.f));
        Node first = new Node(start.getX(), start.getY(), start.getZ());
        first.f = first.distanceTo(target);
        nodes.put(start, first);
        open.add(first);
        Node best = first;
        float bestDist = first.distanceTo(target);
        int visited = 0;
        boolean reached = false;
        while (!open.isEmpty() && visited++ < maxVisited) {
            Node node = open.poll();
            if (node.closed) continue;
            node.closed = true;
            float dist = node.distanceTo(target);
            if (dist < bestDist) {
                bestDist = dist;
                best = node;
            }
            if (node.asBlockPos().distManhattan(target) <= accuracy) {
                best = node;
                reached = true;
                break;
            }
            // Only the four horizontal sides are tried; Minecraft's walking pathfinder also takes
            // diagonal steps and weights nodes by block type, so paths here can differ in shape
            // and cost.
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos next = neighbour(node.asBlockPos(), side);
                if (next == null) continue;
                Node n = nodes.computeIfAbsent(next, p -> new Node(p.getX(), p.getY(), p.getZ()));
                if (n.closed) continue;
                float g = node.g + 1.0F + (next.getY() != node.y ? 0.5F : 0.0F);
                if (n.cameFrom == null && n != first || g < n.g) {
                    n.cameFrom = node;
                    n.g = g;
                    n.f = g + n.distanceTo(target);
                    open.add(n);
                }
            }
        }
        List<Node> list = new ArrayList<>();
        for (Node n = best; n != null; n = n.cameFrom) list.add(n);
        Collections.reverse(list);
        for (Node n : nodes.values()) {
            n.closed = false;
        }
        return new Path(list, target, reached);
    }

    /** The position reached by one step to the side: level, one block up, or down at most three blocks. */
    @Nullable
    private BlockPos neighbour(BlockPos from, Direction side) {
        BlockPos level0 = from.relative(side);
        if (walkable(level0)) return level0;
        if (!solid(level0) && open(level0)) {
            if (canFloat && !level.getFluidState(level0).isEmpty()) return level0;
            for (int drop = 1; drop <= 3; drop++) {
                BlockPos down = level0.below(drop);
                if (!open(down)) break;
                if (walkable(down)) return down;
            }
            return null;
        }
        // One block up: by a step or a jump, with head room above the start.
        BlockPos up = level0.above();
        if (open(from.above(Math.max(1, (int) Math.ceil(mob.getBbHeight())))) && walkable(up)) return up;
        return null;
    }
}

// Stand-in for net.minecraft.world.level.pathfinder.Path (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.pathfinder;

public class Path {
    public final java.util.List<Node> nodes;
    public final net.minecraft.core.BlockPos target;
    public final float distToTarget;
    public final boolean reached;
    public int nextNodeIndex;

    public Path(java.util.List<Node> nodes, net.minecraft.core.BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        // The distance here is straight-line, while Minecraft measures from the end node to the
        // target in Manhattan distance: an end node three blocks off on x and four on y gives 5 in
        // this stub and 7 in Minecraft.
        this.distToTarget = nodes.isEmpty() ? Float.MAX_VALUE : nodes.get(nodes.size() - 1).distanceTo(target);
        this.reached = reached;
    }

    public void advance() {
        ++nextNodeIndex;
    }

    public boolean notStarted() {
        return nextNodeIndex <= 0;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    @org.jetbrains.annotations.Nullable
    public Node getEndNode() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
    }

    public Node getNode(int index) {
        return nodes.get(index);
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public int getNextNodeIndex() {
        return nextNodeIndex;
    }

    public void setNextNodeIndex(int index) {
        nextNodeIndex = index;
    }

    public net.minecraft.core.BlockPos getNodePos(int index) {
        return nodes.get(index).asBlockPos();
    }

    public Node getNextNode() {
        return nodes.get(nextNodeIndex);
    }

    public net.minecraft.core.BlockPos getNextNodePos() {
        return getNextNode().asBlockPos();
    }

    public net.minecraft.world.phys.Vec3 getEntityPosAtNode(net.minecraft.world.entity.Entity entity, int index) {
        Node node = nodes.get(index);
        double half = (int) (entity.getBbWidth() + 1.0F) * 0.5;
        return new net.minecraft.world.phys.Vec3(node.x + half, node.y, node.z + half);
    }

    public net.minecraft.world.phys.Vec3 getNextEntityPos(net.minecraft.world.entity.Entity entity) {
        return getEntityPosAtNode(entity, nextNodeIndex);
    }

    /** Whether the path ends at its target (a path to an unreachable target ends at the closest node found). */
    public boolean canReach() {
        return reached;
    }

    public net.minecraft.core.BlockPos getTarget() {
        return target;
    }

    public float getDistToTarget() {
        return distToTarget;
    }

    public boolean sameAs(@org.jetbrains.annotations.Nullable Path other) {
        return other != null && other.nodes.equals(nodes);
    }
}

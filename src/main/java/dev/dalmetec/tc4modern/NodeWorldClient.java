/*
 * Shows the hungry node's drilling on the client with debris particles. It picks its target the
 * same way NodeWorldEffects does, but uses the client level's own random, so the particles show
 * the kind of target rather than the block the server breaks.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import thaumcraft.api.nodes.NodeType;

/** Client-side drill effect for the hungry aura node. */
final class NodeWorldClient {
    /**
     * Called with any node and returns early unless the node is hungry. A particle is spawned only
     * when the ray hits a block other than the node within 16 blocks (squared distance under 256).
     */
    static void tick(AuraNodeEntity node) {
        if (node.nodeType != NodeType.HUNGRY)
            return;
        var level = (ClientLevel) node.getLevel();
        if (level == null)
            return;
        var pos = node.getBlockPos();
        var sample = NodeWorldEffects.sample(node, 15, true);
        // Clamps the sample to the motion-blocking surface of its column, so rays aim into the
        // ground or below it, not into open sky.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                sample.getX(), sample.getZ());
        if (sample.getY() > top)
            sample = sample.atY(top);
        var hit = level.clip(new ClipContext(Vec3.atCenterOf(pos), Vec3.atCenterOf(sample),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        var target = hit.getBlockPos();
        if (hit.getType() == HitResult.Type.BLOCK && !target.equals(pos) &&
                target.distSqr(pos) < 256) {
            // The particle starts at a random point inside the hit block and flies to the node
            // centre, using the hit block's state for its look.
            var start = new Vec3(target.getX() + level.random.nextFloat(),
                    target.getY() + level.random.nextFloat(),
                    target.getZ() + level.random.nextFloat());
            Minecraft.getInstance().particleEngine.add(new ArcaneBoreClient.BoreDebris(
                    level, start, Vec3.atCenterOf(pos), level.getBlockState(target), false));
        }
    }
}

/*
 * Keeps per-level vis network state: registered sources by position, parent-to-children links, and
 * a cache of nearby endpoints per drain position. register and unregister track sources. attach
 * chooses a parent for a child among sources that are parent-capable, using VisParentRules.select
 * with a line-of-sight test, and records the link. detach removes a node and its whole subtree,
 * calling disconnected on RelayNode instances. Every change to sources or links calls invalidate,
 * which empties the drain caches of all levels so drain rebuilds them on demand.
 */
package dev.dalmetec.tc4modern;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.visnet.VisDrainRules;
import thaumcraft.api.visnet.VisNearbyRules;
import thaumcraft.api.visnet.VisParentRules;

public final class VisNetwork {
    /**
     * Receives disconnected() when it or any of its ancestors is detached.
     */
    public interface RelayNode extends VisParentRules.Node {
        void disconnected();
    }

    /**
     * Weak keys let an unloaded level's state be collected even without unload.
     */
    private static final Map<ServerLevel, VisNetwork> WORLDS = new WeakHashMap<>();

    /**
     * One source per position; registering at an occupied position replaces the earlier entry.
     */
    private final Map<BlockPos, WeakReference<VisNearbyRules.Node>> sources = new HashMap<>();
    /**
     * Drain position to the result of VisNearbyRules.select, held weakly; rebuilt after each
     * invalidate.
     */
    private final Map<BlockPos, List<WeakReference<VisNearbyRules.Node>>> nearby = new HashMap<>();
    /**
     * Parent to children, weakly keyed by parent; children are held through WeakReference.
     */
    private final Map<VisNearbyRules.Node, List<WeakReference<VisNearbyRules.Node>>> links = new WeakHashMap<>();

    public static List<VisNearbyRules.Node> children(ServerLevel level, VisNearbyRules.Node parent) {
        var network = in(level);
        var references = network.links.get(parent);
        var result = new ArrayList<VisNearbyRules.Node>();
        if (references == null) {
            return result;
        }
        // Prunes collected or invalid children from the stored list in place before copying the
        // survivors out.
        references.removeIf(ref -> ref.get() == null || !ref.get().valid());
        for (var ref : references) {
            result.add(ref.get());
        }
        return result;
    }

    public static WeakReference<VisParentRules.Node> attach(ServerLevel level, VisParentRules.Node child) {
        // Detaching first keeps a child under at most one parent. It also strips the child's own
        // subtree, so reattaching a node disconnects its descendants.
        detach(level, child);
        var network = in(level);
        var roots = new ArrayList<VisParentRules.Node>();
        for (var reference : network.sources.values()) {
            // Collected references yield null and fail the instanceof test, so only live
            // parent-capable sources become candidates.
            if (reference.get() instanceof VisParentRules.Node root) {
                roots.add(root);
            }
        }
        var parent = VisParentRules.select(child, roots, (a, b) -> visible(level, a, b));
        // With no qualifying parent, the child stays detached.
        if (parent == null) {
            return null;
        }
        network.links.computeIfAbsent(parent, key -> new ArrayList<>()).add(new WeakReference<>(child));
        invalidate();
        // Hands back a weak reference so the caller does not keep the parent alive.
        return new WeakReference<>(parent);
    }

    public static boolean visible(ServerLevel level, VisNearbyRules.Node a, VisNearbyRules.Node b) {
        var from = Vec3.atCenterOf(new BlockPos(a.x(), a.y(), a.z()));
        var to = Vec3.atCenterOf(new BlockPos(b.x(), b.y(), b.z()));
        from = outsideSource(from, to);
        var hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // The link counts as visible when the ray hits nothing, or when the first block it hits is
        // the target's own block.
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(new BlockPos(b.x(), b.y(), b.z()));
    }

    public static void detach(ServerLevel level, VisNearbyRules.Node child) {
        var network = WORLDS.get(level);
        if (network == null) {
            return;
        }
        // The identity set stops revisiting a node, which ends recursion on cycles or repeated
        // entries.
        network.detachTree(child, Collections.newSetFromMap(new IdentityHashMap<>()));
        invalidate();
    }

    private void detachTree(VisNearbyRules.Node node, Set<VisNearbyRules.Node> visited) {
        if (!visited.add(node)) {
            return;
        }
        var descendants = links.remove(node);
        if (descendants != null) {
            for (var ref : descendants) {
                var child = ref.get();
                if (child != null) {
                    // Recursion finishes before this node is scrubbed, so descendants get
                    // disconnected() before their ancestors.
                    detachTree(child, visited);
                }
            }
        }
        for (var refs : links.values()) {
            // Removes this node from every other parent's list and drops collected references
            // along the way.
            refs.removeIf(ref -> ref.get() == null || ref.get() == node);
        }
        if (node instanceof RelayNode relay) {
            relay.disconnected();
        }
    }

    // Moves the ray start just past the face of the source's own block so it does not block itself.
    static Vec3 outsideSource(Vec3 from, Vec3 to) {
        // Example: from (0.5,0.5,0.5) to (3.5,1.5,0.5) gives direction (3,1,0) and greatest 3. The
        // scale .5000001/3 moves the start to x=1.0000001, just past the face at x=1.
        var direction = to.subtract(from);
        var greatest = Math.max(Math.abs(direction.x), Math.max(Math.abs(direction.y), Math.abs(direction.z)));
        // Identical endpoints have no direction, so the start is left unchanged.
        if (greatest == 0) {
            return from;
        }
        return from.add(direction.scale(.5000001 / greatest));
    }

    private VisNetwork() {
    }

    private static VisNetwork in(ServerLevel level) {
        return WORLDS.computeIfAbsent(level, key -> new VisNetwork());
    }

    public static void invalidate() {
        // Clears the caches in every level, not only the level that changed.
        for (var network : WORLDS.values()) {
            network.nearby.clear();
        }
    }

    public static void register(ServerLevel level, VisNearbyRules.Node source) {
        in(level).sources.put(new BlockPos(source.x(), source.y(), source.z()), new WeakReference<>(source));
        invalidate();
    }

    public static void unregister(ServerLevel level, VisNearbyRules.Node source) {
        var network = WORLDS.get(level);
        if (network == null) {
            return;
        }
        var position = new BlockPos(source.x(), source.y(), source.z());
        var previous = network.sources.get(position);
        // Removes the entry only when it still refers to this same source, so a newer source
        // registered at that position survives.
        if (previous != null && previous.get() == source) {
            network.sources.remove(position);
        }
        // The source is detached with its subtree even when it was no longer the registered entry.
        detach(level, source);
        invalidate();
    }

    public static void unload(ServerLevel level) {
        WORLDS.remove(level);
        invalidate();
    }

    public static int drain(ServerLevel level, BlockPos position, Aspect aspect, int amount, VisDrainRules.Effect effect) {
        var network = in(level);
        var cached = network.nearby.get(position);
        // A cache miss rebuilds from live, valid sources only.
        if (cached == null) {
            var roots = new ArrayList<VisNearbyRules.Node>();
            for (var reference : network.sources.values()) {
                var root = reference.get();
                if (root != null && root.valid()) {
                    roots.add(root);
                }
            }
            cached = new ArrayList<>();
            for (var endpoint : VisNearbyRules.select(roots, position.getX(), position.getY(), position.getZ())) {
                cached.add(new WeakReference<>(endpoint));
            }
            // immutable() guards the cache key against later changes to a mutable BlockPos passed
            // in by the caller.
            network.nearby.put(position.immutable(), cached);
        }
        var endpoints = new ArrayList<VisNearbyRules.Node>();
        for (var reference : cached) {
            // The weak references are read at drain time; the cached list is reused until the next
            // invalidate.
            endpoints.add(reference.get());
        }
        return VisDrainRules.drain(endpoints, aspect, amount, effect);
    }

}

/*
 * Chooses a parent for a target node from source nodes and their descendants, scored by squared
 * distance within the target's range. Twice the target's range is subtracted from a source's own
 * score, so sources outrank descendants at similar distances. The lowest score wins among
 * candidates whose attunement equals the target's, with -1 on either side acting as a wildcard.
 * The winner must also pass the visibility test.
 */
package thaumcraft.api.visnet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

public final class VisParentRules {

    public interface Node extends VisNearbyRules.Node {
        int attunement();
    }

    private record Candidate(Node node, float score) {}

    private VisParentRules() {}

    private static float distance(Node a, Node b) {
        double x = (double) a.x() - b.x();
        double y = (double) a.y() - b.y();
        double z = (double) a.z() - b.z();
        float d = (float) (x * x + y * y + z * z);
        // The range is a's, and callers pass the target first, so the target's range bounds every
        // candidate.
        return d > a.range() * a.range() ? -1.0F : d;
    }

    private static void children(Node target, Node parent, List<Candidate> out, Set<Node> visited) {
        // The walk stops once more than 512 nodes are visited and skips repeats. The identity set
        // compares by reference, so this guards against cycles.
        if (visited.size() > 512 || !visited.add(parent)) return;

        for (VisNearbyRules.Node raw : parent.children()) {
            // A child that is not a VisParentRules node is skipped along with its subtree.
            if (!(raw instanceof Node child) || child == target || child == parent) continue;

            float d = distance(target, child);
            if (d > 0.0F) out.add(new Candidate(child, d));
            children(target, child, out, visited);
        }
    }

    public static Node select(Node target, Iterable<? extends Node> sources, BiPredicate<Node, Node> visible) {
        List<Candidate> candidates = new ArrayList<>();
        for (Node source : sources) {
            if (source == null || !source.valid()) continue;

            float d = distance(target, source);
            // Example: range 8 and squared distance 40 give a score of 40 - 16 = 24.
            if (d > 0.0F) candidates.add(new Candidate(source, d - target.range() * 2));
            // Each source gets a fresh visited set, so a descendant shared by two sources can be
            // listed twice.
            children(target, source, candidates, Collections.newSetFromMap(new IdentityHashMap<>()));
        }

        Node closest = null;
        float score = Float.MAX_VALUE;

        for (Candidate candidate : candidates) {
            Node node = candidate.node();
            // Visibility is tested last, and only for candidates that already beat the best score.
            if (candidate.score() < score &&
                    (target.attunement() == -1 ||
                            node.attunement() == -1 ||
                            target.attunement() == node.attunement()) &&
                    visible.test(target, node)) {
                closest = node;
                score = candidate.score();
            }
        }
        return closest;
    }
}

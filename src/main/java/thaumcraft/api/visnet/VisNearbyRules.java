/*
 * For each valid root, picks the loaded node in its tree that is nearest a point and within its
 * own range. The root's distance seeds the search. Descendants, gathered depth-first, then compete
 * for the smallest squared distance, and each root with a winner contributes it to the result.
 */
package thaumcraft.api.visnet;

import java.util.ArrayList;
import java.util.List;

public final class VisNearbyRules {

    private VisNearbyRules() {}

    public interface Node extends VisDrainRules.Node {
        int x();

        int y();

        int z();

        int range();

        boolean valid();

        boolean loaded();

        Iterable<? extends Node> children();
    }

    /**
     * Returns the squared distance, or -1 when the point is beyond the node's range: range 4
     * allows up to 16. Double arithmetic keeps the products from overflowing int.
     */
    private static float inRange(Node node, int x, int y, int z) {
        float distance = (float) (((double) node.x() - x) * (node.x() - x) +
                ((double) node.y() - y) * (node.y() - y) +
                ((double) node.z() - z) * (node.z() - z));
        // A node exactly at the point gives 0, which callers reject with their > 0 test.
        return distance > node.range() * node.range() ? -1.0F : distance;
    }

    /**
     * An unloaded child is skipped together with its whole subtree. There is no visited set, so
     * the children must not form a cycle.
     */
    private static void descendants(Node parent, List<Node> list) {
        for (Node child : parent.children()) {
            if (child == null || !child.loaded()) continue;
            list.add(child);
            descendants(child, list);
        }
    }

    public static List<Node> select(Iterable<? extends Node> roots, int x, int y, int z) {
        List<Node> result = new ArrayList<>();
        for (Node root : roots) {
            // Only roots are checked for valid, and descendants only for loaded.
            if (root == null || !root.valid()) continue;

            Node closest = null;
            float distance = Float.MAX_VALUE;

            float r = inRange(root, x, y, z);
            if (r > 0.0F) {
                closest = root;
                distance = r;
            }

            List<Node> children = new ArrayList<>();
            descendants(root, children);

            for (Node child : children) {
                float candidate = inRange(child, x, y, z);
                // Strict less-than keeps the earlier node on ties, so the root beats an equally
                // distant descendant.
                if (candidate > 0.0F && candidate < distance) {
                    closest = child;
                    distance = candidate;
                }
            }

            if (closest != null) result.add(closest);
        }
        return result;
    }
}

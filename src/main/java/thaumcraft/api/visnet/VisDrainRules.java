/*
 * Drains a requested amount of an aspect from nodes in iteration order, reducing the request by
 * whatever each node gives. It reports every node that gave vis and returns the total.
 */
package thaumcraft.api.visnet;

import thaumcraft.api.aspects.Aspect;

public final class VisDrainRules {

    private VisDrainRules() {}

    public interface Node {
        int consumeVis(Aspect aspect, int amount);
    }

    public interface Effect {
        void drained(Node node, int primalIndex);
    }

    public static int drain(Iterable<? extends Node> nodes, Aspect aspect, int amount, Effect effect) {
        int drained = 0;
        for (Node node : nodes) {
            if (node == null) continue;
            int taken = node.consumeVis(aspect, amount);
            drained += taken;
            amount -= taken;
            // The index is the aspect's position among the primal aspects, or -1 if it is not
            // primal.
            if (taken > 0) effect.drained(node, Aspect.getPrimalAspects().indexOf(aspect));
            // Example: a request for 10 from a node giving 6 asks the next node for only 4.
            if (amount <= 0) break;
        }
        return drained;
    }
}

/*
 * Finds which filled hexes of a research note are chained to a discovered root hex. connected
 * starts walk at each type-1 hex whose aspect is discovered. walk recurses through the six
 * neighbours and records an edge and a highlight for each hex it reaches, sharing one seen set
 * across all roots.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.lib.research.ResearchManager;
import thaumcraft.common.lib.research.ResearchNoteData;
import thaumcraft.common.lib.utils.HexUtils;

/**
 * Depth-first search from each discovered type-1 hex of a note: a neighbour joins the chain when its
 * aspect is discovered and one of the two aspects is a component of the other.
 */
final class ResearchTableGraph {

    record Edge(HexUtils.Hex first, HexUtils.Hex second) {}

    record Graph(List<Edge> edges, Set<String> highlight) {}

    static Graph connected(ResearchNoteData note, AspectList discovered) {
        var edges = new ArrayList<Edge>();
        var seen = new HashSet<String>();
        var highlight = new HashSet<String>();
        for (HexUtils.Hex hex : note.hexes.values()) {
            ResearchManager.HexEntry entry = note.hexEntries.get(hex.toString());
            if (entry != null && entry.type == 1
                    && discovered.aspects.containsKey(entry.aspect)) {
                walk(note, discovered, hex, seen, highlight, edges);
            }
        }
        // The results are unmodifiable copies.
        return new Graph(List.copyOf(edges), Set.copyOf(highlight));
    }

    private static void walk(ResearchNoteData note, AspectList discovered,
            HexUtils.Hex current, Set<String> seen, Set<String> highlight, List<Edge> edges) {
        // Marking current before scanning its neighbours stops cycles. Because the set is shared,
        // a hex reached from one root is not walked again, and a root is highlighted only if
        // another walk reaches it.
        seen.add(current.toString());
        var currentEntry = note.hexEntries.get(current.toString());
        for (int side = 0; side < 6; side++) {
            HexUtils.Hex next = current.getNeighbour(side);
            var nextEntry = note.hexEntries.get(next.toString());
            // Type below 1 excludes blank hexes; the neighbour must also be discovered and linked
            // to current.
            if (seen.contains(next.toString())
                    || nextEntry == null
                    || nextEntry.type < 1
                    || !discovered.aspects.containsKey(nextEntry.aspect)
                    || !linked(currentEntry.aspect, nextEntry.aspect)) {
                continue;
            }
            edges.add(new Edge(current, next));
            highlight.add(next.toString());
            walk(note, discovered, next, seen, highlight, edges);
        }
    }

    /** True when either aspect is a compound that has the other as a component. */
    static boolean linked(Aspect first, Aspect second) {
        if (first == null || second == null) {
            return false;
        }
        // Components are read only from non-primal aspects, at indices 0 and 1, so two primal
        // aspects never link.
        return (!first.isPrimal()
                        && (first.getComponents()[0] == second || first.getComponents()[1] == second))
                || (!second.isPrimal()
                        && (second.getComponents()[0] == first || second.getComponents()[1] == first));
    }
}

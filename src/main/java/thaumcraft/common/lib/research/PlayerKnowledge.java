package thaumcraft.common.lib.research;

import java.util.HashMap;
import java.util.Map;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * Aspect knowledge per player name: which aspects a player has discovered and how many research
 * points each pool holds. An aspect is discovered as soon as it has an entry, even one of 0
 * points. ResearchKnowledge loads one of these from a player's saved data, under the name
 * "current", and saves it back after a change.
 */
public class PlayerKnowledge {
    /** Player name to that player's pools; the lists are live and callers may edit them. */
    public Map<String, AspectList> aspectsDiscovered = new HashMap<>();

    /** The player's pools, created empty on first use so that edits to it are kept. */
    public AspectList getAspectsDiscovered(String player) {
        return aspectsDiscovered.computeIfAbsent(player, name -> new AspectList());
    }

    public boolean hasDiscoveredAspect(String player, Aspect aspect) {
        return aspect != null && getAspectsDiscovered(player).aspects.containsKey(aspect);
    }

    /** True for a primal, and for a compound once both its components are discovered. */
    public boolean hasDiscoveredParentAspects(String player, Aspect aspect) {
        if (aspect == null) return false;
        if (aspect.isPrimal()) return true;
        for (Aspect component : aspect.getComponents()) {
            if (!hasDiscoveredAspect(player, component)) return false;
        }
        return true;
    }

    /** Points in the player's pool for the aspect, 0 when undiscovered. */
    public int getAspectPoolFor(String player, Aspect aspect) {
        return getAspectsDiscovered(player).getAmount(aspect);
    }

    /**
     * Adds points (negative amounts spend them) and discovers the aspect if it was not known. A
     * pool never drops below 0. Returns false only when there is no aspect to add to.
     */
    public boolean addAspectPool(String player, Aspect aspect, short amount) {
        if (aspect == null) return false;
        AspectList pools = getAspectsDiscovered(player);
        pools.aspects.put(aspect, Math.max(0, pools.getAmount(aspect) + amount));
        return true;
    }

    /** Sets the pool to exactly the amount, discovering the aspect if needed. */
    public void setAspectPool(String player, Aspect aspect, short amount) {
        if (aspect != null) getAspectsDiscovered(player).aspects.put(aspect, Math.max(0, (int) amount));
    }

    /** Every player knows the primals from the start; missing ones are added with empty pools. */
    public void addDiscoveredPrimalAspects(String player) {
        AspectList pools = getAspectsDiscovered(player);
        for (Aspect primal : Aspect.getPrimalAspects()) {
            if (!pools.aspects.containsKey(primal)) pools.aspects.put(primal, 0);
        }
    }
}

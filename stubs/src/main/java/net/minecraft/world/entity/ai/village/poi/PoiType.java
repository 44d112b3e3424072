// Stand-in for net.minecraft.world.entity.ai.village.poi.PoiType (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

/** A point-of-interest type: the block states that are such a point, and how many villagers may claim one. */
public class PoiType {
    public final Set<BlockState> matchingStates;
    public final int maxTickets;
    public final int validRange;

    public PoiType(Set<BlockState> matchingStates, int maxTickets, int validRange) {
        this.matchingStates = Set.copyOf(matchingStates);
        this.maxTickets = maxTickets;
        this.validRange = validRange;
    }

    public Set<BlockState> matchingStates() {
        return matchingStates;
    }

    public int maxTickets() {
        return maxTickets;
    }

    public int validRange() {
        return validRange;
    }

    public boolean is(BlockState state) {
        return matchingStates.contains(state);
    }
}

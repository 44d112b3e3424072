// Stand-in for net.neoforged.neoforge.event.village.VillagerTradesEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.event.village;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.neoforged.bus.api.Event;

import java.util.List;

/** Posted once per profession so that trades (by level 1 to 5) can be added. */
public class VillagerTradesEvent extends Event {
    public Int2ObjectMap<List<VillagerTrades.ItemListing>> trades;
    public VillagerProfession type;

    public VillagerTradesEvent(Int2ObjectMap<List<VillagerTrades.ItemListing>> trades, VillagerProfession type) {
        this.trades = trades;
        this.type = type;
    }

    public Int2ObjectMap<List<VillagerTrades.ItemListing>> getTrades() {
        return trades;
    }

    public VillagerProfession getType() {
        return type;
    }
}

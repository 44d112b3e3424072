// Stand-in for net.neoforged.neoforge.event.LootTableLoadEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.event;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted for each loot table as it is loaded; the table may be edited or replaced, cancelling empties it. */
public class LootTableLoadEvent extends Event implements ICancellableEvent {
    public HolderLookup.Provider registries;
    public ResourceLocation name;
    public LootTable table;

    public LootTableLoadEvent(HolderLookup.Provider registries, ResourceLocation name, LootTable table) {
        this.registries = registries;
        this.name = name;
        this.table = table;
    }

    public HolderLookup.Provider getRegistries() {
        return registries;
    }

    public ResourceLocation getName() {
        return name;
    }

    public LootTable getTable() {
        return table;
    }

    public void setTable(LootTable table) {
        this.table = table;
    }
}

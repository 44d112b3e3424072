// Stand-in for net.neoforged.neoforge.data.event.GatherDataEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.data.event;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.DataGenerator;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus when data generation runs: mods add their providers to the generator. */
public class GatherDataEvent extends Event implements IModBusEvent {
    public final DataGenerator generator;
    public final CompletableFuture<HolderLookup.Provider> lookupProvider;
    public final boolean server;
    public final boolean client;

    public GatherDataEvent(DataGenerator generator, CompletableFuture<HolderLookup.Provider> lookupProvider,
            boolean server, boolean client) {
        this.generator = generator;
        this.lookupProvider = lookupProvider;
        this.server = server;
        this.client = client;
    }

    public DataGenerator getGenerator() {
        return generator;
    }

    public CompletableFuture<HolderLookup.Provider> getLookupProvider() {
        return lookupProvider;
    }

    public boolean includeServer() {
        return server;
    }

    public boolean includeClient() {
        return client;
    }
}

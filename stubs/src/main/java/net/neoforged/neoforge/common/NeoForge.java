// Stand-in for net.neoforged.neoforge.common.NeoForge (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}

// Stand-in for net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/** Registers how tooltip data of each class becomes a client tooltip part. */
public class RegisterClientTooltipComponentFactoriesEvent extends Event implements IModBusEvent {
    public static final Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> FACTORIES =
            new HashMap<>();

    public RegisterClientTooltipComponentFactoriesEvent() {
    }

    @SuppressWarnings("unchecked")
    public <T extends TooltipComponent> void register(Class<T> type,
            Function<? super T, ? extends ClientTooltipComponent> factory) {
        FACTORIES.put(type, (Function<TooltipComponent, ClientTooltipComponent>) factory);
    }
}

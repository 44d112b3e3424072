// Stand-in for net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Adds key mappings to the options (they then show in the controls screen and are saved). */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    public final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void register(KeyMapping key) {
        KeyMapping[] grown = java.util.Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
        grown[grown.length - 1] = key;
        options.keyMappings = grown;
    }
}

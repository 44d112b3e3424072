// Stand-in for net.neoforged.neoforge.capabilities.ICapabilityProvider (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.capabilities;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    @Nullable
    T getCapability(O object, C context);
}

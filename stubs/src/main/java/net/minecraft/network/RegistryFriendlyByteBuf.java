// Stand-in for net.minecraft.network.RegistryFriendlyByteBuf (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

import java.util.function.Function;

/** A buffer that also carries the registries, so that stream codecs can write registry entries by number. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(FriendlyByteBuf source, RegistryAccess registryAccess) {
        super(source);
        this.registryAccess = registryAccess;
    }

    /** A new empty buffer with the registries. */
    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) {
        super();
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public static Function<FriendlyByteBuf, RegistryFriendlyByteBuf> decorator(RegistryAccess registryAccess) {
        return buf -> new RegistryFriendlyByteBuf(buf, registryAccess);
    }
}

// Stand-in for net.minecraft.core.RegistrationInfo (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.core;

/** Where a registry entry came from; the stand-in keeps no more than that it exists. */
public record RegistrationInfo(java.util.Optional<String> knownPackInfo) {
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo(java.util.Optional.empty());
}

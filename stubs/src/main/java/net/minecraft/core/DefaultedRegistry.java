// Stand-in for net.minecraft.core.DefaultedRegistry (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

/** A registry whose lookups of unknown ids give its default entry (air, pig...) instead of null. */
public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation getDefaultKey();
}

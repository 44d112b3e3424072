// Stand-in for net.minecraft.stats.Stats (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

/** Ids of the custom statistics players collect. */
public class Stats {
    public static final ResourceLocation DAMAGE_DEALT = ResourceLocation.withDefaultNamespace("damage_dealt");
    public static final ResourceLocation DAMAGE_TAKEN = ResourceLocation.withDefaultNamespace("damage_taken");
    public static final ResourceLocation DEATHS = ResourceLocation.withDefaultNamespace("deaths");
    public static final ResourceLocation MOB_KILLS = ResourceLocation.withDefaultNamespace("mob_kills");
    public static final ResourceLocation JUMP = ResourceLocation.withDefaultNamespace("jump");
}

// Stand-in for net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.carver;

/** A cave carver with its settings; the stand-in's flat world carves nothing. */
public class ConfiguredWorldCarver<WC> {
}

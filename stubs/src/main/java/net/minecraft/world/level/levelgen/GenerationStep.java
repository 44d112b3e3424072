// Stand-in for net.minecraft.world.level.levelgen.GenerationStep (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    /** The decoration steps, in the order features are placed. */
    public enum Decoration {
        RAW_GENERATION, LAKES, LOCAL_MODIFICATIONS, UNDERGROUND_STRUCTURES, SURFACE_STRUCTURES, STRONGHOLDS,
        UNDERGROUND_ORES, UNDERGROUND_DECORATION, FLUID_SPRINGS, VEGETAL_DECORATION, TOP_LAYER_MODIFICATION;

        public String getName() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}

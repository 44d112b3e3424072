// Stand-in for net.minecraft.data.worldgen.DimensionTypes (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.data.worldgen;

import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;

/** The vanilla dimension types, registered before the datapack's are read. */
public class DimensionTypes {
    public static void bootstrap(BootstrapContext<DimensionType> context) {
        context.register(BuiltinDimensionTypes.OVERWORLD, DimensionType.DEFAULT_OVERWORLD);
        context.register(BuiltinDimensionTypes.NETHER, DimensionType.DEFAULT_NETHER);
        context.register(BuiltinDimensionTypes.END, DimensionType.DEFAULT_END);
        context.register(BuiltinDimensionTypes.OVERWORLD_CAVES, DimensionType.DEFAULT_OVERWORLD);
    }
}

// Stand-in for net.minecraft.world.level.levelgen.Heightmap (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen;

import java.util.Locale;

import com.mojang.serialization.Codec;

/** Column heights; the stand-in's level computes them on demand from its blocks (see {@code Level.getHeight}). */
public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        public static final Codec<Types> CODEC = Codec.STRING.xmap(s -> valueOf(s.toUpperCase(Locale.ROOT)),
                t -> t.getSerializationKey());

        public String getSerializationKey() {
            return name();
        }

        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}

// Stand-in for net.minecraft.world.level.levelgen.placement.PlacementContext (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.Optional;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;

public class PlacementContext {
    public final WorldGenLevel level;
    public final ChunkGenerator generator;
    public final Optional<PlacedFeature> topFeature;

    public PlacementContext(WorldGenLevel level, ChunkGenerator generator, Optional<PlacedFeature> topFeature) {
        this.level = level;
        this.generator = generator;
        this.topFeature = topFeature;
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        return level.getHeight(type, x, z);
    }

    /**
     * These read the level only; Minecraft's context also limits this minimum and the depth below
     * by the chunk generator's own minimum and depth.
     */
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    public int getGenDepth() {
        return level.getHeight();
    }

    public WorldGenLevel getLevel() {
        return level;
    }

    public Optional<PlacedFeature> topFeature() {
        return topFeature;
    }

    public ChunkGenerator generator() {
        return generator;
    }
}

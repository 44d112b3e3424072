// Stand-in for net.minecraft.world.level.LevelReader (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends BlockAndTintGetter, BiomeManager.NoiseBiomeSource {
    boolean isClientSide();

    int getSeaLevel();

    DimensionType dimensionType();

    RegistryAccess registryAccess();

    FeatureFlagSet enabledFeatures();

    BiomeManager getBiomeManager();

    int getSkyDarken();

    /** The y just above the top block of the column that the heightmap type counts. */
    int getHeight(Heightmap.Types type, int x, int z);

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    default Holder<Biome> getBiome(BlockPos pos) {
        // Samples the noise biome at quarter coordinates directly, unlike Minecraft, which goes
        // through the seeded zoom of getBiomeManager().
        return getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    ChunkAccess getChunk(int x, int z);

    default ChunkAccess getChunk(int x, int z, net.minecraft.world.level.chunk.status.ChunkStatus status) {
        return getChunk(x, z, status, true);
    }

    default ChunkAccess getChunk(int x, int z, net.minecraft.world.level.chunk.status.ChunkStatus status, boolean nonnull) {
        // Ignores status and nonnull and always calls getChunk(x, z), unlike Minecraft, where a
        // false nonnull may give null.
        return getChunk(x, z);
    }

    default ChunkAccess getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean hasChunk(int x, int z) {
        // Always true in this stub, unlike Minecraft, which answers whether the chunk is loaded.
        return true;
    }

    boolean isUnobstructed(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.shapes.VoxelShape shape);

    default boolean isUnobstructed(net.minecraft.world.entity.Entity entity) {
        return isUnobstructed(entity, net.minecraft.world.phys.shapes.Shapes.create(entity.getBoundingBox()));
    }

    boolean noCollision(net.minecraft.world.entity.Entity entity, AABB box);

    default boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    default boolean noCollision(net.minecraft.world.entity.Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    default boolean isWaterAt(BlockPos pos) {
        return getFluidState(pos).is(net.minecraft.tags.FluidTags.WATER);
    }

    default boolean containsAnyLiquid(AABB box) {
        int x0 = (int) Math.floor(box.minX);
        int x1 = (int) Math.ceil(box.maxX);
        int y0 = (int) Math.floor(box.minY);
        int y1 = (int) Math.ceil(box.maxY);
        int z0 = (int) Math.floor(box.minZ);
        int z1 = (int) Math.ceil(box.maxZ);
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                for (int z = z0; z < z1; z++) {
                    if (!getBlockState(new BlockPos(x, y, z)).getFluidState().isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    default int getMaxLocalRawBrightness(BlockPos pos) {
        return getMaxLocalRawBrightness(pos, getSkyDarken());
    }

    default int getMaxLocalRawBrightness(BlockPos pos, int amount) {
        return getRawBrightness(pos, amount);
    }

    default float getPathfindingCostFromLightLevels(BlockPos pos) {
        return getMaxLocalRawBrightness(pos) / 15.0F;
    }

    default boolean hasChunkAt(int x, int z) {
        return hasChunk(x >> 4, z >> 4);
    }

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunkAt(pos.getX(), pos.getZ());
    }

    default boolean hasChunksAt(BlockPos from, BlockPos to) {
        return hasChunksAt(from.getX(), from.getY(), from.getZ(), to.getX(), to.getY(), to.getZ());
    }

    default boolean hasChunksAt(int x0, int y0, int z0, int x1, int y1, int z1) {
        // Checks only the y range against the build height, unlike Minecraft, which also checks
        // that the chunks over x and z are loaded.
        return y1 >= getMinBuildHeight() && y0 < getMaxBuildHeight();
    }

    default boolean hasChunksAt(int x0, int z0, int x1, int z1) {
        // Always true in this stub, unlike Minecraft, which checks each chunk in the range.
        return true;
    }
}

/*
 * Reads and rewrites the tainted_land biome in single 4x4-block quart columns of loaded chunks.
 * spread looks up the registered biome and passes it to setColumn. Because the biome manager may
 * report a neighbouring quart's biome for a block, setColumn replaces both the block's own column
 * and the one the manager samples. It refills the affected chunks so that only those columns
 * change, marks them for saving, and resends biomes to clients when a ServerLevel is available.
 * setColumnInChunk is a narrower variant that touches only the block's own column and sends
 * nothing.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

public final class TaintBiomes {
    public static final ResourceKey<Biome> TAINTED_LAND = ResourceKey.create(
        Registries.BIOME,
        ResourceLocation.fromNamespaceAndPath("tc4modern", "tainted_land"));

    public static boolean isTainted(ServerLevel level, BlockPos pos) {
        return level.getBiome(pos).is(TAINTED_LAND);
    }

    public static void spread(ServerLevel level, BlockPos pos) {
        // registryOrThrow and getHolderOrThrow throw when tainted_land is not registered.
        Holder.Reference<Biome> replacement = level.registryAccess()
            .registryOrThrow(Registries.BIOME)
            .getHolderOrThrow(TAINTED_LAND);
        setColumn(level, pos, replacement);
    }

    /**
     * The biome seen at a block may come from a neighbouring quart column, so both the block's own
     * quart column and the one the biome manager samples for it are replaced.
     */
    public static void setColumn(ServerLevel level, BlockPos pos, Holder<Biome> replacement) {
        // Quart coordinates here are block coordinates shifted right by 2.
        int columnX = QuartPos.fromBlock(pos.getX());
        int columnZ = QuartPos.fromBlock(pos.getZ());
        int[] sampled = new int[] {columnX, columnZ};
        // The substitute source records the quart x and z the manager asks it for, ignoring y. An
        // array is used because the lambda cannot assign captured locals.
        BiomeManager manager = level.getBiomeManager().withDifferentSource((x, y, z) -> {
            sampled[0] = x;
            sampled[1] = z;
            return replacement;
        });
        // The result is discarded; the call only serves to fill sampled.
        manager.getBiome(pos);

        // ChunkPos is used here just to hold a quart x,z pair. The set drops the second pair when
        // it equals the block's own column.
        LinkedHashSet<ChunkPos> columns = new LinkedHashSet<>();
        columns.add(new ChunkPos(columnX, columnZ));
        columns.add(new ChunkPos(sampled[0], sampled[1]));
        List<ChunkAccess> changed = new ArrayList<>();
        for (ChunkPos column : columns) {
            // QuartPos.toSection maps the quart column to the chunk that contains it.
            LevelChunk chunk = level.getChunk(QuartPos.toSection(column.x), QuartPos.toSection(column.z));
            // Returns the replacement at every height of the matching column and the chunk's
            // existing biome everywhere else, so the rest of the chunk keeps its biomes.
            chunk.fillBiomesFromNoise((x, y, z, sampler) ->
                x == column.x && z == column.z ? replacement : chunk.getNoiseBiome(x, y, z),
                level.getChunkSource().randomState().sampler());
            chunk.setUnsaved(true);
            // Both columns can fall in the same chunk, so the list keeps each chunk once for the
            // resend.
            if (!changed.contains(chunk)) changed.add(chunk);
        }
        // Send the changed biomes to clients tracking these chunks.
        level.getChunkSource().chunkMap.resendBiomesForChunks(changed);
    }

    /** Replaces only the block's own quart column within its chunk, without resending to clients. */
    public static void setColumnInChunk(WorldGenLevel world, BlockPos pos, Holder<Biome> replacement) {
        // The block's own quart column always lies in the chunk that contains the block, so one
        // chunk is enough.
        ChunkAccess chunk = world.getChunk(pos);
        int columnX = QuartPos.fromBlock(pos.getX());
        int columnZ = QuartPos.fromBlock(pos.getZ());
        chunk.fillBiomesFromNoise(
            (x, y, z, sampler) -> x == columnX && z == columnZ ? replacement : chunk.getNoiseBiome(x, y, z),
            world.getLevel().getChunkSource().randomState().sampler());
        chunk.setUnsaved(true);
    }

    /**
     * Uses the ServerLevel path when it can, so clients get the resend. Otherwise it repeats the
     * same two-column replacement through the WorldGenLevel without any resend.
     */
    public static void setColumn(WorldGenLevel world, BlockPos pos, Holder<Biome> replacement) {
        if (world instanceof ServerLevel server) {
            setColumn(server, pos, replacement);
            return;
        }

        int columnX = QuartPos.fromBlock(pos.getX());
        int columnZ = QuartPos.fromBlock(pos.getZ());
        int[] sampled = new int[] {columnX, columnZ};
        BiomeManager manager = world.getBiomeManager().withDifferentSource((x, y, z) -> {
            sampled[0] = x;
            sampled[1] = z;
            return replacement;
        });
        manager.getBiome(pos);

        LinkedHashSet<ChunkPos> columns = new LinkedHashSet<>(List.of(
            new ChunkPos(columnX, columnZ), new ChunkPos(sampled[0], sampled[1])));
        for (ChunkPos column : columns) {
            ChunkAccess chunk = world.getChunk(QuartPos.toSection(column.x), QuartPos.toSection(column.z));
            chunk.fillBiomesFromNoise(
                (x, y, z, sampler) -> x == column.x && z == column.z ? replacement : chunk.getNoiseBiome(x, y, z),
                world.getLevel().getChunkSource().randomState().sampler());
            chunk.setUnsaved(true);
        }
    }

    private TaintBiomes() {
    }
}

// Stand-in for net.minecraft.world.level.chunk.ChunkAccess (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * A 16-block-wide column of a level. The stand-in's level keeps blocks, block entities and per-column biomes itself;
 * a chunk is a view of its part of them.
 */
public abstract class ChunkAccess implements LevelHeightAccessor, BiomeManager.NoiseBiomeSource {
    public final Level level;
    public final ChunkPos chunkPos;
    public boolean unsaved;
    public final Map<Structure, StructureStart> structureStarts = new LinkedHashMap<>();
    public final Map<String, Object> standinData = new HashMap<>();

    public ChunkAccess(Level level, ChunkPos chunkPos) {
        this.level = level;
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public BlockState getBlockState(BlockPos pos) {
        // Minecraft reads only this chunk's sections, by local coordinates; this stub reads any
        // position from the level, even one outside the chunk.
        return level.getBlockState(pos);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return inside(pos) ? level.getBlockEntity(pos) : null;
    }

    public boolean inside(BlockPos pos) {
        return pos.getX() >> 4 == chunkPos.x && pos.getZ() >> 4 == chunkPos.z;
    }

    /** The block entities of this chunk, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        // Minecraft returns the chunk's own map; this stub builds a new one on each call.
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : level.blockEntities.values()) {
            if (inside(be.getBlockPos())) out.put(be.getBlockPos(), be);
        }
        return out;
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        return getBlockEntities().keySet();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    /** The biome of a quart cell (quart coordinates, as everywhere in biome code). */
    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return level.getNoiseBiome(x, y, z);
    }

    /** Sets the biome of each of this chunk's 4x4 quart columns to what the resolver gives for it. */
    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) {
        int minX = QuartPos.fromBlock(chunkPos.getMinBlockX()), minZ = QuartPos.fromBlock(chunkPos.getMinBlockZ());
        // Minecraft resolves every quart cell of every section; this stub samples each column
        // once, at sea level clamped into build height.
        int y = QuartPos.fromBlock(Math.max(getMinBuildHeight(), Math.min(getMaxBuildHeight() - 1, level.getSeaLevel())));
        for (int dx = 0; dx < 4; dx++) {
            for (int dz = 0; dz < 4; dz++) {
                Holder<Biome> biome = resolver.getNoiseBiome(minX + dx, y, minZ + dz, sampler);
                if (biome != null) level.setNoiseBiome(minX + dx, minZ + dz, biome);
            }
        }
        unsaved = true;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return structureStarts;
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        structureStarts.put(structure, start);
        unsaved = true;
    }

    public StructureStart getStartForStructure(Structure structure) {
        return structureStarts.get(structure);
    }

    public LevelChunkSection[] getSections() {
        LevelChunkSection[] sections = new LevelChunkSection[getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(this, getSectionYFromSectionIndex(i));
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return new LevelChunkSection(this, getSectionYFromSectionIndex(index));
    }

    public int getHighestSectionPosition() {
        // Minecraft gives the bottom of the highest non-empty section; this stub always gives the
        // top build height.
        return getMaxBuildHeight();
    }
}

/*
 * Adds maze rooms to a flat world, one chunk at a time. For each chunk, applyBiomeDecoration looks
 * up that chunk's maze cell. generate then seeds a Random for the chunk, picks a room builder from
 * the cell's feature number, and runs OuterGenCommon.processDecorations. It calls
 * OuterGenCommon.QUEUES.remove() in a finally block, so that step also runs when a builder throws.
 * The codec stores only the flat settings, and register adds it to the chunk-generator registry
 * under "outer_lands".
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Random;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.common.lib.world.dim.Cell;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class OuterChunkGenerator extends FlatLevelSource {
    public static final MapCodec<OuterChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            FlatLevelGeneratorSettings.CODEC.fieldOf("settings").forGetter(FlatLevelSource::settings)
    ).apply(instance, OuterChunkGenerator::new));

    public OuterChunkGenerator(FlatLevelGeneratorSettings settings) {
        super(settings);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.CHUNK_GENERATOR, helper -> helper.register(
                AlchemyContent.id("outer_lands"), CODEC
        ));
    }

    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        var pos = chunk.getPos();
        var cell = OuterMazeData.get(level.getLevel()).cell(pos.x, pos.z);
        // Chunks with no maze cell keep only the flat layers from the superclass.
        if (cell == null) {
            return;
        }
        generate(level, pos.x, pos.z, cell);
    }

    static void generate(WorldGenLevel level, int chunkX, int chunkZ, Cell cell) {
        // Per-chunk random derived from the world seed
        var random = new Random(level.getSeed());
        // Dividing by 2 and doubling clears the low bit, then adding 1 makes the multiplier odd.
        // For example, 10 becomes 11, and -7 becomes -3*2+1 = -5.
        var modX = random.nextLong() / 2L * 2L + 1L;
        var modZ = random.nextLong() / 2L * 2L + 1L;
        // The multiplications and the addition bind tighter than ^, so this is (x*modX + z*modZ) ^
        // seed. The same world seed and chunk always give the same layout.
        random.setSeed((long) chunkX * modX + (long) chunkZ * modZ ^ level.getSeed());
        try {
            // Every feature is built from the same base height.
            int y = 50;
            switch (cell.feature) {
                case 1 -> OuterGenPortal.generatePortal(level, random, chunkX, chunkZ, y, cell);
                // Features 2 to 5 share one boss-room builder. The default branch takes 0 and any
                // other unlisted value.
                case 2, 3, 4, 5 -> OuterGenBossRoom.generateRoom(level, random, chunkX, chunkZ, y, cell);
                case 6 -> OuterGenKeyRoom.generateRoom(level, random, chunkX, chunkZ, y, cell);
                case 7 -> OuterGenNestRoom.generateRoom(level, random, chunkX, chunkZ, y, cell);
                case 8 -> OuterGenLibraryRoom.generateRoom(level, random, chunkX, chunkZ, y, cell);
                default -> OuterGenPassage.generateDefaultPassage(level, random, chunkX, chunkZ, y, cell);
            }
            // Decorations are processed only after the room or passage itself has been placed.
            OuterGenCommon.processDecorations(level);
        } finally {
            OuterGenCommon.QUEUES.remove();
        }
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor level) {
        // Players spawn three blocks above the base height used by generate.
        return 53;
    }
}

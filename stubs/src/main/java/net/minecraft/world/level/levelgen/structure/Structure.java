// Stand-in for net.minecraft.world.level.levelgen.structure.Structure (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A kind of generated structure (a village, a fortress...): finds where it starts in a chunk and lays out its pieces. */
public abstract class Structure {
    /** The biomes the structure may start in (none when unset). */
    public HolderSet<Biome> biomes = HolderSet.direct(List.of());

    /**
     * Here biomes is a public field that stays empty until something sets it, unlike Minecraft,
     * where a structure takes its biome set from the settings given to its constructor.
     */
    public HolderSet<Biome> biomes() {
        return biomes;
    }

    public abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    /** The generation point, kept only when the biome at its position is a valid one. */
    public Optional<GenerationStub> findValidGenerationPoint(GenerationContext context) {
        return findGenerationPoint(context).filter(stub -> context.validBiome().test(context.biomeSource().getNoiseBiome(
                QuartPos.fromBlock(stub.position().getX()), QuartPos.fromBlock(stub.position().getY()),
                QuartPos.fromBlock(stub.position().getZ()), context.randomState().sampler())));
    }

    /** Lays the structure out from a chunk: its pieces if it finds a valid start there, else an invalid start. */
    public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
            RandomState randomState, StructureTemplateManager structureTemplateManager, long seed, ChunkPos chunkPos,
            int references, LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        GenerationContext context = new GenerationContext(registryAccess, chunkGenerator, biomeSource, randomState,
                structureTemplateManager, seed, chunkPos, heightAccessor, validBiome);
        Optional<GenerationStub> stub = findValidGenerationPoint(context);
        if (stub.isPresent() && !stub.get().pieces().isEmpty()) {
            return new StructureStart(this, chunkPos, references, stub.get().pieces());
        }
        return StructureStart.INVALID_START;
    }

    public static class GenerationContext {
        public final RegistryAccess registryAccess;
        public final ChunkGenerator chunkGenerator;
        public final BiomeSource biomeSource;
        public final RandomState randomState;
        public final StructureTemplateManager structureTemplateManager;
        public final WorldgenRandom random;
        public final long seed;
        public final ChunkPos chunkPos;
        public final LevelHeightAccessor heightAccessor;
        public final Predicate<Holder<Biome>> validBiome;

        public GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
                RandomState randomState, StructureTemplateManager structureTemplateManager, long seed, ChunkPos chunkPos,
                LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
            this.registryAccess = registryAccess;
            this.chunkGenerator = chunkGenerator;
            this.biomeSource = biomeSource;
            this.randomState = randomState;
            this.structureTemplateManager = structureTemplateManager;
            this.random = new WorldgenRandom(new LegacyRandomSource(0L));
            this.random.setLargeFeatureSeed(seed, chunkPos.x, chunkPos.z);
            this.seed = seed;
            this.chunkPos = chunkPos;
            this.heightAccessor = heightAccessor;
            this.validBiome = validBiome;
        }

        public RegistryAccess registryAccess() {
            return registryAccess;
        }

        public ChunkGenerator chunkGenerator() {
            return chunkGenerator;
        }

        public BiomeSource biomeSource() {
            return biomeSource;
        }

        public RandomState randomState() {
            return randomState;
        }

        public StructureTemplateManager structureTemplateManager() {
            return structureTemplateManager;
        }

        public WorldgenRandom random() {
            return random;
        }

        public long seed() {
            return seed;
        }

        public ChunkPos chunkPos() {
            return chunkPos;
        }

        public LevelHeightAccessor heightAccessor() {
            return heightAccessor;
        }

        public Predicate<Holder<Biome>> validBiome() {
            return validBiome;
        }
    }

    /**
     * Holds a finished list of pieces, while Minecraft's generation stub holds a generator that
     * fills a pieces builder only when the start is built.
     */
    public static class GenerationStub {
        public final BlockPos position;
        public final List<StructurePiece> pieces;

        public GenerationStub(BlockPos position, List<StructurePiece> pieces) {
            this.position = position;
            this.pieces = pieces;
        }

        public BlockPos position() {
            return position;
        }

        public List<StructurePiece> pieces() {
            return pieces;
        }
    }
}

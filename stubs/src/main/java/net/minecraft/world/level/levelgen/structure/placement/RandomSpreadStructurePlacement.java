// Stand-in for net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;

/** One start chunk per square region of {@code spacing} chunks, at a seeded spot at least {@code separation} from the next. */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    public final int spacing;
    public final int separation;
    public final RandomSpreadType spreadType;

    public RandomSpreadStructurePlacement(int spacing, int separation, RandomSpreadType spreadType, int salt) {
        super(salt);
        this.spacing = spacing;
        this.separation = separation;
        this.spreadType = spreadType;
    }

    public int spacing() {
        return spacing;
    }

    public int separation() {
        return separation;
    }

    /** The start chunk of the region that holds this chunk. */
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int regionX = Math.floorDiv(chunkX, spacing);
        int regionZ = Math.floorDiv(chunkZ, spacing);
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setSeed((long) regionX * 341873128712L + (long) regionZ * 132897987541L + seed + (long) salt);
        int range = spacing - separation;
        int x = spreadType.evaluate(random, range);
        int z = spreadType.evaluate(random, range);
        return new ChunkPos(regionX * spacing + x, regionZ * spacing + z);
    }

    @Override
    public boolean isPlacementChunk(long seed, int chunkX, int chunkZ) {
        ChunkPos pos = getPotentialStructureChunk(seed, chunkX, chunkZ);
        return pos.x == chunkX && pos.z == chunkZ;
    }
}

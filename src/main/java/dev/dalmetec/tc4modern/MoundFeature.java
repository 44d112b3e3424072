/*
 * Generates a buried mound structure during overworld world generation from a blueprint of block
 * placements read from a bundled JSON resource. The static BLUEPRINT is loaded when the class
 * initialises, and legacyState converts each legacy block id and metadata, so a missing or
 * malformed resource fails at class load rather than during placement. place picks a surface
 * position inside the chunk. valid checks the ground at five probe columns. build then sets every
 * placement and overwrites specific cells with randomised containers, a chest, two spawners and an
 * aura node.
 */
package dev.dalmetec.tc4modern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.registries.DeferredHolder;

final class MoundFeature extends Feature<NoneFeatureConfiguration> {
    /**
     * Offset from the build origin plus the state to set there; every entry built from the same
     * palette index holds the same BlockState object.
     */
    record Placement(int x, int y, int z, BlockState state) {}
    static final List<Placement> BLUEPRINT = load();

    MoundFeature() { super(NoneFeatureConfiguration.CODEC); }

    /**
     * Stairs take their facing from the low two bits and their half from bit 4: metadata 6 gives
     * 6&3=2, which is SOUTH, and 6&4=4, which is TOP. Ladders accept only metadata 5. For every
     * other id the metadata is ignored, and an unknown id throws, which aborts blueprint loading.
     */
    static BlockState legacyState(String id, int metadata) {
        if (id.equals("stone_stairs")) {
            BlockState stairs = Blocks.COBBLESTONE_STAIRS.defaultBlockState();
            Direction direction = switch (metadata & 3) {
                case 0 -> Direction.EAST;
                case 1 -> Direction.WEST;
                case 2 -> Direction.SOUTH;
                default -> Direction.NORTH;
            };
            return stairs.setValue(StairBlock.FACING, direction)
                    .setValue(StairBlock.HALF, (metadata & 4) == 0 ? Half.BOTTOM : Half.TOP);
        }
        if (id.equals("ladder")) {
            if (metadata != 5) throw new IllegalArgumentException("Unexpected legacy ladder metadata " + metadata);
            return Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.EAST);
        }
        Block block = switch (id) {
            case "air" -> Blocks.AIR;
            case "dirt" -> Blocks.DIRT;
            case "grass" -> Blocks.GRASS_BLOCK;
            case "cobblestone" -> Blocks.COBBLESTONE;
            case "mossy_cobblestone" -> Blocks.MOSSY_COBBLESTONE;
            case "iron_bars" -> Blocks.IRON_BARS;
            case "stonebrick" -> Blocks.CHISELED_STONE_BRICKS;
            case "tallgrass" -> Blocks.SHORT_GRASS;
            default -> throw new IllegalArgumentException("Unsupported original mound block " + id);
        };
        return block.defaultBlockState();
    }

    /**
     * Expects palette entries as [id, metadata] pairs and block entries as [x, y, z,
     * paletteIndex]; an index outside the palette throws from ArrayList.get. Both the parsed list
     * and the file's placement_count must equal 2441, and the result is an unmodifiable copy, so
     * the shared blueprint cannot be altered.
     */
    private static List<Placement> load() {
        try (var input = MoundFeature.class.getResourceAsStream(
                "/data/tc4modern/structures/mound.json")) {
            if (input == null) throw new IllegalStateException("Missing original mound blueprint");
            var root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            var palette = new ArrayList<BlockState>();
            for (JsonElement entry : root.getAsJsonArray("palette")) {
                JsonArray pair = entry.getAsJsonArray();
                palette.add(legacyState(pair.get(0).getAsString(), pair.get(1).getAsInt()));
            }
            var result = new ArrayList<Placement>();
            for (JsonElement entry : root.getAsJsonArray("blocks")) {
                JsonArray p = entry.getAsJsonArray();
                result.add(new Placement(
                        p.get(0).getAsInt(), p.get(1).getAsInt(), p.get(2).getAsInt(),
                        palette.get(p.get(3).getAsInt())));
            }
            if (result.size() != 2441 || root.get("placement_count").getAsInt() != 2441)
                throw new IllegalStateException("Incomplete original mound blueprint");
            return List.copyOf(result);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read original mound", ex);
        }
    }

    /**
     * Rejects origins where the structure would cross the build limits: origin.y-1 must be at or
     * above the minimum and origin.y+16 below the maximum. It then probes the centre column and
     * four corner columns, starting at height 9.
     */
    static boolean valid(WorldGenLevel level, BlockPos origin) {
        if (origin.getY() - 1 < level.getMinBuildHeight()
                || origin.getY() + 16 >= level.getMaxBuildHeight()) return false;
        for (var corner : new int[][] {{9, 9}, {0, 0}, {18, 0}, {18, 18}, {0, 18}}) {
            BlockPos pos = origin.offset(corner[0], 9, corner[1]);
            boolean ground = false;
            // Each column gets up to three positions. A filled block moves the probe up, and the
            // first empty one decides; for example, origin y 60 probes y 69, 70 and 71. The site
            // fails if all three are filled or if the block under the first empty one is not
            // stone, grass block or dirt.
            for (int tries = 0; tries <= 2; tries++) {
                if (!level.isEmptyBlock(pos)) {
                    pos = pos.above();
                    continue;
                }
                BlockState below = level.getBlockState(pos.below());
                // A snow layer or short grass on top is skipped, and the block beneath it is
                // tested instead.
                if (below.is(Blocks.SNOW) || below.is(Blocks.SHORT_GRASS))
                    below = level.getBlockState(pos.below(2));
                ground = below.is(Blocks.STONE)
                        || below.is(Blocks.GRASS_BLOCK) || below.is(Blocks.DIRT);
                break;
            }
            if (!ground) return false;
        }
        return true;
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!WorldgenConfig.structures()) return false;
        WorldGenLevel level = context.level();
        if (!level.getLevel().dimension().equals(Level.OVERWORLD)
                || level.getLevel().getChunkSource().getGenerator()
                instanceof FlatLevelSource) return false;
        // Clearing the low four bits gives the chunk's base coordinate, and nextInt(14) keeps the
        // anchor at offsets 0 to 13 inside that chunk.
        BlockPos anchor = new BlockPos(
                (context.origin().getX() & ~15) + context.random().nextInt(14), 0,
                (context.origin().getZ() & ~15) + context.random().nextInt(14));
        // Lowering by 9 puts blueprint height 9 at the surface height, which is where valid starts
        // its probes.
        BlockPos origin = level.getHeightmapPos(
                Heightmap.Types.WORLD_SURFACE_WG, anchor).below(9);
        return build(level, origin, context.random());
    }

    /**
     * Can be called directly with any origin. When valid fails it returns false without changing
     * any block; otherwise it always places the structure and returns true.
     */
    static boolean build(WorldGenLevel level, BlockPos origin, RandomSource random) {
        if (!valid(level, origin)) return false;
        // Flag 3 both notifies neighbours and sends the change to clients. The blueprint must go
        // first because the cells set below overwrite parts of it.
        for (Placement block : BLUEPRINT) {
            level.setBlock(origin.offset(block.x, block.y, block.z), block.state, 3);
        }

        for (int z : new int[] {7, 11}) {
            float damage = random.nextFloat();
            // A roll below 0.1 gives tier 2, below 0.33 gives tier 1, and anything else gives 0.
            // For example, 0.2 gives tier 1, which is then used as the index into the chosen list.
            int tier = damage < 0.1 ? 2 : damage < 0.33 ? 1 : 0;
            // Picks crates about 30% of the time and urns otherwise; this roll uses the level's
            // random rather than the passed one.
            List<DeferredHolder<Block, Block>> crate = level.getRandom().nextFloat() < 0.3
                    ? OuterLoot.CRATES : OuterLoot.URNS;
            level.setBlock(origin.offset(9, 1, z), crate.get(tier).get().defaultBlockState(), 3);
        }

        boolean trap = random.nextInt(3) == 0;
        BlockPos chestPos = origin.offset(10, 1, 9);
        level.setBlock(chestPos, trap
                ? Blocks.TRAPPED_CHEST.defaultBlockState() : Blocks.CHEST.defaultBlockState(), 3);
        // A trapped chest also gets TNT two blocks below it.
        if (trap) level.setBlock(origin.offset(10, -1, 9), Blocks.TNT.defaultBlockState(), 3);
        // The block entity exists only once the chest block is set, so loot is assigned after
        // placement. One chest in five uses the hilltop_stones table and the rest use the vanilla
        // simple dungeon table, seeded from the same random.
        if (level.getBlockEntity(chestPos) instanceof RandomizableContainerBlockEntity chest) {
            ResourceKey<LootTable> table = random.nextInt(5) == 0
                    ? ResourceKey.create(
                            Registries.LOOT_TABLE,
                    AlchemyContent.id("chests/hilltop_stones"))
                    : BuiltInLootTables.SIMPLE_DUNGEON;
            chest.setLootTable(table, random.nextLong());
        }

        for (int z : new int[] {4, 14}) {
            BlockPos spawnerPos = origin.offset(4, 5, z);
            level.setBlock(spawnerPos, Blocks.SPAWNER.defaultBlockState(), 3);
            // The spawner at z 4 gets skeletons and the one at z 14 gets zombies.
            if (level.getBlockEntity(spawnerPos) instanceof SpawnerBlockEntity spawner) {
                spawner.setEntityId(z == 4 ? EntityType.SKELETON
                                : EntityType.ZOMBIE, random);
            }
        }

        // Places an aura node above the chest area, at blueprint offset (9, 8, 9).
        AuraNodeFeature.createRandomNodeAt(level, origin.offset(9, 8, 9),
                random, false, true, false);
        return true;
    }
}

/*
 * Checks the mod's world content on a running server: ores and crystal clusters, sapling and plant
 * growth, the two TerraBlender biome regions, generated structures, village wizard towers, loot,
 * ore retrogen and the audit flags. Most helpers read or edit the level inside
 * Launcher.onServerThread and hand a plain value back, so the assertions run on returned results.
 * The tests work at coordinates far apart from one another, so blocks set by one test don't fall
 * inside another test's scan box. The audit helper ends the game, so it calls Launcher.start again
 * to leave a fresh world for later tests.
 */
package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.phys.AABB;

import standin.Launcher;
import terrablender.api.RegionType;
import terrablender.api.Regions;

/** The worldgen and structure jobs, as a player finds them in a new world. */
class WorldgenJobsTest {
    /**
     * Runs once before the first test. Every test below reaches the level through Play, so a
     * server must already be up.
     */
    @BeforeAll
    static void start() {
        // The same flag that audit passes through as its client argument.
        Launcher.start(false);
    }

    /**
     * Looks up a namespaced id such as tc4modern:fire_crystal_cluster in the block registry.
     */
    static Block block(String id) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
    }

    static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    /**
     * Turns a state into its block's registry key, such as minecraft:air. The tests compare blocks
     * by this string, so states of one block with different properties count as the same block.
     */
    static String id(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    /** Counts the blocks of a box by id. */
    static Map<String, Integer> census(BlockPos from, BlockPos to) {
        // betweenClosed includes both corners. The box 640..671 by -64..62 therefore counts 32 ×
        // 127 × 32 = 130048 blocks. The merge gives 1 to an id on its first sighting and adds 1 on
        // every later sighting.
        return Launcher.onServerThread(() -> {
            Map<String, Integer> count = new HashMap<>();
            for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
                count.merge(id(Play.level().getBlockState(pos)), 1, Integer::sum);
            }
            return count;
        });
    }

    /** The first position of a box (scanned x, z, then y) whose block passes the test, or null. */
    static BlockPos find(BlockPos from, BlockPos to, Predicate<BlockState> test) {
        return Launcher.onServerThread(() -> {
            for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
                if (test.test(Play.level().getBlockState(pos))) {
                    // betweenClosed hands out one mutable position that it reuses for every step,
                    // so the match is copied before the loop moves that position on.
                    return pos.immutable();
                }
            }
            return null;
        });
    }

    /**
     * An open square of grass at y 63 with air up to y 100. The chunks around it are generated first, so that no tree
     * of a neighbour chunk grows into it later.
     */
    static void clearGround(BlockPos centre, int radius) {
        // Reading one block per 16 steps loads or generates each chunk column from two chunks
        // outside the square to two chunks past its far side. For radius 12, x runs -44, -28, -12,
        // 4, 20, 36.
        Launcher.onServerThread(() -> {
            for (int x = -radius - 32; x <= radius + 32; x += 16) {
                for (int z = -radius - 32; z <= radius + 32; z += 16) {
                    Play.level().getBlockState(centre.offset(x, 0, z));
                }
            }
            // Writes a column for each position of the (2·radius+1)² square: stone at y 55–59,
            // dirt at 60–62, grass at 63 and air from 64 to 100.
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    for (int y = 55; y <= 100; y++) {
                        BlockPos pos = new BlockPos(centre.getX() + x, y, centre.getZ() + z);
                        BlockState state = y < 60 ? Blocks.STONE.defaultBlockState() : y < 63 ? Blocks.DIRT.defaultBlockState()
                                : y == 63 ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState();
                        // Flag 2 sends the change to clients without notifying neighbours, so the
                        // edit doesn't set off updates in the blocks around it.
                        Play.level().setBlock(pos, state, 2);
                    }
                }
            }
        });
    }

    /** Random ticks for a block, as the level gives them, until the block changes (at most n). */
    static BlockState randomTicks(BlockPos pos, int n) {
        return Launcher.onServerThread(() -> {
            var level = Play.level();
            BlockState start = level.getBlockState(pos);
            // Block states are shared instances, so == tells whether the block has changed. The
            // loop stops at the first change, such as a sapling turning into a log. Each tick is
            // applied to the starting state.
            for (int i = 0; i < n && level.getBlockState(pos) == start; i++) {
                start.randomTick(level, pos, level.random);
            }
            // Returns the state at the end. If no change came within n ticks, this is still the
            // starting state.
            return level.getBlockState(pos);
        });
    }

    static List<ItemEntity> dropsNear(BlockPos pos) {
        // Unlike the other helpers, this one reads the level from the calling thread. The box is
        // the block grown by 3 on each side, a 7×7×7 cube.
        return Play.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(3));
    }

    static BlockPos biome(ResourceKey<Biome> key) {
        // Searches outward from (0, 64, 0) up to 12800 blocks, sampling every 32 blocks across and
        // every 64 up. The first element of the result pair is the position found.
        var found = Launcher.onServerThread(() -> Play.level().findClosestBiome3d(h -> h.is(key), new BlockPos(0, 64, 0), 12800, 32, 64));
        assertNotNull(found, "no " + key.location() + " within 12800 blocks");
        return found.getFirst();
    }

    /** A new chunk's underground holds cinnabar, amber and infused stones; a shard ore mined drops its shards. */
    @Test
    void oresGenerateAndDropShards() {
        // The box is two chunks by two chunks of underground, from the bottom of the world up to
        // just below sea level.
        var count = census(new BlockPos(640, -64, 640), new BlockPos(671, 62, 671));
        assertTrue(count.getOrDefault("tc4modern:cinnabar_ore", 0) > 0, count.toString());
        assertTrue(count.getOrDefault("tc4modern:amber_ore", 0) > 0, count.toString());
        // The test needs at least four different kinds of infused stone, not four blocks of one
        // kind.
        long kinds = count.keySet().stream().filter(k -> k.endsWith("_infused_stone")).count();
        assertTrue(kinds >= 4, "infused stone kinds: " + count);
        BlockPos ore = find(new BlockPos(640, -60, 640), new BlockPos(671, 62, 671), s -> id(s).equals("tc4modern:fire_infused_stone"));
        assertNotNull(ore);
        Play.hold(new ItemStack(Items.IRON_PICKAXE));
        // The pickaxe is held so that the ore can drop its shards.
        assertTrue(Play.breakBlock(ore));
        var drops = dropsNear(ore);
        assertTrue(drops.stream().anyMatch(e -> e.getItem().is(item("tc4modern:fire_shard"))), drops.toString());

        // A cluster whose support is broken drops its shards once.
        BlockPos cluster = new BlockPos(700, 120, 700);
        // The cluster stands at y 120, above the generated ground, with one stone block under it
        // as its only support.
        int[] shards = Launcher.onServerThread(() -> {
            BlockState state = block("tc4modern:fire_crystal_cluster").defaultBlockState();
            Play.level().setBlock(cluster.below(), Blocks.STONE.defaultBlockState(), 3);
            Play.level().setBlock(cluster, state, 3);
            // This is the expected yield, worked out with no block entity before the support goes.
            // Flag 3 on the removal below notifies the cluster, and the second figure sums the
            // shards that then lie within 3 blocks.
            int loot = Block.getDrops(state, Play.level(), cluster, null).stream().mapToInt(ItemStack::getCount).sum();
            Play.level().setBlock(cluster.below(), Blocks.AIR.defaultBlockState(), 3);
            return new int[] {loot, dropsNear(cluster).stream().map(ItemEntity::getItem)
                    .filter(s -> s.is(item("tc4modern:fire_shard"))).mapToInt(ItemStack::getCount).sum()};
        });
        assertEquals("minecraft:air", id(Play.level().getBlockState(cluster)));
        // Equal totals mean the shards came down as one drop set, neither missing nor doubled.
        assertEquals(shards[0], shards[1], "one drop set of shards");
    }

    /** A planted greatwood sapling and a silverwood sapling grow into their trees; cinderpearl stands on sand. */
    @Test
    void saplingsGrowIntoMagicalTrees() {
        BlockPos greatwood = new BlockPos(3000, 64, 3000);
        // Radius 12 gives a 25×25 clearing with air up to y 100. The tree grows into empty space
        // and its leaves aren't mixed with generated ones.
        clearGround(greatwood, 12);
        Play.set(greatwood, block("tc4modern:greatwood_sapling").defaultBlockState());
        // The sapling's own position turns into a log once the tree has grown. 20000 random ticks
        // is the upper limit.
        assertEquals("tc4modern:greatwood_log", id(randomTicks(greatwood, 20000)));
        // Counts leaves within a 17×31×17 box standing on the sapling's position.
        assertTrue(census(greatwood.offset(-8, 0, -8), greatwood.offset(8, 30, 8)).getOrDefault("tc4modern:greatwood_leaves", 0) > 50);

        BlockPos silverwood = new BlockPos(3100, 64, 3000);
        clearGround(silverwood, 8);
        Play.set(silverwood, block("tc4modern:silverwood_sapling").defaultBlockState());
        assertEquals("tc4modern:silverwood_log", id(randomTicks(silverwood, 20000)));
        var tree = census(silverwood.offset(-6, 0, -6), silverwood.offset(6, 20, 6));
        assertTrue(tree.getOrDefault("tc4modern:silverwood_leaves", 0) > 20, tree.toString());

        BlockPos pearl = new BlockPos(3200, 64, 3000);
        clearGround(pearl, 2);
        // Sand goes under the cinderpearl before it is placed. The item is then used on the top
        // face of that sand, so the plant lands at the position above.
        Play.set(pearl.below(), Blocks.SAND.defaultBlockState());
        Play.hold(new ItemStack(item("tc4modern:cinderpearl")));
        Play.useOn(pearl.below(), Direction.UP);
        assertEquals("tc4modern:cinderpearl", id(Play.level().getBlockState(pearl)));
        BlockPos leaf = pearl.east();
        Play.set(leaf.below(), Blocks.SAND.defaultBlockState());
        Play.set(leaf, block("tc4modern:shimmerleaf").defaultBlockState());
        // The stone changes a neighbouring block after the shimmerleaf is set. The assertion then
        // checks that the shimmerleaf still stands on its sand.
        Play.set(leaf.north(), Blocks.STONE.defaultBlockState());
        assertEquals("tc4modern:shimmerleaf", id(Play.level().getBlockState(leaf)), "shimmerleaf stands on sand");
    }

    /** The magical forest is in the world with its trees; a mana bean planted under a log grows a pod that drops beans. */
    @Test
    void magicalForestGrowsManaPods() {
        BlockPos forest = biome(MagicalForestContent.BIOME);
        // & ~15 rounds a coordinate down to the corner of its chunk. For example, 37 becomes 32
        // and -5 becomes -16. The census then spans 48 blocks on each axis, covering the found
        // chunk and one chunk to each side, from y 60 to 110.
        BlockPos corner = new BlockPos(forest.getX() & ~15, 60, forest.getZ() & ~15);
        var count = census(corner.offset(-16, 0, -16), corner.offset(31, 50, 31));
        assertTrue(count.getOrDefault("tc4modern:greatwood_log", 0) + count.getOrDefault("tc4modern:silverwood_log", 0) > 0, count.toString());

        BlockPos log = new BlockPos(forest.getX(), 70, forest.getZ());
        Play.set(log, block("tc4modern:greatwood_log").defaultBlockState());
        // The space under the log is emptied so that the bean used on its bottom face has room to
        // place a pod there.
        Play.set(log.below(), Blocks.AIR.defaultBlockState());
        Play.hold(new ItemStack(item("tc4modern:mana_bean")));
        Play.useOn(log, Direction.DOWN);
        BlockPos pod = log.below();
        assertEquals("tc4modern:mana_pod", id(Play.level().getBlockState(pod)));
        // randomTicks stops at the first change of state, so each round advances the pod at most
        // one age. Seven rounds take it from age 0 to age 7.
        for (int i = 0; i < 7; i++) {
            randomTicks(pod, 2000);
        }
        assertEquals(7, Play.level().getBlockState(pod).getValue(ManaPodBlock.AGE));
        // The pod is broken with an empty hand.
        Play.hold(ItemStack.EMPTY);
        Play.breakBlock(pod);
        var beans = dropsNear(pod).stream().map(ItemEntity::getItem).filter(s -> s.is(item("tc4modern:mana_bean"))).toList();
        assertFalse(beans.isEmpty());
        // A single bean is taken so that eating it must leave an empty stack.
        ItemStack bean = beans.get(0).copyWithCount(1);
        assertNotNull(ManaBeanItem.aspect(bean), "the bean carries an aspect");
        ItemStack left = Launcher.onServerThread(() -> bean.finishUsingItem(Play.level(), Play.player()));
        assertTrue(left.isEmpty(), "eaten");

        // A pod (age 3 drops one bean) whose log is broken drops its bean once.
        Play.set(pod, block("tc4modern:mana_pod").defaultBlockState().setValue(ManaPodBlock.AGE, 3));
        int dropped = Launcher.onServerThread(() -> {
            // Sums the counts of bean stacks within 3 blocks of a position. It is used before and
            // after within one server-thread call, so no tick passes in between and the difference
            // comes only from removing the log.
            ToLongFunction<BlockPos> onGround = p -> dropsNear(p).stream().map(ItemEntity::getItem)
                    .filter(s -> s.is(item("tc4modern:mana_bean"))).mapToLong(ItemStack::getCount).sum();
            long before = onGround.applyAsLong(pod);
            // Flag 3 notifies the pod that its log is gone.
            Play.level().setBlock(log, Blocks.AIR.defaultBlockState(), 3);
            return (int) (onGround.applyAsLong(pod) - before);
        });
        assertEquals("minecraft:air", id(Play.level().getBlockState(pod)));
        assertEquals(1, dropped, "one bean");
    }

    /**
     * The magical forest and the Tainted Land come into the overworld as TerraBlender regions with the configured
     * weights: the forest region puts the magical forest where plain forest would be, the taint region keeps its host
     * biomes on either side of the tainted band.
     */
    @Test
    void biomesComeAsTerraBlenderRegions() {
        // The names of every overworld region registered with TerraBlender.
        var names = Regions.get(RegionType.OVERWORLD).stream().map(r -> r.name.toString()).toList();
        assertTrue(names.contains("tc4modern:magical_forest") && names.contains("tc4modern:tainted_land"), names.toString());
        // The cast expects the level's generator to use a multi-noise biome source.
        var source = (MultiNoiseBiomeSource) Play.level().getChunkSource().getGenerator().getBiomeSource();
        var regions = source.regions();
        // Entry 0 is the vanilla region, so the two mod regions are entries 1 and 2.
        assertEquals(3, regions.size(), "vanilla and the two regions");
        Set<Integer> weights = new HashSet<>();
        Set<String> forest = new HashSet<>(), taint = new HashSet<>();
        for (var region : regions.subList(1, 3)) {
            weights.add(region.getFirst());
            // Each region is a pair of its weight and its climate parameter list. Here the list is
            // reduced to the ids of the biomes it places.
            var biomes = region.getSecond().values().stream().map(p -> p.getSecond().unwrapKey().orElseThrow().location().toString()).toList();
            (biomes.contains("tc4modern:magical_forest") ? forest : taint).addAll(biomes);
        }
        // Compared as sets, so if both configured weights were equal the set would hold one value
        // and still match.
        assertEquals(Set.of(WorldgenConfig.forestWeight(), WorldgenConfig.taintWeight()), weights);
        assertFalse(forest.contains("minecraft:forest"), "forest replaced");
        assertTrue(taint.contains("tc4modern:tainted_land") && taint.contains("minecraft:plains"), "host keeps its flanks");
    }

    /** The Tainted Land is in the world, with taint and fibres on its ground. */
    @Test
    void taintedLandHasTaint() {
        BlockPos land = biome(TaintBiomes.TAINTED_LAND);
        // Rounded to the chunk corner as in the forest test. The census covers 80 blocks on each
        // axis (five chunks) from y 55 to 95.
        BlockPos corner = new BlockPos(land.getX() & ~15, 55, land.getZ() & ~15);
        var count = census(corner.offset(-32, 0, -32), corner.offset(47, 40, 47));
        assertTrue(count.getOrDefault("tc4modern:taint_fibres", 0) > 0, count.toString());
        assertTrue(count.getOrDefault("tc4modern:taint", 0) > 0, count.toString());
    }

    /**
     * A stretch of new land holds obsidian totems (a charged one hosting a node), mounds (two spawners, a loot
     * chest, urns or crates, a node) and eldritch rings (altar under obelisks); a hilltop shrine is built on a hill
     * (as /place feature places it: the flat stand-in terrain has no hills) and refused on low ground.
     */
    @Test
    void structuresStandInTheLand() {
        // A 320×320 block area from y 50 to 100, searched for each structure in turn.
        BlockPos from = new BlockPos(-1600, 50, -1600), to = new BlockPos(-1281, 100, -1281);
        BlockPos totem = find(from, to, s -> id(s).equals("tc4modern:charged_obsidian_totem"));
        assertNotNull(totem, "no charged totem");
        assertTrue(Play.level().getBlockEntity(totem) instanceof AuraNodeEntity, "the charged totem hosts a node");
        assertEquals("tc4modern:obsidian_totem", id(Play.level().getBlockState(totem.below())));

        BlockPos altar = find(from, to, s -> id(s).equals("tc4modern:eldritch_altar"));
        assertNotNull(altar, "no eldritch ring");
        // The obelisk sits two blocks above the altar.
        assertEquals("tc4modern:eldritch_obelisk", id(Play.level().getBlockState(altar.above(2))));

        BlockPos urn = find(from, to, s -> id(s).startsWith("tc4modern:loot_urn") || id(s).startsWith("tc4modern:loot_crate"));
        assertNotNull(urn, "no mound");
        // A 33×21×33 box around the first urn or crate found, which the mound's two spawners and
        // its single chest must fall within.
        var mound = census(urn.offset(-16, -8, -16), urn.offset(16, 12, 16));
        assertEquals(2, mound.getOrDefault("minecraft:spawner", 0), mound.toString());
        assertEquals(1, mound.getOrDefault("minecraft:chest", 0) + mound.getOrDefault("minecraft:trapped_chest", 0), mound.toString());
        assertTrue(mound.getOrDefault("tc4modern:aura_node", 0) > 0, mound.toString());

        BlockPos hill = new BlockPos(-3000, 89, -3000);
        var feature = Play.level().registryAccess().registryOrThrow(Registries.CONFIGURED_FEATURE)
                .get(ResourceLocation.parse("tc4modern:hilltop_stones"));
        var generator = Play.level().getChunkSource().getGenerator();
        // After clearing, the ground here is grass at y 63. The attempt at y 64 sits on low ground
        // and must be refused.
        clearGround(hill, 8);
        assertFalse(Launcher.onServerThread(() -> feature.place(Play.level(), generator, Play.level().random, hill.atY(64))),
                "refused below y 85");
        Launcher.onServerThread(() -> {
            // Fills y 64 to 88 with stone over the 17×17 square, so the surface is at y 88 and
            // placement at y 89 stands on it.
            for (BlockPos pos : BlockPos.betweenClosed(hill.offset(-8, -25, -8), hill.offset(8, -1, 8))) {
                Play.level().setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
            }
        });
        assertTrue(Launcher.onServerThread(() -> feature.place(Play.level(), generator, Play.level().random, hill)));
        // The shrine puts a spawner at its base, a chest two blocks up and a node five blocks up.
        assertEquals("minecraft:spawner", id(Play.level().getBlockState(hill)));
        assertTrue(Play.level().getBlockEntity(hill.above(2)) instanceof ChestBlockEntity);
        assertEquals("tc4modern:aura_node", id(Play.level().getBlockState(hill.above(5))));

        BlockPos ground = new BlockPos(-3050, 63, -3050);
        clearGround(ground, 1);
        Play.set(ground.above(5), Blocks.STONE.defaultBlockState());
        // RandomSource.create(2) gives a fixed seed, so the same totems are built on every run.
        // The stone at y 68 is the block over them that must stay.
        assertTrue(Launcher.onServerThread(() -> ObsidianTotems.TotemFeature.build(Play.level(), ground, net.minecraft.util.RandomSource.create(2))));
        assertEquals("minecraft:stone", id(Play.level().getBlockState(ground.above(5))), "a block over four plain totems stays");
    }

    /**
     * Plains villages (assembled through the jigsaw as /place structure does; the stand-in places no structures
     * while generating) come with the wizard's tower, whose wizard villager offers the mod's trades.
     */
    @Test
    void villagesHaveWizardTowers() {
        var level = Play.level();
        var village = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(ResourceLocation.parse("minecraft:village_plains"));
        var generator = level.getChunkSource().getGenerator();
        var start = Launcher.onServerThread(() -> {
            // Each attempt changes both the seed (7000 + seed) and the chunk, moving 16 chunks
            // east each time. The predicate b -> true accepts any biome.
            for (int seed = 0; seed < 40; seed++) {
                var made = village.generate(level.registryAccess(), generator, generator.getBiomeSource(),
                        level.getChunkSource().randomState(), level.getServer().getStructureManager(), 7000 + seed,
                        new ChunkPos(400 + seed * 16, 400), 0, level, b -> true);
                // Accepts the first start that has a jigsaw piece whose element is a village
                // building with its wizard flag set.
                if (made.getPieces().stream().anyMatch(p -> p instanceof PoolElementStructurePiece piece
                        && piece.getElement() instanceof VillagePoolElement building && building.wizard)) {
                    return made;
                }
            }
            return null;
        });
        assertNotNull(start, "no village with a wizard tower in 40 tries");
        var box = start.getBoundingBox();
        Launcher.onServerThread(() -> {
            // >> 4 turns block coordinates into chunk coordinates. A box from x 6400 to 6500
            // covers chunks 400 to 406. Each chunk is placed within its own full-height bounds.
            for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
                for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                    var chunk = new ChunkPos(cx, cz);
                    start.placeInChunk(level, level.structureManager(), generator, level.random,
                            new BoundingBox(chunk.getMinBlockX(), level.getMinBuildHeight(),
                                    chunk.getMinBlockZ(), chunk.getMaxBlockX(), level.getMaxBuildHeight(), chunk.getMaxBlockZ()), chunk);
                }
            }
        });
        // BoundingBox maxima are inclusive and AABB maxima are an outer edge, so 1 is added to
        // each maximum. The 5 below and 10 above leave room for villagers standing off the pieces.
        var area = new AABB(box.minX(), box.minY() - 5, box.minZ(), box.maxX() + 1, box.maxY() + 10, box.maxZ() + 1);
        var wizards = level.getEntitiesOfClass(Villager.class, area,
                v -> v.getVillagerData().getProfession() == VillageContent.WIZARD_PROFESSION.get());
        assertEquals(1, wizards.size(), "one wizard in the village");
        var offers = Launcher.onServerThread(() -> wizards.get(0).getOffers());
        assertFalse(offers.isEmpty());
        // Every trade listing of each level of both professions is rolled once against the wizard
        // found. No roll may give an empty result or an empty first cost.
        for (var profession : List.of(VillageContent.WIZARD_PROFESSION.get(), VillageContent.BANKER_PROFESSION.get())) {
            for (var level5 : VillagerTrades.TRADES.get(profession).values()) {
                for (var listing : level5) {
                    var offer = listing.getOffer(wizards.get(0), Play.level().random);
                    assertFalse(offer.getResult().isEmpty() || offer.getCostA().isEmpty(), "a trade of nothing: " + listing);
                }
            }
        }
        // At least one offer must have a result or a first cost from the tc4modern namespace.
        assertTrue(offers.stream().anyMatch(o -> BuiltInRegistries.ITEM.getKey(o.getResult().getItem()).getNamespace().equals("tc4modern")
                || BuiltInRegistries.ITEM.getKey(o.getCostA().getItem()).getNamespace().equals("tc4modern")), offers.toString());
    }

    /** Dungeon chests hold the mod's loot; a loot bag opens into loot; a mound's urn breaks into loot. */
    @Test
    void chestsAndBagsGiveLoot() {
        var level = Play.level();
        BlockPos base = new BlockPos(5000, 64, 5000);
        clearGround(base, 8);
        Play.hold(ItemStack.EMPTY);
        // A TreeSet keeps the names found sorted in the failure message.
        Set<String> found = new TreeSet<>();
        for (int i = 0; i < 40; i++) {
            // Places the 40 chests on an 8-wide grid at x offsets -4 to 3 and z offsets -4 to 0.
            // For example, i = 13 goes to (1, 0, -3).
            BlockPos pos = base.offset(i % 8 - 4, 0, i / 8 - 4);
            // The index doubles as the loot seed, so each chest rolls differently but the same way
            // on every run. It is copied into a final local so that the lambda can capture it.
            long seed = i;
            Launcher.onServerThread(() -> {
                level.setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
                ((ChestBlockEntity) level.getBlockEntity(pos)).setLootTable(
                        BuiltInLootTables.SIMPLE_DUNGEON, seed);
            });
            // The chest's contents are filled from its loot table when the player opens it, so the
            // slots can only be read after this use.
            Play.useOn(pos, Direction.UP);
            var chest = (ChestBlockEntity) level.getBlockEntity(pos);
            for (int slot = 0; slot < chest.getContainerSize(); slot++) {
                var key = BuiltInRegistries.ITEM.getKey(chest.getItem(slot).getItem());
                if (key.getNamespace().equals("tc4modern")) {
                    found.add(key.getPath());
                }
            }
            // Closes the chest's menu before the next chest is opened.
            Launcher.onServerThread(() -> Play.player().closeContainer());
        }
        // The namespace check counts only mod items, and the set counts distinct ones, so at least
        // three different mod items must turn up across the 40 chests.
        assertTrue(found.size() >= 3, "mod loot in 40 dungeon chests: " + found);
        var table = Play.level().getServer().reloadableRegistries().getLootTable(BuiltInLootTables.SIMPLE_DUNGEON);
        // Checks the first pool that has entries. An entry resolving to air counts as naming no
        // registered item.
        var pool = table.pools.stream().filter(p -> !p.entries.isEmpty()).findFirst().orElseThrow();
        assertTrue(pool.entries.stream().noneMatch(e -> e instanceof LootItem item
                && item.item.value() == Items.AIR), "every added loot names a registered item");

        var player = Play.player();
        // Moves the player 6 blocks south of the base, clear of the chest grid. Items already
        // lying there are counted before the bag is used.
        Launcher.onServerThread(() -> player.teleportTo(base.getX() + 0.5, 64, base.getZ() + 6.5));
        BlockPos at = player.blockPosition();
        int before = dropsNear(at).size();
        // hold returns the stack that is being held. Using the bag shrinks that same stack, so an
        // empty stack afterwards shows it was consumed.
        ItemStack bag = Play.hold(new ItemStack(item("tc4modern:loot_bag_rare")));
        Play.use();
        assertTrue(bag.isEmpty(), "the bag is used up");
        assertTrue(dropsNear(at).size() - before >= 8, "8 to 12 stacks of loot");

        BlockPos urn = base.offset(6, 0, 6);
        Play.set(urn, block("tc4modern:loot_urn_rare").defaultBlockState());
        Play.hold(new ItemStack(Items.IRON_PICKAXE));
        assertTrue(Play.breakBlock(urn));
        assertTrue(dropsNear(urn).stream().anyMatch(e -> !e.getItem().is(item("tc4modern:loot_urn_rare"))), "the urn breaks into loot");
    }

    /**
     * A chunk saved before the admin changed {@code regen_key} and turned on ore regeneration gets its ores again
     * when it is loaded next; once regenerated and saved with the new key, a later load leaves it alone.
     */
    @Test
    void retrogenRefillsOldChunks() {
        var level = Play.level();
        // Each column of this chunk is scanned from y -63 to 62.
        ChunkPos chunk = new ChunkPos(-500, 500);
        BlockPos from = new BlockPos(chunk.getMinBlockX(), -63, chunk.getMinBlockZ());
        BlockPos to = new BlockPos(chunk.getMaxBlockX(), 62, chunk.getMaxBlockZ());
        Predicate<BlockState> ore = s -> id(s).equals("tc4modern:cinnabar_ore") || id(s).endsWith("_infused_stone");
        // Forcing loads the chunk. Every ore is turned to stone with flag 2, and the chunk is then
        // released so that a tick can unload and save it.
        Launcher.onServerThread(() -> {
            level.setChunkForced(chunk.x, chunk.z, true);
            for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
                if (ore.test(level.getBlockState(pos))) {
                    level.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
                }
            }
            level.setChunkForced(chunk.x, chunk.z, false);
        });
        Play.tick(1);
        assertFalse(level.getChunkSource().hasChunk(chunk.x, chunk.z), "released and unloaded");
        // Reading the chunk back after the unload shows the stone replacements were kept.
        assertNull(find(from, to, ore), "ores cleared");
        try {
            // A new regen key with both refills turned on marks the chunk, saved under the old
            // key, as one to refill on its next load.
            WorldgenConfig.REGEN_KEY.set("ores2");
            WorldgenConfig.REGEN_CINNABAR.set(true);
            WorldgenConfig.REGEN_INFUSED.set(true);
            Launcher.onServerThread(() -> level.setChunkForced(chunk.x, chunk.z, true));
            Play.tick(2);
            assertNotNull(find(from, to, ore), "regenerated ores");
            Launcher.onServerThread(() -> level.setChunkForced(chunk.x, chunk.z, false));
            Play.tick(1);
            // Retrogen.regenerated is a counter. A reload after the regenerated chunk was saved
            // must leave it unchanged.
            int regenerated = Retrogen.regenerated;
            Launcher.onServerThread(() -> level.setChunkForced(chunk.x, chunk.z, true));
            Play.tick(2);
            assertEquals(regenerated, Retrogen.regenerated, "not regenerated twice");
        } finally {
            // Resetting the settings here, even on failure, keeps later tests from refilling their
            // chunks.
            WorldgenConfig.REGEN_KEY.set("DEFAULT");
            WorldgenConfig.REGEN_CINNABAR.set(false);
            WorldgenConfig.REGEN_INFUSED.set(false);
        }
    }

    /**
     * A scripted audit started with its flag (here the retrogen audit) runs its stages on a new world, prints
     * its PASS lines and halts the server, which ends the game; a new world starts after it.
     */
    @Test
    void scriptedAuditRunsAndEndsTheGame() {
        // Starts a world with tc4modern.retrogenAudit set and no client, and gives it at most 600
        // ticks to finish.
        String out = audit(false, 600, "retrogenAudit");
        assertTrue(out.contains("TC4_RETROGEN ALL PASS"), out);
        assertFalse(out.contains("FAIL"), out);
    }

    /**
     * Starts a new world with the audits' flags set, runs it until the audit ends the game (at most the given ticks)
     * and returns what it printed; then starts a plain world again.
     */
    static String audit(boolean client, int maxTicks, String... flags) {
        var buffer = new ByteArrayOutputStream();
        var out = System.out;
        for (String flag : flags) {
            // Each flag becomes a system property named tc4modern.<flag> with the value true, set
            // before the world starts so the new world sees it.
            System.setProperty("tc4modern." + flag, "true");
        }
        // Every byte goes both to the real output and to the buffer. The array overload forwards a
        // whole slice to both at once instead of byte by byte.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                buffer.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                out.write(b, off, len);
                buffer.write(b, off, len);
            }
        }, true));
        try {
            Launcher.start(client);
            // The loop stops early once Launcher.server() returns null, which is the sign that the
            // audit ended the game.
            for (int i = 0; i < maxTicks && Launcher.server() != null; i++) {
                Launcher.tick(1);
            }
            assertNull(Launcher.server(), "the audit ended the game");
        } finally {
            // Restores output, clears the properties, resets the hygiene state and starts a plain
            // world. This runs even when the audit fails, so later tests still get a world.
            System.setOut(out);
            for (String flag : flags) {
                System.clearProperty("tc4modern." + flag);
            }
            AuditWorldHygiene.active = null;
            Launcher.start(client);
        }
        return buffer.toString();
    }

    /**
     * While an audit flag (*AuditOnly or *ShowOnly) is set, creatures coming back with a chunk read from disk are
     * refused, so no stale creature enters an audit; without one they come back.
     */
    @Test
    void auditFlagKeepsStaleCreaturesOut() {
        var level = Play.level();
        ChunkPos chunk = new ChunkPos(600, -600);
        // The cow stands at the middle of the chunk. The supplier looks for cows within 8 blocks
        // of it, in a 17-block cube.
        BlockPos at = new BlockPos(chunk.getMiddleBlockX(), 64, chunk.getMiddleBlockZ());
        Supplier<List<Cow>> cows = () -> level.getEntitiesOfClass(
                Cow.class, new AABB(at).inflate(8));
        // The first pass runs without the audit flag and the second with it, in the same chunk.
        for (boolean flagged : new boolean[] {false, true}) {
            Launcher.onServerThread(() -> {
                // The chunk is forced so that the cow can be added to it. Releasing it and ticking
                // once unloads the chunk, saving the cow to disk with it.
                level.setChunkForced(chunk.x, chunk.z, true);
                var cow = EntityType.COW.create(level);
                cow.moveTo(at.getX() + 0.5, 64, at.getZ() + 0.5, 0, 0);
                level.addFreshEntity(cow);
                level.setChunkForced(chunk.x, chunk.z, false);
            });
            Play.tick(1);
            assertTrue(cows.get().isEmpty(), "the cow went with its chunk");
            if (flagged) {
                System.setProperty("tc4modern.hygieneProbeAuditOnly", "true");
            }
            // Reset to null whenever the property changes, both here and in the finally block.
            AuditWorldHygiene.active = null;
            try {
                Launcher.onServerThread(() -> level.setChunkForced(chunk.x, chunk.z, true));
                // Forcing the chunk again reads it from disk. With the flag set, the saved cow
                // must be refused. Without it, exactly one cow comes back.
                assertEquals(flagged ? 0 : 1, cows.get().size(), flagged ? "refused" : "back from disk");
                // Discards the cows that came back so the next pass starts with none on disk.
                Launcher.onServerThread(() -> cows.get().forEach(Entity::discard));
                Launcher.onServerThread(() -> level.setChunkForced(chunk.x, chunk.z, false));
                Play.tick(1);
            } finally {
                System.clearProperty("tc4modern.hygieneProbeAuditOnly");
                AuditWorldHygiene.active = null;
            }
        }
    }

    /**
     * The debug flags read inside the product code change it: {@code taintBand} sets the share of a host's
     * humidity range that becomes Tainted Land, {@code taintLegacyRegion} makes the taint region replace its hosts
     * whole.
     */
    @Test
    void debugFlagsShapeTheTaintRegion() {
        // Every climate parameter spans -1 to 1 except depth, which is the point 0. Parameter
        // values are stored multiplied by 10000, so the humidity range is 20000 wide.
        var point = new Climate.ParameterPoint(Climate.Parameter.span(-1, 1),
                Climate.Parameter.span(-1, 1), Climate.Parameter.span(-1, 1),
                Climate.Parameter.span(-1, 1), Climate.Parameter.point(0),
                Climate.Parameter.span(-1, 1), 0);
        // Adds up the humidity width of the parts flagged true, which are the parts that become
        // Tainted Land.
        ToLongFunction<List<Pair<Climate.ParameterPoint, Boolean>>> band =
                parts -> parts.stream().filter(Pair::getSecond)
                        .mapToLong(p -> p.getFirst().humidity().max() - p.getFirst().humidity().min()).sum();
        // The width under the default share, with no property set.
        long third = band.applyAsLong(TaintedLandContent.Region.split(point));
        System.setProperty("tc4modern.taintBand", "0.5");
        try {
            long half = band.applyAsLong(TaintedLandContent.Region.split(point));
            assertTrue(half > third, third + " -> " + half);
            // A share of 0.5 of the 20000-wide humidity range is 10000. The tolerance of 2 allows
            // for rounding at the cut.
            assertEquals(10000, half, 2);
        } finally {
            System.clearProperty("tc4modern.taintBand");
        }

        var registry = Play.level().registryAccess().registryOrThrow(Registries.BIOME);
        // Runs addBiomes again on each call and collects the ids of the biomes it adds, so a
        // property set between calls can change the result.
        Supplier<Set<String>> biomes = () -> {
            Set<String> out = new HashSet<>();
            new TaintedLandContent.Region().addBiomes(registry, p -> out.add(p.getSecond().location().toString()));
            return out;
        };
        assertTrue(biomes.get().contains("minecraft:plains"), "hosts keep their flanks");
        System.setProperty("tc4modern.taintLegacyRegion", "true");
        try {
            var legacy = biomes.get();
            // With the legacy flag, neither host biome may appear, and Tainted Land must.
            assertFalse(legacy.contains("minecraft:plains") || legacy.contains("minecraft:forest"), "hosts replaced whole");
            assertTrue(legacy.contains("tc4modern:tainted_land"));
        } finally {
            System.clearProperty("tc4modern.taintLegacyRegion");
        }
    }
}

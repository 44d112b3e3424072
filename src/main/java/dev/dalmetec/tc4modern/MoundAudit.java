/*
 * Checks MoundFeature on a running server. setup builds a mound with seed 42 on flat ground
 * prepared at the gallery offset, then compares each blueprint placement against the world,
 * including stair and ladder states. It then checks the spawner mobs, the loot in the underground
 * chest and the dark node. Next it rebuilds a second site with seeds 0 to 23 to see both chest
 * kinds, all urn and crate rarities and the trapped chest's TNT. Last, it confirms that a build on
 * invalid ground is refused before it writes anything. Each check prints a PASS line or throws, so
 * the first failure stops the rest.
 */
package dev.dalmetec.tc4modern;

import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import thaumcraft.api.nodes.NodeType;

final class MoundAudit {
    /**
     * For example, a base at (0, 100, 0) gives a gallery origin of (128, 50, 64).
     */
    static BlockPos gallery(BlockPos base) { return base.offset(128, -50, 64); }
    /**
     * A failure throws instead of returning, so no check after it runs.
     */
    static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("TC4_MOUND FAIL " + message);
        System.out.println("TC4_MOUND PASS " + message);
    }
    /**
     * Clears a 23 by 23 column area (x and z from -2 to 20) over y -2 to 18: stone up to y 8 and
     * air from y 9, which is 11109 block writes, overwriting any earlier build there.
     */
    static void prepare(ServerLevel level, BlockPos origin) {
        for (int x = -2; x <= 20; x++) for (int z = -2; z <= 20; z++) for (int y = -2; y <= 18; y++)
            level.setBlock(origin.offset(x, y, z), y <= 8 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
    }

    static void setup(ServerPlayer player, BlockPos base) {
        ServerLevel level = player.serverLevel();
        BlockPos origin = gallery(base);
        prepare(level, origin);
        // build returns whether it placed the mound; the fixed seed makes this first build the
        // same on every run.
        check(MoundFeature.build(level, origin, RandomSource.create(42)),
            "actual original mound builds on valid terrain");

        int compared = 0;
        int stairs = 0;
        int ladders = 0;
        var stairVariants = new HashSet<String>();
        for (var placement : MoundFeature.BLUEPRINT) {
            BlockPos p = origin.offset(placement.x(), placement.y(), placement.z());
            // The node above the shaft is checked separately below.
            if (p.equals(origin.offset(9, 8, 9))) continue;
            BlockState actual = level.getBlockState(p);
            BlockState expected = placement.state();
            // Only the block type is compared for most cells; stairs also compare facing and half,
            // and ladders must face east.
            checkBlock(actual.getBlock() == expected.getBlock(), p, expected, actual);
            if (expected.is(Blocks.COBBLESTONE_STAIRS)) {
                checkBlock(actual.getValue(StairBlock.FACING) == expected.getValue(StairBlock.FACING)
                    && actual.getValue(StairBlock.HALF) == expected.getValue(StairBlock.HALF), p, expected, actual);
                // The key joins facing and half, so the four facings times two halves allow at
                // most eight distinct variants.
                stairVariants.add(actual.getValue(StairBlock.FACING) + ":" + actual.getValue(StairBlock.HALF));
                stairs++;
            }
            if (expected.is(Blocks.LADDER)) {
                // Every ladder must still be present and face east.
                checkBlock(actual.getValue(LadderBlock.FACING) == Direction.EAST, p, expected, actual);
                ladders++;
            }
            compared++;
        }
        // compared skips the node cell, so it counts one fewer than the number of blueprint
        // placements.
        check(compared >= 2440 && stairs > 40 && stairVariants.size() == 8 && ladders == 4,
            "all 2441 source placements, eight stair orientations and four ladders survive runtime updates");

        // Spawners keep their blueprint mob types.
        for (int z : new int[]{4, 14}) {
            // The spawners sit at (4, 5, 4) and (4, 5, 14); the cast assumes a spawner block
            // entity exists there. The mob id is read from the saved SpawnData entity tag.
            var spawner = (SpawnerBlockEntity) level.getBlockEntity(origin.offset(4, 5, z));
            String entity = spawner.saveWithoutMetadata(level.registryAccess())
                .getCompound("SpawnData").getCompound("entity").getString("id");
            check(entity.equals(z == 4 ? "minecraft:skeleton" : "minecraft:zombie"), "original spawner entity " + entity);
        }

        // The underground chest must produce loot when unpacked.
        var dungeonChest = (RandomizableContainerBlockEntity) level.getBlockEntity(origin.offset(10, 1, 9));
        // Unpacking with the player fills the chest from its loot table, so an empty chest
        // afterwards means no loot was rolled.
        dungeonChest.unpackLootTable(player);
        check(!dungeonChest.isEmpty(), "underground chest generates real dungeon loot");

        var node = (AuraNodeEntity) level.getBlockEntity(origin.offset(9, 8, 9));
        check(node != null && node.nodeType == NodeType.DARK, "original eerie node over dungeon shaft");

        // The second site is 48 blocks east, so its prepared area (x 46 to 68 relative to the
        // gallery) never overlaps the first one (x -2 to 20).
        BlockPos roll = origin.offset(48, 0, 0);
        boolean sawTrap = false;
        boolean sawPlainChest = false;
        var rarities = new HashSet<Integer>();
        for (int seed = 0; seed < 24; seed++) {
            // The area is prepared again for each seed, so a seed cannot see leftovers from the
            // previous build.
            prepare(level, roll);
            check(MoundFeature.build(level, roll, RandomSource.create(seed)), "dynamic contents seed " + seed);
            // Record which urn or crate rarities appear in either slot.
            for (int z : new int[]{7, 11}) for (int rarity = 0; rarity < 3; rarity++) {
                // Each slot at (9, 1, 7) and (9, 1, 11) adds its rarity, 0 to 2, whether it holds
                // an urn or a crate of that rarity.
                if (level.getBlockState(roll.offset(9, 1, z)).is(OuterLoot.URNS.get(rarity).get())
                        || level.getBlockState(roll.offset(9, 1, z)).is(OuterLoot.CRATES.get(rarity).get())) rarities.add(rarity);
            }
            BlockPos chestPos = roll.offset(10, 1, 9);
            // Only the first trapped chest found goes through the TNT test; later trapped chests
            // only count toward the seed loop's result.
            if (level.getBlockState(chestPos).is(Blocks.TRAPPED_CHEST) && !sawTrap) {
                sawTrap = true;
                BlockPos tnt = roll.offset(10, -1, 9);
                check(level.getBlockState(tnt).is(Blocks.TNT), "trapped chest hides original TNT two blocks below");
                player.setGameMode(GameType.SURVIVAL);
                var trappedChest = (ChestBlockEntity) level.getBlockEntity(chestPos);
                // Opening the trapped chest should prime the TNT below it.
                trappedChest.startOpen(player);
                // The TNT block must be gone and a primed TNT entity must exist within two blocks
                // of where it stood.
                var primed = level.getEntitiesOfClass(PrimedTnt.class, new AABB(tnt).inflate(2));
                check(level.isEmptyBlock(tnt) && !primed.isEmpty(), "opening actual trapped chest primes hidden TNT through floor");
                // The primed TNT is discarded so it cannot explode and damage the test area before
                // the next seed rebuilds it.
                primed.forEach(Entity::discard);
                trappedChest.stopOpen(player);
            } else if (level.getBlockState(chestPos).is(Blocks.CHEST)) sawPlainChest = true;
        }
        // All 24 seeds together must show a trapped chest, a plain chest and urns or crates of all
        // three rarities.
        check(sawTrap && sawPlainChest && rarities.size() == 3,
            "normal/trapped chests and all three urn/crate rarities occur");

        prepare(level, roll);
        // Sand on the surface layer at the far corner (18, 8, 18) makes the ground invalid.
        level.setBlock(roll.offset(18, 8, 18), Blocks.SAND.defaultBlockState(), 3);
        // The build must return false, and (0, 8, 4) must still hold the stone that prepare
        // placed, showing nothing was written.
        check(!MoundFeature.build(level, roll, RandomSource.create(42))
                && level.getBlockState(roll.offset(0, 8, 4)).is(Blocks.STONE),
            "invalid far corner refuses before any blueprint writes");
        System.out.println("TC4_MOUND ALL PASS original blueprint, stairs, ladders, spawners, loot, rarity rolls, dark node and trapped-chest TNT");
    }

    /**
     * Throws with the position and both states on a mismatch, and prints nothing on success, so
     * the per-block loop adds no PASS lines.
     */
    private static void checkBlock(boolean ok, BlockPos p, Object expected, Object actual) {
        if (!ok) throw new IllegalStateException("TC4_MOUND FAIL original block " + p + " expected " + expected + " actual " + actual);
    }
}

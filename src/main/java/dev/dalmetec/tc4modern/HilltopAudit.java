/*
 * Builds one hilltop shrine into a cleared test area and then checks what was placed, printing a
 * PASS line per claim and throwing on the first failure. setup first lays a 15 by 15 stone slab
 * capped with air, cuts one hole under the floor, and builds with a fixed seed. It then walks the
 * floor, pillars, dirt fill, spawner, chest and node. Last, it confirms that a sand pad and a
 * height below 85 are both refused.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.api.nodes.NodeType;

/** Builds and audits every original HilltopStones component. */
final class HilltopAudit {
    /**
     * Offsets the test area from the given base so the structure and the refusal pad land in their
     * own space.
     */
    static BlockPos gallery(BlockPos base) {
        return base.offset(32, -4, 24);
    }

    /**
     * Throws before printing, so a failed claim never shows a PASS line and stops every later
     * check.
     */
    static void check(boolean condition, String claim) {
        if (!condition) throw new IllegalStateException("TC4_HILLTOP FAIL " + claim);
        System.out.println("TC4_HILLTOP PASS " + claim);
    }

    static void setup(ServerPlayer player, BlockPos base) {
        ServerLevel level = player.serverLevel();
        BlockPos origin = gallery(base);
        // Each column becomes stone for y -4 to -1 and air from 0 to 7, so the floor level at y 0
        // sits directly on solid stone.
        for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) for (int y = -4; y <= 7; y++) {
            level.setBlock(origin.offset(x, y, z), y < 0 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        // Open an air pocket beneath the floor so the dirt fill can be checked.
        level.setBlock(origin.offset(-1, -1, -1), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // Seed 42 fixes every random draw in build, so the tile pattern, pillar heights and loot
        // repeat on each run.
        check(HilltopStonesFeature.build(level, origin, RandomSource.create(42)), "actual high mountain structure builds");

        int floorCells = 0; int pillarHeaders = 0;
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            // The four 3,3 corners are left out of the 7 by 7 floor and must stay empty.
            if (Math.abs(x) == 3 && Math.abs(z) == 3) { check(level.isEmptyBlock(origin.offset(x, 0, z)), "original floor corner excluded " + x + "," + z); continue; }
            BlockState floor = level.getBlockState(origin.offset(x, 0, z));
            check(x == 0 && z == 0 ? floor.is(Blocks.SPAWNER) : floor.is(Blocks.OBSIDIAN) || floor.is(CrimsonContent.OBSIDIAN_TILE.get()), "floor original palette " + x + "," + z);
            floorCells++;
            // Java's % keeps the sign, so z = -1 gives -1, and Math.abs makes it match the same as
            // z = 1.
            if ((Math.abs(x) == 3 && Math.abs(z % 2) == 1) || (Math.abs(z) == 3 && Math.abs(x % 2) == 1)) {
                int plainBlocks = 0;
                for (int y = 1; y <= 4; y++) if (level.getBlockState(origin.offset(x, y, z)).is(ObsidianTotems.PLAIN.get())) plainBlocks++;
                // build always places the first pillar block and may stop from the second one
                // onward, so a column holds two to four plain blocks.
                check(plainBlocks >= 2 && plainBlocks <= 4, "pillar height at " + x + "," + z);
                pillarHeaders++;
            }
        }
        // 49 cells minus the 4 corners gives 45. Odd offsets on each edge, with the corners
        // excluded, give -1 and 1 on four sides, which makes 8 pillars.
        check(floorCells == 45 && pillarHeaders == 8, "45 floor cells and eight original pillars");
        check(level.getBlockState(origin.offset(-1, -1, -1)).is(Blocks.DIRT), "air pocket filled beneath floor");

        SpawnerBlockEntity spawner = (SpawnerBlockEntity)level.getBlockEntity(origin);
        // The spawned entity's id is read from the saved block-entity tag under SpawnData, then
        // entity, then id.
        String entity = spawner.saveWithoutMetadata(level.registryAccess()).getCompound("SpawnData").getCompound("entity").getString("id");
        check(entity.equals("tc4modern:wisp"), "actual spawner NBT targets Thaumcraft wisp");
        check(level.getBlockState(origin.above()).is(CrimsonContent.OBSIDIAN_TILE.get()), "tile pedestal below chest");
        RandomizableContainerBlockEntity chest = (RandomizableContainerBlockEntity)level.getBlockEntity(origin.above(2));
        check(chest.getLootTable() != null && chest.getLootTable().location().equals(AlchemyContent.id("chests/hilltop_stones")), "double dungeon loot table assigned");
        // Unpacking rolls the assigned loot table into the chest slots, so the count below
        // reflects real generated items.
        chest.unpackLootTable(player);
        int stacks = 0; for (int slot = 0; slot < chest.getContainerSize(); slot++) if (!chest.getItem(slot).isEmpty()) stacks++;
        check(stacks > 0, "real chest loot generates usable stacks");
        AuraNodeEntity node = (AuraNodeEntity)level.getBlockEntity(origin.above(5));
        check(node != null && node.nodeType == NodeType.DARK && node.reservoir.aspects.visSize() > 0, "eerie aura node floats above shrine");

        BlockPos refused = origin.offset(24, 0, 0);
        // Rebuilds a 9 by 9 pad with sand under y 0 and air above, 24 blocks east, for build to
        // reject.
        for (int x=-4;x<=4;x++) for(int z=-4;z<=4;z++) for(int y=-1;y<=3;y++) level.setBlock(refused.offset(x,y,z), y<0?Blocks.SAND.defaultBlockState():Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        check(!HilltopStonesFeature.build(level, refused, RandomSource.create(42)) && level.isEmptyBlock(refused), "sand substrate refuses without writing structure");

        // Y 84 is one below valid's minimum height, so the height test alone must refuse.
        BlockPos low = new BlockPos(origin.getX(), 84, origin.getZ());
        level.setBlock(low.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL); level.removeBlock(low, false);
        check(!HilltopStonesFeature.valid(level, low), "below original mountain height 85 refuses");
        System.out.println("TC4_HILLTOP ALL PASS geometry, pillars, substrate, wisp spawner, actual chest loot and dark node");
    }
}

package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.nodes.NodeType;
import thaumcraft.common.lib.world.dim.Cell;

/** Outer-lands portal activation with a wand. */
final class OuterActivation {
    /**
     * Opens the portal when a wand is used on a closed crimson altar with four eyes under a dark node,
     * if the maze cell here is the portal cell and the wand can pay the cost.
     */
    static boolean use(UseOnContext context, ItemStack wand) {
        Player player = context.getPlayer();
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Needs the OCULUS research, which is checked before anything is read from the world.
        if (player == null || !ResearchProgress.completed(player.getPersistentData()).contains("OCULUS"))
            return false;
        if (!(level.getBlockEntity(pos) instanceof CrimsonAltarEntity altar)
                || altar.getEyes() != 4 || altar.isOpen()
                || !(level.getBlockEntity(pos.above()) instanceof AuraNodeEntity node)
                || node.nodeType != NodeType.DARK) return false;
        // The client returns true once the local checks pass so the wand swings. The maze, cost
        // and portal are handled only on the server.
        if (level.isClientSide) return true; // swing; the server decides
        ServerLevel serverLevel = (ServerLevel) level;
        ensureMaze(serverLevel, pos);
        // >> 4 gives the chunk coordinate and rounds down for negatives: x = -1 gives chunk -1.
        Cell cell = OuterMazeData.get(serverLevel).cell(pos.getX() >> 4, pos.getZ() >> 4);
        // Only the cell marked with feature 1 holds the portal.
        if (cell == null || cell.feature != 1) return false;
        AspectList cost = new AspectList();
        for (Aspect aspect : Aspect.getPrimalAspects()) cost.add(aspect, 100);
        // Costs 100 of each primal aspect.
        if (!WandData.consumeCrafting(wand, cost, true, player)) return false;
        altar.openPortal();
        level.setBlockAndUpdate(pos.above(), OuterPortal.BLOCK.get().defaultBlockState());
        level.playSound(null, pos, FociContent.sound("wand"), SoundSource.BLOCKS, 1F, 1F);
        return true;
    }

    /** Creates the maze for this chunk once and generates the cells whose outer chunks are already loaded. */
    static void ensureMaze(ServerLevel level, BlockPos pos) {
        OuterMazeData data = OuterMazeData.get(level);
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        // A cell already here means the maze exists, so it is not rebuilt.
        if (data.cell(cx, cz) != null) return;
        // Odd sizes from 15 to 29 chunks. For example, nextInt returning 3 gives 15 + 6 = 21.
        int width = 15 + level.random.nextInt(8) * 2;
        int height = 15 + level.random.nextInt(8) * 2;
        if (!data.create(cx, cz, width, height, level.random.nextLong())) return;
        ServerLevel outer = level.getServer().getLevel(OuterDimension.KEY);
        if (outer == null) return;
        // Generate only cells whose outer chunks are loaded and still empty.
        for (int x = cx - width; x <= cx + width; x++) for (int z = cz - height; z <= cz + height; z++) {
            Cell cell = data.cell(x, z);
            // getChunkNow does not load chunks. A cell is generated only if its chunk is already
            // loaded and the block at its centre at y 51 is still air, so it is never generated
            // twice.
            if (cell != null && outer.getChunkSource().getChunkNow(x, z) != null
                    && outer.isEmptyBlock(new BlockPos(x * 16 + 8, 51, z * 16 + 8)))
                OuterChunkGenerator.generate(outer, x, z, cell);
        }
    }
}

/*
 * Turns an aura node enclosed in a glass and wooden-slab shell into a node jar when a player uses
 * a wand on the shell. create searches the positions around the clicked block for a node whose
 * shell fits, then checks research, vis cost and permission on every shell block. It then swaps
 * the node for a jar, captures the node's data into it and clears the shell.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

public final class NodeJarCreation {
    public static boolean fits(Level level, BlockPos node) {
        // The frame is 3 wide, 4 tall and 3 deep around the node. The node itself must be at the
        // centre, the top layer (y 2) must be wooden slabs, and every other position must be
        // glass. Any unloaded position fails the check.
        for (var y = -1; y <= 2; y++) for (var x = -1; x <= 1; x++) for (var z = -1; z <= 1; z++) {
            var target = node.offset(x, y, z);
            if (!level.hasChunkAt(target)) return false;
            if (x == 0 && y == 0 && z == 0) {
                if (!level.getBlockState(target).is(TC4Modern.AURA_NODE.get()) || !(level.getBlockEntity(target) instanceof AuraNodeEntity)) return false;
            } else {
                var shell = level.getBlockState(target);
                if (y == 2 ? !shell.is(BlockTags.WOODEN_SLABS) : !shell.is(Blocks.GLASS)) return false;
            }
        }
        return true;
    }

    public static boolean create(Level level, BlockPos clicked, Player player, ItemStack wand) {
        if (!ResearchProgress.completed(player.getPersistentData()).contains("NODEJAR")) return false;
        var cost = new AspectList();
        // The cost is 70 of each primal aspect.
        for (var aspect : Aspect.getPrimalAspects()) cost.add(aspect, 70);
        // The click can land on any shell block. Node candidates therefore run from two below the
        // click (a click on the slab layer) to one above it (a click on the bottom glass layer).
        for (var y = -2; y <= 1; y++) for (var x = -1; x <= 1; x++) for (var z = -1; z <= 1; z++) {
            var node = clicked.offset(x, y, z);
            // The cost is checked here with false and later charged with true. A candidate that
            // does not fit or cannot pay is skipped.
            if (!fits(level, node) || !WandData.consumeCrafting(wand, cost, false, player)) continue;
            for (var shellY = -1; shellY <= 2; shellY++) for (var shellX = -1; shellX <= 1; shellX++) for (var shellZ = -1; shellZ <= 1; shellZ++) {
                // If the player cannot act on any one shell block, the whole attempt fails rather
                // than moving to the next candidate.
                if (!level.mayInteract(player, node.offset(shellX, shellY, shellZ)) || !player.mayUseItemAt(node.offset(shellX, shellY, shellZ), Direction.UP, wand)) return false;
            }
            // The client reports success without changing the world; only the server replaces
            // blocks.
            if (level.isClientSide) return true;
            if (!WandData.consumeCrafting(wand, cost, true, player)) return false;
            // The aura entity is fetched before setBlock replaces it, so capture can still read
            // its data.
            var aura = (AuraNodeEntity) level.getBlockEntity(node);
            level.setBlock(node, BasicsContent.NODE_JAR.get().defaultBlockState(), Block.UPDATE_CLIENTS);
            var jar = (NodeJarEntity) level.getBlockEntity(node);
            jar.capture(aura);
            for (var shellY = -1; shellY <= 2; shellY++) for (var shellX = -1; shellX <= 1; shellX++) for (var shellZ = -1; shellZ <= 1; shellZ++) {
                // Removes all 35 shell blocks and keeps the jar at the centre.
                if (shellX != 0 || shellY != 0 || shellZ != 0) level.removeBlock(node.offset(shellX, shellY, shellZ), false);
            }
            jar.changed();
            level.playSound(null, node, SoundEvent.createVariableRangeEvent(AlchemyContent.id("wand")), SoundSource.BLOCKS, 1, 1);
            return true;
        }
        return false;
    }
}

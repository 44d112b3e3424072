/*
 * Item form of the scribing tools. It also provides static helpers that treat any IScribeTools
 * stack as a scribe tool and count it as inked while its damage is below its maximum. Using it on
 * a table block that has another table directly north, south, west or east merges the pair into a
 * research table. Directions are tried in that order and only the first match is merged. The
 * server alone changes the blocks and places one copy of the tools in the new table's first slot.
 * Both sides report success.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.api.IScribeTools;

public class ScribingToolsItem extends Item implements IScribeTools {
    public ScribingToolsItem(Properties properties) { super(properties); }
    public static boolean isScribe(ItemStack stack) { return stack.getItem() instanceof IScribeTools; }
    /**
     * A stack at its maximum damage counts as out of ink.
     */
    public static boolean hasInk(ItemStack stack) { return isScribe(stack) && stack.getDamageValue() < stack.getMaxDamage(); }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.getLevel(); BlockPos clicked = context.getClickedPos(); Player player = context.getPlayer();
        // With no player, or when the clicked block is not a table, the click passes through to
        // normal use.
        if (player == null || !level.getBlockState(clicked).is(TC4Modern.TABLE.get())) return InteractionResult.PASS;
        // Two adjacent tables combine into a research table, keeping one set of tools on it.
        for (Direction direction : new Direction[] { Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST }) {
            BlockPos second = clicked.relative(direction);
            if (!level.getBlockState(second).is(TC4Modern.TABLE.get())) continue;
            if (!level.isClientSide) {
                // FACING points from the clicked block toward its partner, and the partner is
                // flagged SECOND.
                BlockState state = TC4Modern.RESEARCH_TABLE.get().defaultBlockState().setValue(ResearchTableBlock.FACING, direction);
                level.setBlock(clicked, state, Block.UPDATE_CLIENTS);
                level.setBlock(second, state.setValue(ResearchTableBlock.SECOND, true), Block.UPDATE_ALL);
                // One tool is placed in slot 0; creative-mode players keep their held stack.
                if (level.getBlockEntity(clicked) instanceof ResearchTableEntity table) table.inventory.setItem(0, stack.copyWithCount(1));
                if (!player.getAbilities().instabuild) stack.shrink(1);
                // The clicked block is sent again after its inventory is filled, so clients
                // receive the placed tools.
                level.sendBlockUpdated(clicked, state, state, Block.UPDATE_ALL);
            }
            // Returning inside the loop ends the search after the first neighbor, so only one pair
            // ever merges per use.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        return InteractionResult.PASS;
    }
}

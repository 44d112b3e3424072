/*
 * Turns a matching 3x3x3 arrangement of nether bricks, obsidian, lava and iron bars into furnace
 * blocks when a player who has completed INFERNALFURNACE research uses a wand. create maps world
 * blocks to InfernalFurnaceStructure materials and tries candidate corners until one fits and the
 * wand can pay 50 fire and 50 earth. It then rewrites the blocks with PART, LAYER and OUTLET
 * values. Placement and neighbor updates run as two passes, so updates go out only after every
 * block is converted.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.tiles.InfernalFurnaceStructure;

// Converts a matching 3x3x3 structure into the furnace multiblock.
public final class InfernalFurnaceCreation {
    private InfernalFurnaceCreation() {}

    private static InfernalFurnaceStructure.Material material(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Air is checked first, and any block outside the listed kinds maps to OTHER.
        if (state.isAir()) return InfernalFurnaceStructure.Material.AIR;
        if (state.is(Blocks.NETHER_BRICKS)) return InfernalFurnaceStructure.Material.NETHER_BRICK;
        if (state.is(Blocks.OBSIDIAN)) return InfernalFurnaceStructure.Material.OBSIDIAN;
        if (state.is(Blocks.LAVA)) return InfernalFurnaceStructure.Material.LAVA;
        if (state.is(Blocks.IRON_BARS)) return InfernalFurnaceStructure.Material.IRON_BARS;
        return InfernalFurnaceStructure.Material.OTHER;
    }

    // Considers every footprint that contains the clicked block.
    public static boolean create(Level level, BlockPos clicked, Player player, ItemStack wand) {
        // Research is read from the player's persistent data; without it, the wand use returns
        // false before any scan.
        if (!ResearchProgress.completed(player.getPersistentData()).contains("INFERNALFURNACE")) return false;
        var cost = new AspectList().add(Aspect.FIRE, 50).add(Aspect.EARTH, 50);
        InfernalFurnaceStructure.View view = (x, y, z) -> material(level, new BlockPos(x, y, z));
        // The corner ranges over the 27 offsets from -2 to 0 of the clicked block, so every 3x3x3
        // footprint containing it is tried, lowest x, then y, then z first, and the first one that
        // fits and is affordable wins.
        for (int x = clicked.getX() - 2; x <= clicked.getX(); x++)
            for (int y = clicked.getY() - 2; y <= clicked.getY(); y++)
                for (int z = clicked.getZ() - 2; z <= clicked.getZ(); z++) {
                    if (!InfernalFurnaceStructure.fits(view, x, y, z)) continue;
                    // The false flag makes this a dry run that only checks the wand can pay; if it
                    // cannot, the next footprint is tried.
                    if (!WandData.consumeCrafting(wand, cost, false, player)) continue;
                    // The client stops after the dry run and reports success without changing
                    // blocks or taking the charge.
                    if (level.isClientSide) return true;
                    // On the server the cost is really taken, and a failure here ends the whole
                    // attempt.
                    if (!WandData.consumeCrafting(wand, cost, true, player)) return false;
                    Direction outlet = Direction.SOUTH;
                    // Iron bars beside the middle block set the outlet; if several sides have
                    // bars, the last in Plane.HORIZONTAL order wins, and with none the outlet
                    // stays SOUTH.
                    for (Direction direction : Direction.Plane.HORIZONTAL) {
                        if (level.getBlockState(new BlockPos(x + 1, y + 1, z + 1).relative(direction)).is(Blocks.IRON_BARS)) {
                            outlet = direction;
                        }
                    }
                    for (int yy = 0; yy < 3; yy++)
                        for (int zz = 0; zz < 3; zz++)
                            for (int xx = 0; xx < 3; xx++) {
                                BlockPos pos = new BlockPos(x + xx, y + yy, z + zz);
                                // convertedMetadata picks the part from the material and the
                                // horizontal position; a negative result leaves that block as it
                                // is.
                                int part = InfernalFurnaceStructure.convertedMetadata(material(level, pos), xx, zz);
                                if (part < 0) continue;
                                level.setBlock(pos, TC4Modern.INFERNAL_FURNACE.get().defaultBlockState()
                                        .setValue(InfernalFurnaceBlock.PART, part)
                                        .setValue(InfernalFurnaceBlock.LAYER, yy)
                                        .setValue(InfernalFurnaceBlock.OUTLET, outlet), Block.UPDATE_CLIENTS);
                                level.blockEvent(pos, TC4Modern.INFERNAL_FURNACE.get(), 1, 4);
                            }
                    // This second pass notifies the neighbors of all 27 positions once every block
                    // is in place.
                    for (int yy = 0; yy < 3; yy++)
                        for (int zz = 0; zz < 3; zz++)
                            for (int xx = 0; xx < 3; xx++) {
                                BlockPos pos = new BlockPos(x + xx, y + yy, z + zz);
                                level.updateNeighborsAt(pos, level.getBlockState(pos).getBlock());
                            }
                    // The null player plays the wand sound to everyone near the clicked block,
                    // including the user.
                    level.playSound(null, clicked, SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("tc4modern", "wand")), SoundSource.BLOCKS, 1f, 1f);
                    return true;
                }
        return false;
    }
}

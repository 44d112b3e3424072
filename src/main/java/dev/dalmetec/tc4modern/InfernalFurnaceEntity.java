/*
 * Block entity for an infernal furnace. Items put in are stored through InfernalFurnaceContents.
 * On each server tick, InfernalFurnaceState is handed a Host adapter, through which it draws fire
 * vis from the vis network, counts the surrounding bellows and asks the contents to smelt their
 * first input. A smelt ejects the output, a bonus item and experience through the outlet side,
 * then raises block event 3 so clients play smelt effects in triggerEvent.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.common.tiles.InfernalFurnaceState;

public final class InfernalFurnaceEntity extends BlockEntity {
    public final InfernalFurnaceState furnace = new InfernalFurnaceState();
    public final InfernalFurnaceContents contents = new InfernalFurnaceContents();

    public InfernalFurnaceEntity(BlockPos pos, BlockState state) {
        super(TC4Modern.INFERNAL_ENTITY.get(), pos, state);
    }

    /**
     * Counts bellows two blocks out on the four horizontal sides and below, since UP is skipped.
     * It reads level, so it is only valid once the entity is placed.
     */
    public int bellows() {
        int count = 0;
        for (Direction direction : Direction.values()) {
            if (direction == Direction.UP) continue;
            BlockPos bellowsPos = worldPosition.relative(direction, 2);
            // A bellows counts only if its orientation is the 3D data value of the direction back
            // toward the furnace and it has no redstone signal. For example, one two blocks NORTH
            // must face SOUTH.
            if (level.getBlockEntity(bellowsPos) instanceof BellowsEntity tile
                    && tile.bellows.orientation == direction.getOpposite().get3DDataValue()
                    && !level.hasNeighborSignal(bellowsPos)) {
                count++;
            }
        }
        // Four or five working bellows give the same result as three.
        return Math.min(3, count);
    }

    /**
     * The first of WEST, EAST and NORTH, in that order, whose neighbour is a furnace block with
     * PART 10 wins. If none match, the result is SOUTH.
     */
    private Direction outlet() {
        for (Direction direction : new Direction[]{Direction.WEST, Direction.EAST, Direction.NORTH}) {
            BlockState state = level.getBlockState(worldPosition.relative(direction));
            if (state.is(TC4Modern.INFERNAL_FURNACE.get()) && state.getValue(InfernalFurnaceBlock.PART) == 10) {
                return direction;
            }
        }
        return Direction.SOUTH;
    }

    public boolean accept(ItemStack stack) {
        return contents.insert(level, stack, () -> {
            // Pitch is 2.6 plus 0.8 times the difference of two random floats, so it lies between
            // 1.8 and 3.4.
            level.playSound(null, worldPosition, SoundEvents.LAVA_EXTINGUISH, SoundSource.BLOCKS, 0.3F,
                    2.6F + (level.random.nextFloat() - level.random.nextFloat()) * 0.8F);
            if (level instanceof ServerLevel server) {
                server.sendParticles(ParticleTypes.LAVA,
                        worldPosition.getX() + level.random.nextFloat(),
                        worldPosition.getY() + 1,
                        worldPosition.getZ() + level.random.nextFloat(), 1, 0, 0, 0, 0);
            }
        }, this::setChanged);
    }

    /**
     * Checks run in order and the first match wins. Cod and salmon both give a fish nugget, items
     * tagged as gold ore or raw gold give a gold nugget, and anything unmatched gives the empty
     * stack.
     */
    private ItemStack bonus(ItemStack input) {
        if (input.is(Items.CHICKEN)) return new ItemStack(TC4Modern.CHICKEN_NUGGET.get());
        if (input.is(Items.BEEF)) return new ItemStack(TC4Modern.BEEF_NUGGET.get());
        if (input.is(Items.PORKCHOP)) return new ItemStack(TC4Modern.PORK_NUGGET.get());
        if (input.is(Items.COD) || input.is(Items.SALMON)) return new ItemStack(TC4Modern.FISH_NUGGET.get());
        if (input.is(ItemTags.create(ResourceLocation.fromNamespaceAndPath("c", "ores/gold")))
                || input.is(ItemTags.create(ResourceLocation.fromNamespaceAndPath("c", "raw_materials/gold"))))
            return new ItemStack(Items.GOLD_NUGGET);
        if (input.is(ItemTags.create(ResourceLocation.fromNamespaceAndPath("c", "ores/iron")))
                || input.is(ItemTags.create(ResourceLocation.fromNamespaceAndPath("c", "raw_materials/iron"))))
            return new ItemStack(Items.IRON_NUGGET);
        return ItemStack.EMPTY;
    }

    /**
     * These are the same five items that bonus turns into meat or fish nuggets. tick passes the
     * result on to the ejection as 1 or 0.
     */
    private static boolean meatBonus(ItemStack input) {
        return input.is(net.minecraft.world.item.Items.CHICKEN) || input.is(net.minecraft.world.item.Items.BEEF)
                || input.is(net.minecraft.world.item.Items.PORKCHOP) || input.is(net.minecraft.world.item.Items.COD)
                || input.is(net.minecraft.world.item.Items.SALMON);
    }

    /**
     * Does nothing on the client. The Host is rebuilt every tick and only forwards calls, so all
     * cook state stays in furnace.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, InfernalFurnaceEntity tile) {
        if (!(level instanceof ServerLevel server)) return;
        tile.furnace.tick(new InfernalFurnaceState.Host() {
            @Override
            public int drainFireVis(int requested) {
                // The drain callback does nothing, so drawing fire vis shows no effect.
                return VisNetwork.drain(server, pos, Aspect.FIRE, requested, (node, color) -> {});
            }

            @Override
            public int activeBellows() {
                return tile.bellows();
            }

            @Override
            public boolean hasSmeltableInput() {
                return tile.contents.hasSmeltableInput(level);
            }

            @Override
            public void smeltFirstInput() {
                // The outlet and the bellows count are read again at eject time, so they follow
                // the current surroundings.
                tile.contents.smeltFirst(level, (output, input, xp) -> {
                    InfernalFurnaceEjection.eject(level, pos, tile.outlet(), output, tile.bonus(input),
                            InfernalFurnaceEntity.meatBonus(input) ? 1 : 0, tile.bellows(), xp);
                    // Event 3 reaches triggerEvent on clients, which play the smelt effect at the
                    // outlet.
                    level.blockEvent(pos, state.getBlock(), 3, 0);
                });
            }
        });
        // Marks the entity dirty on every server tick, whether or not anything smelted.
        tile.setChanged();
    }

    @Override
    public boolean triggerEvent(int id, int value) {
        // Id 3 is claimed on both sides by returning true, but only a client with a level plays
        // the effect.
        if (id == 3) {
            if (level != null && level.isClientSide) InfernalFurnaceClient.smelt(level, worldPosition, outlet());
            return true;
        }
        return super.triggerEvent(id, value);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        contents.save(tag, registries);
        // Timers are stored as shorts, so values above 32767 wrap on save.
        tag.putShort("CookTime", (short) furnace.cookTime);
        tag.putShort("SpeedyTime", (short) furnace.speedyTime);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        contents.load(tag, registries);
        furnace.cookTime = tag.getShort("CookTime");
        furnace.speedyTime = tag.getShort("SpeedyTime");
        // maxCookTime is not saved, so a loaded furnace always starts with it at zero.
        furnace.maxCookTime = 0;
    }
}

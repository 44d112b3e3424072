/*
 * Greatwood leaves decay only after something flags them, rather than through the parent's
 * distance tracking. Removing a greatwood log or leaf calls beginDecay, which sets CHECK_DECAY on
 * nearby greatwood leaves. Only flagged, non-persistent leaves take random ticks. On such a tick,
 * GreatwoodLeafDecay.supported is asked through a View that reports log and leaf tags at offsets
 * from the leaf. If the leaf is supported its flag is cleared; otherwise it is removed, sometimes
 * dropping a sapling.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Fluids;

import thaumcraft.common.lib.world.GreatwoodLeafDecay;

public final class GreatwoodLeavesBlock extends LeavesBlock {
    /**
     * Set only by beginDecay and cleared by randomTick; while true and not persistent, the block
     * keeps receiving random ticks.
     */
    public static final BooleanProperty CHECK_DECAY = BooleanProperty.create("check_decay");

    public GreatwoodLeavesBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Leaves start unflagged, so placed or generated leaves never tick until a nearby removal
        // marks them.
        registerDefaultState(defaultBlockState().setValue(CHECK_DECAY, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(CHECK_DECAY);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        // Unlike the parent, no distance is recomputed here; only the waterlogged fluid tick is
        // scheduled, and the state comes back unchanged.
        if (state.getValue(WATERLOGGED)) {
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        return state;
    }

    /**
     * Left empty so scheduled ticks do none of the parent's distance bookkeeping.
     */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    @Override
    public boolean isRandomlyTicking(BlockState state) {
        return state.getValue(CHECK_DECAY) && !state.getValue(PERSISTENT);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Decay is judged only when the 11x11x11 cube around the leaf is loaded. Otherwise the
        // flag stays set and a later random tick retries.
        if (!state.getValue(CHECK_DECAY) || state.getValue(PERSISTENT)
                || !level.hasChunksAt(pos.offset(-5, -5, -5), pos.offset(5, 5, 5))) {
            return;
        }
        // View offsets are relative to this leaf. Any block in the LOGS tag counts as sustaining,
        // not just greatwood logs.
        boolean supported = GreatwoodLeafDecay.supported(new GreatwoodLeafDecay.View() {
            @Override
            public boolean sustains(int x, int y, int z) {
                return level.getBlockState(pos.offset(x, y, z)).is(BlockTags.LOGS);
            }

            @Override
            public boolean leaves(int x, int y, int z) {
                return level.getBlockState(pos.offset(x, y, z)).is(BlockTags.LEAVES);
            }
        });
        if (supported) {
            // Flag 3 updates neighbours and clients. Clearing CHECK_DECAY makes isRandomlyTicking
            // false, so the leaf stops ticking.
            level.setBlock(pos, state.setValue(CHECK_DECAY, false), 3);
            return;
        }
        // A 1 in 200 chance of a sapling before the leaf is removed.
        if (random.nextInt(200) == 0) {
            popResource(level, pos, new ItemStack(TC4Modern.GREATWOOD_SAPLING_ITEM.get()));
        }
        level.removeBlock(pos, false);
    }

    @Override
    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        return 60;
    }

    @Override
    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        return 30;
    }

    /**
     * Flags every greatwood leaf in the cube of the given radius around pos, for example a 9x9x9
     * cube for radius 4. It does nothing on the client or when the cube grown by one block is not
     * fully loaded. Flag 4 sets the state without neighbour updates.
     */
    static void beginDecay(Level level, BlockPos pos, int radius) {
        if (level.isClientSide || !level.hasChunksAt(pos.offset(-radius - 1, -radius - 1, -radius - 1),
                pos.offset(radius + 1, radius + 1, radius + 1))) {
            return;
        }
        for (BlockPos p : BlockPos.betweenClosed(
                pos.offset(-radius, -radius, -radius), pos.offset(radius, radius, radius))) {
            BlockState state = level.getBlockState(p);
            if (state.getBlock() instanceof GreatwoodLeavesBlock) {
                level.setBlock(p, state.setValue(CHECK_DECAY, true), 4);
            }
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // A replacement by the same block is only a state change, such as beginDecay setting
        // CHECK_DECAY, so it must not start another decay pass.
        if (!state.is(replacement.getBlock())) {
            // Radius 1 flags the 3x3x3 cube around the removed leaf.
            beginDecay(level, pos, 1);
        }
        super.onRemove(state, level, pos, replacement, moving);
    }
}

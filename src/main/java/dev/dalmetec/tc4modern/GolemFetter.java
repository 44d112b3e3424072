/*
 * Defines a block whose POWERED flag mirrors the redstone signal at its position, set on placement
 * and refreshed on neighbour updates, and registers it with a matching block item. active() lets
 * golem code test whether a given state is this block and powered.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Block whose POWERED state follows the redstone signal; see {@link #active(BlockState)}. */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class GolemFetter extends Block {
    static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    /**
     * The holder is created from the id alone and resolves only after register() has run for the
     * block registry.
     */
    static final DeferredHolder<Block, Block> BLOCK =
            DeferredHolder.create(
                    Registries.BLOCK,
                    AlchemyContent.id("golem_fetter"));

    GolemFetter() {
        super(Properties.of().strength(2).sound(SoundType.STONE));
        // The default state is unpowered, so a block made without placement context starts off.
        registerDefaultState(stateDefinition.any().setValue(POWERED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(POWERED,
                context.getLevel().hasNeighborSignal(context.getClickedPos()));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
            BlockPos neighborPos, boolean movedByPiston) {
        // Runs only on the server, and writes only when the stored flag differs from the current
        // signal, avoiding needless block updates.
        if (!level.isClientSide
                && state.getValue(POWERED) != level.hasNeighborSignal(pos)) {
            level.setBlock(pos, state.setValue(POWERED, level.hasNeighborSignal(pos)), Block.UPDATE_ALL);
        }
    }

    static boolean active(BlockState state) {
        // Checks the block type first, so states of any other block return false before POWERED is
        // read.
        return state.is(BLOCK.get()) && state.getValue(POWERED);
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> helper.register(BLOCK.getId(), new GolemFetter()));
        // The item registration reads BLOCK.get(), so it depends on the block having been
        // registered first.
        event.register(Registries.ITEM, helper -> helper.register(BLOCK.getId(),
                new BlockItem(BLOCK.get(), new Item.Properties())));
    }
}

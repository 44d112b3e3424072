/*
 * Block with a SpaEntity that holds a fluid tank and inventory and ticks only on the server.
 * Right-clicking with a fluid container pours it into the tank when the tank is empty or holds the
 * same fluid and is below 5000; clicking with no item opens the entity's menu. Sneaking skips both
 * so that default interactions apply. When the block is replaced by a different one, its container
 * contents drop into the world.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public final class SpaBlock extends BaseEntityBlock {
	/**
	 * simpleCodec builds the block from its Properties alone; codec() must return it.
	 */
	public static final MapCodec<SpaBlock> CODEC = simpleCodec(SpaBlock::new);

	SpaBlock(Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		// BaseEntityBlock renders as invisible by default, so MODEL is needed for the block model
		// to draw.
		return RenderShape.MODEL;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new SpaEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
			BlockEntityType<T> type) {
		// No client ticker; createTickerHelper also yields null unless the type is
		// Hygiene.SPA_ENTITY.
		return level.isClientSide ? null : createTickerHelper(type, Hygiene.SPA_ENTITY.get(),
				(tickLevel, tickPos, tickState, blockEntity) -> SpaEntity.serverTick(tickLevel, tickPos, tickState, blockEntity));
	}

	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
			Player player, InteractionHand hand, BlockHitResult hit) {
		if (player.isShiftKeyDown() || !(level.getBlockEntity(pos) instanceof SpaEntity tile))
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		// A one-item copy is queried, so the held stack is not changed by the handler and the
		// returned container is a single item.
		var container = FluidUtil.getFluidHandler(stack.copyWithCount(1));
		if (container.isEmpty()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		IFluidHandlerItem handler = container.get();
		// SIMULATE with Integer.MAX_VALUE reports the container's whole contents without draining
		// it.
		var fluid = handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
		if (fluid.isEmpty()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		// The 5000 limit is checked against the current amount before filling, not against what
		// would be added.
		if (!level.isClientSide && tile.tank.getFluidAmount() < 5000 && (tile.tank.isEmpty()
				|| FluidStack.isSameFluidSameComponents(tile.tank.getFluid(), fluid))) {
			tile.tank.fill(fluid, IFluidHandler.FluidAction.EXECUTE);
			handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.EXECUTE);
			stack.shrink(1);
			ItemStack empty = handler.getContainer();
			// Returns the emptied container to the inventory or drops it at the player when the
			// inventory is full.
			if (!empty.isEmpty() && !player.getInventory().add(empty)) player.drop(empty, false);
			player.inventoryMenu.broadcastChanges();
			// Pitch is 1 plus a random value in (-0.3, 0.3), i.e. 0.7 to 1.3.
			level.playSound(null, pos, SoundEvents.GENERIC_SWIM, SoundSource.BLOCKS, .33F,
					1 + (level.random.nextFloat() - level.random.nextFloat()) * .3F);
		}
		// Reports success even when nothing was poured, as long as the container held fluid, so
		// the item's own use does not run.
		return ItemInteractionResult.sidedSuccess(level.isClientSide);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
			BlockHitResult hit) {
		if (player.isShiftKeyDown()) return InteractionResult.PASS;
		// Requires SpaEntity to be a MenuProvider; the menu is opened only on the server.
		if (!level.isClientSide && level.getBlockEntity(pos) instanceof SpaEntity spa) player.openMenu(spa);
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
		// Skips dropping when only the state changes within the same block; SpaEntity is used as a
		// Container for the drop.
		if (!state.is(next.getBlock()) && level.getBlockEntity(pos) instanceof SpaEntity spa)
			Containers.dropContents(level, pos, spa);
		super.onRemove(state, level, pos, next, moving);
	}
}

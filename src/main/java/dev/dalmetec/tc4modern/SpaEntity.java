package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * The arcane spa: a 5000 mB tank and one slot for bath salts. Every 40 server ticks, unless
 * powered by redstone, it pours one bucket of its fluid as a source block into the basin above
 * it. Mixed (the default) it needs water and one salt per bucket and pours purifying fluid;
 * unmixed it pours whatever it holds as that fluid's own block.
 */
public final class SpaEntity extends BlockEntity implements WorldlyContainer, MenuProvider {
    /** How far the basin is searched on each axis around the block above the spa. */
    static final int RANGE = 5;

    public final SimpleContainer inventory = new SimpleContainer(1);
    public final Tank tank = new Tank(5000);
    /** Counts server ticks; the spa pours when it is a multiple of 40 before the increment. */
    public int counter;
    private boolean mix = true;

    public SpaEntity(BlockPos pos, BlockState state) {
        super(Hygiene.SPA_ENTITY.get(), pos, state);
        inventory.addListener(container -> changed());
    }

    void changed() {
        setChanged();
        // Clients draw the tank level, so every change is pushed to them.
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    public void toggleMix() {
        mix = !mix;
        changed();
    }

    public boolean getMix() {
        return mix;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SpaEntity spa) {
        if (spa.counter++ % 40 != 0 || level.hasNeighborSignal(pos)) return;
        FluidStack fluid = spa.tank.getFluid();
        if (fluid.getAmount() < 1000) return;
        BlockState pour;
        if (spa.mix) {
            if (!fluid.is(Fluids.WATER) || !spa.inventory.getItem(0).is(Hygiene.SALTS.get())) return;
            pour = PureWater.BLOCK.get().defaultBlockState();
        } else {
            pour = fluid.getFluid().defaultFluidState().createLegacyBlock();
            if (pour.isAir()) return;
        }
        BlockPos target = spot(level, pos.above(), pour);
        if (target == null) return;
        level.setBlockAndUpdate(target, pour);
        spa.tank.drain(1000, IFluidHandler.FluidAction.EXECUTE);
        if (spa.mix) spa.inventory.removeItem(0, 1);
        spa.changed();
    }

    /**
     * Where the next source goes: the block above the spa while it is free, then, scanning x and
     * then z across the basin, the first free block beside a source already poured, so the pool
     * grows outward from the spa without gaps. Null when the basin is full.
     */
    static BlockPos spot(Level level, BlockPos above, BlockState pour) {
        if (free(level.getBlockState(above), pour)) return above;
        if (level.getBlockState(above) != pour) return null;
        for (int x = -RANGE; x <= RANGE; x++)
            for (int z = -RANGE; z <= RANGE; z++) {
                BlockPos at = above.offset(x, 0, z);
                if (!free(level.getBlockState(at), pour)) continue;
                for (Direction side : Direction.Plane.HORIZONTAL)
                    if (level.getBlockState(at.relative(side)) == pour) return at;
            }
        return null;
    }

    /** Air, or a flowing (non-source) part of the fluid being poured. */
    static boolean free(BlockState state, BlockState pour) {
        return state.isAir() || state.is(pour.getBlock()) && state != pour;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        ContainerHelper.saveAllItems(tag, inventory.getItems(), provider);
        if (!tank.getFluid().isEmpty()) tag.put("Tank", tank.getFluid().save(provider));
        tag.putBoolean("Mix", mix);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // Cleared first, because saveAllItems skips empty slots.
        inventory.getItems().clear();
        ContainerHelper.loadAllItems(tag, inventory.getItems(), provider);
        tank.setFluid(tag.contains("Tank") ? FluidStack.parseOptional(provider, tag.getCompound("Tank")) : FluidStack.EMPTY);
        mix = !tag.contains("Mix") || tag.getBoolean("Mix");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        return saveWithoutMetadata(provider);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new SpaMenu(id, inventory, this);
    }

    @Override
    public int getContainerSize() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return inventory.isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        return inventory.getItem(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        return inventory.removeItem(slot, count);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return inventory.removeItemNoUpdate(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        inventory.setItem(slot, stack);
    }

    @Override
    public void clearContent() {
        inventory.clearContent();
    }

    @Override
    public boolean stillValid(Player player) {
        return level != null && level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(worldPosition.getCenter()) <= 64.0;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return stack.is(Hygiene.SALTS.get());
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // The top stays free for the basin, so automation reaches the salts from the sides and
        // below only.
        return side == Direction.UP ? new int[]{} : new int[]{0};
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return side != Direction.UP && canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return side != Direction.UP;
    }

    /** A single tank of one fluid, filled and drained up to its capacity. */
    public final class Tank implements IFluidHandler {
        private final int capacity;
        private FluidStack fluid = FluidStack.EMPTY;

        Tank(int capacity) {
            this.capacity = capacity;
        }

        public FluidStack getFluid() {
            return fluid;
        }

        public void setFluid(FluidStack stack) {
            fluid = stack.isEmpty() ? FluidStack.EMPTY : stack.copy();
            changed();
        }

        public int getFluidAmount() {
            return fluid.getAmount();
        }

        public int getCapacity() {
            return capacity;
        }

        public boolean isEmpty() {
            return fluid.isEmpty();
        }

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return tank == 0 ? fluid : FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return tank == 0 ? capacity : 0;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return tank == 0;
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (resource.isEmpty() || !fluid.isEmpty() && !FluidStack.isSameFluidSameComponents(fluid, resource)) return 0;
            // Whatever does not fit is refused, so a bucket poured into 4500 mB gives only 500.
            int accepted = Math.min(resource.getAmount(), capacity - fluid.getAmount());
            if (accepted > 0 && action.execute()) {
                fluid = fluid.isEmpty() ? resource.copyWithAmount(accepted) : fluid.copyWithAmount(fluid.getAmount() + accepted);
                changed();
            }
            return accepted;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            return FluidStack.isSameFluidSameComponents(fluid, resource) ? drain(resource.getAmount(), action) : FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            int drained = Math.min(maxDrain, fluid.getAmount());
            if (drained <= 0) return FluidStack.EMPTY;
            FluidStack out = fluid.copyWithAmount(drained);
            if (action.execute()) {
                fluid = drained == fluid.getAmount() ? FluidStack.EMPTY : fluid.copyWithAmount(fluid.getAmount() - drained);
                changed();
            }
            return out;
        }
    }
}

// Stand-in for net.minecraft.world.level.block.entity.HopperBlockEntity (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * A hopper: every 8 ticks it pushes one item into what it faces and pulls one from above (a container, an item
 * handler capability, or item entities lying on it).
 */
public class HopperBlockEntity extends RandomizableContainerBlockEntity {
    public static final int MOVE_ITEM_SPEED = 8;
    public static final int HOPPER_CONTAINER_SIZE = 5;
    public NonNullList<ItemStack> items = NonNullList.withSize(HOPPER_CONTAINER_SIZE, ItemStack.EMPTY);
    public int cooldownTime = -1;
    public long tickedGameTime;

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.HOPPER, pos, state);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.hopper");
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        if (!tryLoadLootTable(tag)) {
            ContainerHelper.loadAllItems(tag, items, registries);
        }
        cooldownTime = tag.getInt("TransferCooldown");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!trySaveLootTable(tag)) {
            ContainerHelper.saveAllItems(tag, items, registries);
        }
        tag.putInt("TransferCooldown", cooldownTime);
    }

    public static void pushItemsTick(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        hopper.cooldownTime--;
        hopper.tickedGameTime = level.getGameTime();
        if (hopper.cooldownTime <= 0) {
            hopper.cooldownTime = 0;
            if (state.getValue(HopperBlock.ENABLED)) {
                boolean moved = false;
                if (!hopper.isEmpty()) {
                    moved = hopper.ejectItems(level, pos, state.getValue(HopperBlock.FACING));
                }
                if (!hopper.inventoryFull()) {
                    moved |= hopper.suckInItems(level, pos);
                }
                if (moved) {
                    hopper.cooldownTime = MOVE_ITEM_SPEED;
                    setChanged(level, pos, state);
                }
            }
        }
    }

    public boolean inventoryFull() {
        for (ItemStack stack : items) {
            if (stack.isEmpty() || stack.getCount() < stack.getMaxStackSize()) {
                return false;
            }
        }
        return true;
    }

    /** Moves one item from the first non-empty slot into the block it faces. */
    public boolean ejectItems(Level level, BlockPos pos, Direction facing) {
        BlockPos target = pos.relative(facing);
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, target, facing.getOpposite());
        Container container = handler == null && level.getBlockEntity(target) instanceof Container c ? c : null;
        if (handler == null && container == null) {
            return false;
        }
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            ItemStack one = stack.copyWithCount(1);
            // When the target is an empty hopper that receives an item, Minecraft also puts that
            // hopper on its transfer cooldown. This stub leaves the target's cooldownTime
            // unchanged.
            ItemStack rest = handler != null ? insert(handler, one) : addItem(container, one, facing.getOpposite());
            if (rest.isEmpty()) {
                stack.shrink(1);
                setChanged();
                if (container != null) {
                    container.setChanged();
                }
                return true;
            }
        }
        return false;
    }

    /** Takes one item from the block above, or picks up item entities lying on the hopper. */
    public boolean suckInItems(Level level, BlockPos pos) {
        BlockPos above = pos.above();
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, above, Direction.DOWN);
        if (handler != null) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack one = handler.extractItem(slot, 1, true);
                if (!one.isEmpty() && addItem(this, one.copy(), null).isEmpty()) {
                    handler.extractItem(slot, 1, false);
                    return true;
                }
            }
            return false;
        }
        if (level.getBlockEntity(above) instanceof Container source) {
            for (int slot : slotsFor(source, Direction.DOWN)) {
                ItemStack stack = source.getItem(slot);
                if (!stack.isEmpty() && (!(source instanceof WorldlyContainer w) || w.canTakeItemThroughFace(slot, stack,
                        Direction.DOWN))) {
                    if (addItem(this, stack.copyWithCount(1), null).isEmpty()) {
                        stack.shrink(1);
                        source.setChanged();
                        return true;
                    }
                }
            }
            return false;
        }
        // Minecraft skips picking up item entities when a full collision block sits above a
        // grid-aligned hopper. It also returns after the first entity it absorbs completely. This
        // loop takes from every living item entity in the box.
        boolean picked = false;
        AABB box = new AABB(pos.getX(), pos.getY() + 0.6875, pos.getZ(), pos.getX() + 1, pos.getY() + 1.75, pos.getZ() + 1);
        for (ItemEntity entity : level.getEntitiesOfClass(ItemEntity.class, box, e -> e.isAlive())) {
            ItemStack stack = entity.getItem().copy();
            int before = stack.getCount();
            ItemStack rest = addItem(this, stack, null);
            if (rest.getCount() != before) {
                picked = true;
                if (rest.isEmpty()) {
                    entity.discard();
                } else {
                    entity.setItem(rest);
                }
            }
        }
        return picked;
    }

    public static ItemStack insert(IItemHandler handler, ItemStack stack) {
        for (int slot = 0; slot < handler.getSlots() && !stack.isEmpty(); slot++) {
            stack = handler.insertItem(slot, stack, false);
        }
        return stack;
    }

    public static int[] slotsFor(Container container, Direction side) {
        if (container instanceof WorldlyContainer worldly && side != null) {
            return worldly.getSlotsForFace(side);
        }
        int[] slots = new int[container.getContainerSize()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = i;
        }
        return slots;
    }

    /** Puts as much of the stack as fits into the container (through the given face); returns what is left. */
    public static ItemStack addItem(Container container, ItemStack stack, Direction side) {
        for (int slot : slotsFor(container, side)) {
            if (stack.isEmpty()) {
                break;
            }
            if (!container.canPlaceItem(slot, stack)
                || container instanceof WorldlyContainer w && side != null && !w.canPlaceItemThroughFace(slot, stack, side)) {
                continue;
            }
            ItemStack there = container.getItem(slot);
            int limit = Math.min(container.getMaxStackSize(stack), stack.getMaxStackSize());
            if (there.isEmpty()) {
                int n = Math.min(limit, stack.getCount());
                container.setItem(slot, stack.split(n));
            } else if (ItemStack.isSameItemSameComponents(there, stack) && there.getCount() < limit) {
                int n = Math.min(limit - there.getCount(), stack.getCount());
                stack.shrink(n);
                there.grow(n);
            }
        }
        // Runs even when nothing was moved. Minecraft marks the destination changed only after an
        // item actually went in.
        container.setChanged();
        return stack;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }
}

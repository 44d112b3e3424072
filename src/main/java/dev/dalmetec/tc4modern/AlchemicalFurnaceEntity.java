/*
 * Block entity for an alchemical furnace with one input slot and one fuel slot. The burning and
 * aspect logic lives in a shared AlchemyFurnaceState. Each server tick wraps the slots, the
 * alembics stacked above, the adjacent bellows and a random source in a Host adapter, lets the
 * state advance, then copies its burning and vis values into the block's LIT and FILLED
 * properties. The same state backs the five ContainerData values the menu reads, and it is saved
 * to and restored from NBT. Hoppers reach the input slot from the sides and the fuel slot from
 * below.
 */
package dev.dalmetec.tc4modern;

import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.tiles.essentia.AlchemyFurnaceState;

public final class AlchemicalFurnaceEntity extends BlockEntity implements WorldlyContainer, MenuProvider {
    /**
     * The bottom face exposes only fuel slot 1, the top face exposes nothing, and every horizontal
     * face exposes only input slot 0.
     */
    private static final int[] SLOTS_BOTTOM = {1};
    private static final int[] SLOTS_TOP = {};
    private static final int[] SLOTS_SIDES = {0};
    public final AlchemyFurnaceState state = new AlchemyFurnaceState();
    /**
     * Slot 0 holds the item to be turned into aspects, and slot 1 holds the fuel.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(2, ItemStack.EMPTY);
    private final Random random = new Random();

    /**
     * Indices 0 to 3 map to cook time, burn time, current item burn time and vis. Every other
     * index reads and writes smeltTime, which is why getCount returns 5.
     */
    public final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> state.furnaceCookTime;
                case 1 -> state.furnaceBurnTime;
                case 2 -> state.currentItemBurnTime;
                case 3 -> state.vis;
                default -> state.smeltTime;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> state.furnaceCookTime = value;
                case 1 -> state.furnaceBurnTime = value;
                case 2 -> state.currentItemBurnTime = value;
                case 3 -> state.vis = value;
                default -> state.smeltTime = value;
            }
        }

        @Override
        public int getCount() {
            return 5;
        }
    };

    public AlchemicalFurnaceEntity(BlockPos pos, BlockState blockState) {
        super(EssentiaDevices.FURNACE_ENTITY.get(), pos, blockState);
    }

    /** Aspects of the given stack, or null if it has none worth smelting. */
    static AspectList tags(ItemStack stack, Level level) {
        if (stack.isEmpty()) return null;
        Map<String, Integer> raw = RecipeAspects.get(stack, level);
        // A null or empty aspect map marks the stack as unsmeltable.
        if (raw == null || raw.isEmpty()) return null;
        AspectList result = new AspectList();
        raw.forEach((key, amount) -> {
            Aspect aspect = Aspect.getAspect(key);
            // Keys that do not resolve to an Aspect and amounts of zero or less are dropped, so a
            // map holding only such entries still yields null.
            if (aspect != null && amount > 0) result.add(aspect, amount);
        });
        return result.size() > 0 ? result : null;
    }

    /** Counts adjacent unpowered bellows that face this furnace. */
    int countBellows() {
        int count = 0;
        for (Direction direction : Direction.values()) {
            BlockPos pos = worldPosition.relative(direction);
            // A bellows counts only when its orientation equals the data value of the direction
            // pointing back here; for example, a bellows east of the furnace must face west. A
            // redstone signal at the bellows' position excludes it.
            if (level.getBlockEntity(pos) instanceof BellowsEntity bellows
                    && bellows.bellows.orientation == direction.getOpposite().get3DDataValue()
                    && !level.hasNeighborSignal(pos)) {
                count++;
            }
        }
        return count;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState blockState, AlchemicalFurnaceEntity tile) {
        // The Host is rebuilt on every tick, so each callback reads the tile's current slots and
        // world.
        AlchemyFurnaceState.Host host = new AlchemyFurnaceState.Host() {
            @Override
            public AlchemyFurnaceState.Alembic alembic(int deep) {
                // The alembic deep blocks above the furnace supplies bound(); any other block
                // yields null.
                return level.getBlockEntity(pos.above(deep)) instanceof AlembicEntity alembic ? alembic.bound() : null;
            }

            @Override
            public AspectList inputTags() {
                return tags(tile.items.get(0), level);
            }

            @Override
            public int fuelBurnTime() {
                // Any item with a vanilla smelting burn time counts as fuel.
                return tile.items.get(1).getBurnTime(RecipeType.SMELTING);
            }

            @Override
            public boolean fuelIsAlumentum() {
                return tile.items.get(1).is(TC4Modern.ALUMENTUM.get());
            }

            @Override
            public void consumeFuel() {
                ItemStack fuel = tile.items.get(1);
                if (fuel.isEmpty()) return;
                // The remainder is read before shrinking, because a stack shrunk to zero counts as
                // empty. A spent lava bucket then leaves an empty bucket in the slot.
                ItemStack remainder = fuel.getCraftingRemainingItem();
                fuel.shrink(1);
                if (fuel.isEmpty()) tile.items.set(1, remainder);
            }

            @Override
            public void consumeInput() {
                tile.items.get(0).shrink(1);
            }

            @Override
            public int countBellows() {
                return tile.countBellows();
            }

            @Override
            public Random random() {
                return tile.random;
            }

            @Override
            public void markForUpdate() {
                // Lets the state force an immediate client sync beyond the plain changed flag.
                tile.sync();
            }
        };
        boolean changed = tile.state.serverTick(host);
        boolean lit = tile.state.isBurning();
        boolean filled = tile.state.vis > 0;
        // setBlock runs only when either property differs, which avoids a block update on every
        // tick. Flag 3 notifies neighbours and sends the change to clients.
        if (blockState.getValue(AlchemicalFurnaceBlock.LIT) != lit
                || blockState.getValue(AlchemicalFurnaceBlock.FILLED) != filled) {
            level.setBlock(pos, blockState.setValue(AlchemicalFurnaceBlock.LIT, lit)
                    .setValue(AlchemicalFurnaceBlock.FILLED, filled), 3);
        }
        if (changed) tile.setChanged();
    }

    void sync() {
        // Marks the entity dirty and then asks the level to resend the block, which carries
        // getUpdateTag to tracking clients.
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Only speed boost, cook time, burn time, vis, items and aspects are stored. The times and
        // vis are written as shorts.
        tag.putBoolean("speedBoost", state.speedBoost);
        tag.putShort("CookTime", (short) state.furnaceCookTime);
        tag.putShort("BurnTime", (short) state.furnaceBurnTime);
        tag.putShort("Vis", (short) state.vis);
        ContainerHelper.saveAllItems(tag, items, registries);
        state.aspects.writeToNBT(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Clearing first matters because loadAllItems fills only the slots listed in the tag.
        // Without it, a slot saved as empty would keep its old stack.
        items.clear();
        ContainerHelper.loadAllItems(tag, items, registries);
        state.speedBoost = tag.getBoolean("speedBoost");
        state.furnaceCookTime = tag.getShort("CookTime");
        state.furnaceBurnTime = tag.getShort("BurnTime");
        // The current item burn time is not stored. It is rebuilt from whatever fuel sits in slot
        // 1, or 0 when that slot is empty.
        state.currentItemBurnTime = items.get(1).isEmpty() ? 0 : items.get(1).getBurnTime(RecipeType.SMELTING);
        // A fresh list keeps aspects missing from the tag from carrying over.
        state.aspects = new AspectList();
        state.aspects.readFromNBT(tag);
        // Stored vis is recomputed from the loaded aspects
        state.vis = state.aspects.visSize();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the full save data, so clients receive items, aspects and the derived
        // vis.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.tc4modern.alchemical_furnace");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new AlchemicalFurnaceMenu(id, inventory, this, data);
    }

    @Override
    public int getContainerSize() {
        return 2;
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = ContainerHelper.removeItem(items, slot, amount);
        if (!stack.isEmpty()) setChanged();
        return stack;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // Trims the inserted stack to the container's maximum stack size.
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        // 64.0 is the squared distance, so players must stay within 8 blocks of the block's
        // centre.
        return level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64.0;
    }

    @Override
    public void clearContent() {
        items.clear();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Slot 0 accepts only stacks that give at least one valid aspect, and slot 1 accepts only
        // smelting fuel. Any other slot index is refused.
        if (slot == 0) return tags(stack, level) != null;
        return slot == 1 && stack.getBurnTime(RecipeType.SMELTING) > 0;
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return side == Direction.DOWN ? SLOTS_BOTTOM : side == Direction.UP ? SLOTS_TOP : SLOTS_SIDES;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Automated insertion through the top face is always refused.
        return side != Direction.UP && canPlaceItem(slot, stack);
    }

    /** From below, only empty buckets may be pulled out of the fuel slot. */
    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Only slot 1 pulled from below is restricted. A hopper underneath can take the empty
        // bucket left by lava but not unburnt coal.
        return side != Direction.DOWN || slot != 1 || stack.is(Items.BUCKET);
    }
}

// Stand-in for net.minecraft.world.entity.player.Inventory (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The player's 36 main slots (0-8 the hotbar), 4 armour slots (36-39, feet first) and the offhand (40); {@link #selected} is the
 * hotbar slot in the main hand. {@link #add} merges into matching stacks first, then the selected slot, then the first empty one.
 */
public class Inventory implements Container {
    /**
     * A flat slot index runs through the three compartment lists in order: getItem, setItem and
     * the remove methods subtract each list's size until the index falls inside one, so 38 reaches
     * armour slot 2. Adding picks a slot through getSlotWithRemainingSpace, then getFreeSlot, and
     * addResource moves as much as the room allows. timesChanged counts setChanged calls.
     */
    public static final int POP_TIME_DURATION = 5;
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;
    public static final int[] ALL_ARMOR_SLOTS = new int[] {0, 1, 2, 3};
    public static final int[] HELMET_SLOT_ONLY = new int[] {3};

    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    public int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    public static int getSelectionSize() {
        return SELECTION_SIZE;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < SELECTION_SIZE;
    }

    private boolean hasRemainingSpaceForItem(ItemStack destination, ItemStack origin) {
        return !destination.isEmpty() && ItemStack.isSameItemSameComponents(destination, origin) && destination.isStackable()
                && destination.getCount() < destination.getMaxStackSize() && destination.getCount() < getMaxStackSize();
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) {
            return selected;
        }
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) {
            return SLOT_OFFHAND;
        }
        for (int i = 0; i < items.size(); i++) {
            if (hasRemainingSpaceForItem(items.get(i), stack)) {
                return i;
            }
        }
        return -1;
    }

    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * When no hotbar slot is empty this stub returns the selected slot at once; Minecraft first
     * takes the nearest hotbar slot whose stack a pick may replace, and only then falls back.
     */
    public int getSuitableHotbarSlot() {
        for (int i = 0; i < SELECTION_SIZE; i++) {
            int slot = (selected + i) % SELECTION_SIZE;
            if (items.get(slot).isEmpty()) {
                return slot;
            }
        }
        return selected;
    }

    public void setPickedItem(ItemStack stack) {
        int slot = findSlotMatchingItem(stack);
        if (isHotbarSlot(slot)) {
            selected = slot;
            return;
        }
        if (slot == -1) {
            selected = getSuitableHotbarSlot();
            if (!items.get(selected).isEmpty()) {
                int free = getFreeSlot();
                if (free != -1) {
                    items.set(free, items.get(selected));
                }
            }
            items.set(selected, stack);
        } else {
            pickSlot(slot);
        }
    }

    public void pickSlot(int index) {
        selected = getSuitableHotbarSlot();
        ItemStack held = items.get(selected);
        items.set(selected, items.get(index));
        items.set(index, held);
    }

    /**
     * craftSlots is ignored, so only this inventory's own slots are scanned; Minecraft also clears
     * or counts matches in the crafting slots and in the stack carried on the open menu.
     */
    public int clearOrCountMatchingItems(Predicate<ItemStack> predicate, int max, Container craftSlots) {
        int count = 0;
        boolean countOnly = max == 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (!stack.isEmpty() && predicate.test(stack)) {
                int take = countOnly ? stack.getCount() : Math.min(max - count, stack.getCount());
                count += take;
                if (!countOnly) {
                    stack.shrink(take);
                    if (stack.isEmpty()) {
                        setItem(i, ItemStack.EMPTY);
                    }
                    if (max > 0 && count >= max) {
                        return count;
                    }
                }
            }
        }
        return count;
    }

    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == -1) {
            slot = getFreeSlot();
        }
        return slot == -1 ? stack.getCount() : addResource(slot, stack);
    }

    private int addResource(int slot, ItemStack stack) {
        int count = stack.getCount();
        ItemStack existing = getItem(slot);
        if (existing.isEmpty()) {
            existing = stack.copyWithCount(0);
            setItem(slot, existing);
        }
        int room = Math.min(existing.getMaxStackSize(), getMaxStackSize()) - existing.getCount();
        int moved = Math.min(count, room);
        if (moved == 0) {
            return count;
        }
        existing.grow(moved);
        existing.popTime = POP_TIME_DURATION;
        return count - moved;
    }

    public int getSlotWithRemainingSpaceOrFree(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        return slot == -1 ? getFreeSlot() : slot;
    }

    /** Calls {@code inventoryTick} on every stack, as the game does each player tick. */
    public void tick() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).isEmpty()) {
                    list.get(i).inventoryTick(player.level(), player, i, selected == i);
                }
            }
        }
    }

    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    /** Adds as much of {@code stack} as fits (shrinking it); a creative player's stack always vanishes. */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (stack.isDamaged()) {
            if (slot == -1) {
                slot = getFreeSlot();
            }
            if (slot >= 0) {
                items.set(slot, stack.copyAndClear());
                items.get(slot).popTime = POP_TIME_DURATION;
                return true;
            }
            if (player.getAbilities().instabuild) {
                stack.setCount(0);
                return true;
            }
            return false;
        }
        int left;
        do {
            left = stack.getCount();
            if (slot == -1) {
                stack.setCount(addResource(stack));
            } else {
                stack.setCount(addResource(slot, stack));
            }
        } while (!stack.isEmpty() && stack.getCount() < left);
        if (stack.getCount() == left && player.getAbilities().instabuild) {
            stack.setCount(0);
            return true;
        }
        return stack.getCount() < left;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        placeItemBackInInventory(stack, true);
    }

    /**
     * sendPacket is ignored, and each successful add bumps timesChanged instead; Minecraft sends a
     * server player the changed slot when sendPacket is true.
     */
    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpaceOrFree(stack);
            if (slot == -1) {
                player.drop(stack, false);
                break;
            }
            int room = stack.getMaxStackSize() - getItem(slot).getCount();
            if (add(slot, stack.split(room))) {
                setChanged();
            }
        }
    }

    /**
     * This stub calls setChanged on every successful removal, unlike Minecraft, whose version
     * leaves timesChanged alone.
     */
    public ItemStack removeItem(int index, int count) {
        NonNullList<ItemStack> list = null;
        for (NonNullList<ItemStack> c : compartments) {
            if (index < c.size()) {
                list = c;
                break;
            }
            index -= c.size();
        }
        if (list == null || list.get(index).isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack removed = list.get(index).split(count);
        if (list.get(index).isEmpty()) {
            list.set(index, ItemStack.EMPTY);
        }
        setChanged();
        return removed;
    }

    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == stack) {
                    list.set(i, ItemStack.EMPTY);
                    return;
                }
            }
        }
    }

    public ItemStack removeItemNoUpdate(int index) {
        for (NonNullList<ItemStack> list : compartments) {
            if (index < list.size()) {
                ItemStack stack = list.get(index);
                list.set(index, ItemStack.EMPTY);
                return stack;
            }
            index -= list.size();
        }
        return ItemStack.EMPTY;
    }

    public void setItem(int index, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (index < list.size()) {
                list.set(index, stack);
                return;
            }
            index -= list.size();
        }
    }

    public ItemStack getItem(int index) {
        for (NonNullList<ItemStack> list : compartments) {
            if (index < list.size()) {
                return list.get(index);
            }
            index -= list.size();
        }
        return ItemStack.EMPTY;
    }

    public float getDestroySpeed(BlockState state) {
        return items.get(selected).getDestroySpeed(state);
    }

    public ListTag save(ListTag list) {
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) {
                CompoundTag tag = new CompoundTag();
                tag.putByte("Slot", (byte) i);
                list.add(items.get(i).save(player.registryAccess(), tag));
            }
        }
        for (int i = 0; i < armor.size(); i++) {
            if (!armor.get(i).isEmpty()) {
                CompoundTag tag = new CompoundTag();
                tag.putByte("Slot", (byte) (i + 100));
                list.add(armor.get(i).save(player.registryAccess(), tag));
            }
        }
        for (int i = 0; i < offhand.size(); i++) {
            if (!offhand.get(i).isEmpty()) {
                CompoundTag tag = new CompoundTag();
                tag.putByte("Slot", (byte) (i + 150));
                list.add(offhand.get(i).save(player.registryAccess(), tag));
            }
        }
        return list;
    }

    public void load(ListTag list) {
        items.clear();
        armor.clear();
        offhand.clear();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int slot = tag.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parse(player.registryAccess(), tag).orElse(ItemStack.EMPTY);
            if (slot < items.size()) {
                items.set(slot, stack);
            } else if (slot >= 100 && slot < armor.size() + 100) {
                armor.set(slot - 100, stack);
            } else if (slot >= 150 && slot < offhand.size() + 150) {
                offhand.set(slot - 150, stack);
            }
        }
    }

    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    public boolean isEmpty() {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack stack : list) {
                if (!stack.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    public int getMaxStackSize() {
        return 99;
    }

    public Component getName() {
        return Component.translatable("container.inventory");
    }

    public Component getDisplayName() {
        return getName();
    }

    public ItemStack getArmor(int slot) {
        return armor.get(slot);
    }

    /** Drops every stack through the player (captured at death for the drops event). */
    public void dropAll() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack stack = list.get(i);
                if (!stack.isEmpty()) {
                    player.drop(stack, true, false);
                    list.set(i, ItemStack.EMPTY);
                }
            }
        }
    }

    public void setChanged() {
        timesChanged++;
    }

    public int getTimesChanged() {
        return timesChanged;
    }

    public boolean stillValid(Player player) {
        return !this.player.isRemoved() && player.distanceToSqr(this.player) <= 64.0;
    }

    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack s : list) {
                if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean contains(TagKey<Item> tag) {
        return contains(s -> s.is(tag));
    }

    public boolean contains(Predicate<ItemStack> predicate) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack s : list) {
                if (!s.isEmpty() && predicate.test(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int countItem(Item item) {
        int count = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.getItem() == item) {
                count += stack.getCount();
            }
        }
        return count;
    }

    public void replaceWith(Inventory other) {
        for (int i = 0; i < getContainerSize(); i++) {
            setItem(i, other.getItem(i));
        }
        selected = other.selected;
    }

    public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) {
            list.clear();
        }
    }

    public void fillStackedContents(StackedContents contents) {
        for (ItemStack stack : items) {
            contents.accountSimpleStack(stack);
        }
    }

    public ItemStack removeFromSelected(boolean all) {
        ItemStack stack = getSelected();
        return stack.isEmpty() ? ItemStack.EMPTY : removeItem(selected, all ? stack.getCount() : 1);
    }

    /** The armour or hand stack of {@code slot}. */
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> slot == EquipmentSlot.MAINHAND ? getSelected() : offhand.get(0);
            case HUMANOID_ARMOR -> armor.get(slot.getIndex());
            case ANIMAL_ARMOR -> ItemStack.EMPTY;
        };
    }
}

// Stand-in for net.minecraft.world.inventory.AbstractContainerMenu (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * An open menu: its slots, the stack held on the cursor and a few synced ints. {@link #clicked} does what the game
 * does for every click type; {@link #broadcastChanges} notices changed slots and data.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public static final int QUICKCRAFT_TYPE_CHARITABLE = 0;
    public static final int QUICKCRAFT_TYPE_GREEDY = 1;
    public static final int QUICKCRAFT_TYPE_CLONE = 2;
    public static final int QUICKCRAFT_HEADER_START = 0;
    public static final int QUICKCRAFT_HEADER_CONTINUE = 1;
    public static final int QUICKCRAFT_HEADER_END = 2;
    public static final int CARRIED_SLOT_SIZE = Integer.MAX_VALUE;

    public final NonNullList<ItemStack> lastSlots = NonNullList.create();
    public final NonNullList<Slot> slots = NonNullList.create();
    public final List<DataSlot> dataSlots = new ArrayList<>();
    public ItemStack carried = ItemStack.EMPTY;
    public final NonNullList<ItemStack> remoteSlots = NonNullList.create();
    public final List<Integer> remoteDataSlots = new ArrayList<>();
    public ItemStack remoteCarried = ItemStack.EMPTY;
    public int stateId;
    public final MenuType<?> menuType;
    public final int containerId;
    public int quickcraftType = -1;
    public int quickcraftStatus;
    public final Set<Slot> quickcraftSlots = new HashSet<>();
    public final List<ContainerListener> containerListeners = new ArrayList<>();
    public boolean suppressRemoteUpdates;

    public AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    /** True when the block at the access position is still {@code targetBlock} and the player is within 8 blocks. */
    public static boolean stillValid(ContainerLevelAccess access, Player player, Block targetBlock) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(targetBlock)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    public static void checkContainerSize(Container container, int minSize) {
        if (container.getContainerSize() < minSize) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + minSize);
        }
    }

    public static void checkContainerDataCount(ContainerData data, int minSize) {
        if (data.getCount() < minSize) {
            throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + minSize);
        }
    }

    public boolean isValidSlotIndex(int slotIndex) {
        return slotIndex == -1 || slotIndex == SLOT_CLICKED_OUTSIDE || slotIndex < slots.size();
    }

    public Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    public DataSlot addDataSlot(DataSlot intValue) {
        dataSlots.add(intValue);
        remoteDataSlots.add(0);
        return intValue;
    }

    public void addDataSlots(ContainerData array) {
        for (int i = 0; i < array.getCount(); i++) {
            addDataSlot(DataSlot.forContainer(array, i));
        }
    }

    public void addSlotListener(ContainerListener listener) {
        if (!containerListeners.contains(listener)) {
            containerListeners.add(listener);
            broadcastChanges();
        }
    }

    public void removeSlotListener(ContainerListener listener) {
        containerListeners.remove(listener);
    }

    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> list = NonNullList.create();
        for (Slot slot : slots) {
            list.add(slot.getItem());
        }
        return list;
    }

    public void sendAllDataToRemote() {
        // This stub only refreshes the remote copies. Minecraft also sends the full slot, carried
        // and data state to the client through the menu's synchronizer when one is set.
        for (int i = 0; i < slots.size(); i++) {
            remoteSlots.set(i, slots.get(i).getItem().copy());
        }
        remoteCarried = getCarried().copy();
        for (int i = 0; i < dataSlots.size(); i++) {
            remoteDataSlots.set(i, dataSlots.get(i).get());
        }
    }

    /** Tells the listeners about every slot and data value that changed since the last call. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), stack)) {
                ItemStack copy = stack.copy();
                lastSlots.set(i, copy);
                for (ContainerListener listener : containerListeners) {
                    listener.slotChanged(this, i, copy);
                }
            }
            // This stub updates the remote copy but sends nothing. In Minecraft the change also
            // goes to the client through the menu's synchronizer.
            if (!suppressRemoteUpdates && !ItemStack.matches(remoteSlots.get(i), stack)) {
                remoteSlots.set(i, stack.copy());
            }
        }
        if (!suppressRemoteUpdates && !ItemStack.matches(getCarried(), remoteCarried)) {
            remoteCarried = getCarried().copy();
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot data = dataSlots.get(i);
            int value = data.get();
            if (data.checkAndClearUpdateFlag()) {
                for (ContainerListener listener : containerListeners) {
                    listener.dataChanged(this, i, value);
                }
            }
            // Unlike the remote slot and carried copies, this is written even while remote updates
            // are suppressed. Minecraft skips it then, and otherwise records and sends only a
            // value that differs.
            remoteDataSlots.set(i, value);
        }
    }

    public void broadcastFullState() {
        // This stub only refreshes the remote copies. Minecraft first passes every slot, and each
        // flagged data slot, to the listeners, refreshing lastSlots, before it sends all data.
        sendAllDataToRemote();
    }

    /** While suppressed, {@link #broadcastChanges} still tracks changes but does not update the remote copies. */
    public void suppressRemoteUpdates() {
        suppressRemoteUpdates = true;
    }

    public void resumeRemoteUpdates() {
        suppressRemoteUpdates = false;
    }

    public void setRemoteSlot(int slot, ItemStack stack) {
        remoteSlots.set(slot, stack.copy());
    }

    public void setRemoteSlotNoCopy(int slot, ItemStack stack) {
        if (slot >= 0 && slot < remoteSlots.size()) {
            remoteSlots.set(slot, stack);
        }
    }

    public void setRemoteCarried(ItemStack remoteCarried) {
        this.remoteCarried = remoteCarried.copy();
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public Slot getSlot(int slotId) {
        return slots.get(slotId);
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // In this stub an exception from the click propagates unchanged. Minecraft wraps the call
        // so that it becomes a crash report naming the menu and the click.
        doClick(slotId, button, clickType, player);
    }

    public void doClick(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.getInventory();
        if (clickType == ClickType.QUICK_CRAFT) {
            quickCraft(slotId, button, player);
        } else if (quickcraftStatus != 0) {
            resetQuickCraft();
        } else if ((clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            boolean primary = button == 0;
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!getCarried().isEmpty()) {
                    if (primary) {
                        player.drop(getCarried(), true);
                        setCarried(ItemStack.EMPTY);
                    } else {
                        player.drop(getCarried().split(1), true);
                    }
                }
            } else if (clickType == ClickType.QUICK_MOVE) {
                if (slotId < 0) {
                    return;
                }
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) {
                    return;
                }
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotId);
                }
            } else {
                if (slotId < 0) {
                    return;
                }
                Slot slot = slots.get(slotId);
                ItemStack inSlot = slot.getItem();
                ItemStack held = getCarried();
                // This stub always takes this default exchange. Minecraft first lets the carried
                // and clicked items override it, as bundles do, and skips the default handling
                // when they do.
                if (inSlot.isEmpty()) {
                    if (!held.isEmpty()) {
                        setCarried(slot.safeInsert(held, primary ? held.getCount() : 1));
                    }
                } else if (slot.mayPickup(player)) {
                    if (held.isEmpty()) {
                        int n = primary ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                        slot.tryRemove(n, Integer.MAX_VALUE, player).ifPresent(taken -> {
                            setCarried(taken);
                            slot.onTake(player, taken);
                        });
                    } else if (slot.mayPlace(held)) {
                        if (ItemStack.isSameItemSameComponents(inSlot, held)) {
                            setCarried(slot.safeInsert(held, primary ? held.getCount() : 1));
                        } else if (held.getCount() <= slot.getMaxStackSize(held)) {
                            setCarried(inSlot);
                            slot.setByPlayer(held);
                        }
                    } else if (ItemStack.isSameItemSameComponents(inSlot, held)) {
                        slot.tryRemove(inSlot.getCount(), held.getMaxStackSize() - held.getCount(), player).ifPresent(taken -> {
                            held.grow(taken.getCount());
                            slot.onTake(player, taken);
                        });
                    }
                }
                slot.setChanged();
            }
        } else if (clickType == ClickType.SWAP && (button >= 0 && button < 9 || button == 40)) {
            ItemStack hotbar = inventory.getItem(button);
            Slot slot = slots.get(slotId);
            ItemStack inSlot = slot.getItem();
            if (!hotbar.isEmpty() || !inSlot.isEmpty()) {
                if (hotbar.isEmpty()) {
                    if (slot.mayPickup(player)) {
                        inventory.setItem(button, inSlot);
                        slot.onSwapCraft(inSlot.getCount());
                        slot.setByPlayer(ItemStack.EMPTY);
                        slot.onTake(player, inSlot);
                    }
                } else if (inSlot.isEmpty()) {
                    if (slot.mayPlace(hotbar)) {
                        int max = slot.getMaxStackSize(hotbar);
                        if (hotbar.getCount() > max) {
                            slot.setByPlayer(hotbar.split(max));
                        } else {
                            inventory.setItem(button, ItemStack.EMPTY);
                            slot.setByPlayer(hotbar);
                        }
                    }
                } else if (slot.mayPickup(player) && slot.mayPlace(hotbar)) {
                    int max = slot.getMaxStackSize(hotbar);
                    if (hotbar.getCount() > max) {
                        slot.setByPlayer(hotbar.split(max));
                        slot.onTake(player, inSlot);
                        if (!inventory.add(inSlot)) {
                            player.drop(inSlot, true);
                        }
                    } else {
                        inventory.setItem(button, inSlot);
                        slot.setByPlayer(hotbar);
                        slot.onTake(player, inSlot);
                    }
                }
            }
        } else if (clickType == ClickType.CLONE && player.getAbilities().instabuild && getCarried().isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            if (slot.hasItem()) {
                ItemStack stack = slot.getItem();
                setCarried(stack.copyWithCount(stack.getMaxStackSize()));
            }
        } else if (clickType == ClickType.THROW && getCarried().isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            int n = button == 0 ? 1 : slot.getItem().getCount();
            ItemStack thrown = slot.safeTake(n, Integer.MAX_VALUE, player);
            player.drop(thrown, true);
            if (button == 1) {
                while (!thrown.isEmpty() && ItemStack.isSameItem(slot.getItem(), thrown)) {
                    thrown = slot.safeTake(n, Integer.MAX_VALUE, player);
                    player.drop(thrown, true);
                }
            }
        } else if (clickType == ClickType.PICKUP_ALL && slotId >= 0) {
            Slot clickedSlot = slots.get(slotId);
            ItemStack held = getCarried();
            if (!held.isEmpty() && (!clickedSlot.hasItem() || !clickedSlot.mayPickup(player))) {
                int start = button == 0 ? 0 : slots.size() - 1;
                int step = button == 0 ? 1 : -1;
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = start; i >= 0 && i < slots.size() && held.getCount() < held.getMaxStackSize(); i += step) {
                        Slot slot = slots.get(i);
                        if (slot.hasItem() && canItemQuickReplace(slot, held, true) && slot.mayPickup(player)
                                && canTakeItemForPickAll(held, slot)) {
                            ItemStack stack = slot.getItem();
                            if (pass != 0 || stack.getCount() != stack.getMaxStackSize()) {
                                held.grow(slot.safeTake(stack.getCount(), held.getMaxStackSize() - held.getCount(), player).getCount());
                            }
                        }
                    }
                }
            }
        }
    }

    /** The three-phase drag that spreads the carried stack over slots. */
    private void quickCraft(int slotId, int button, Player player) {
        int previous = quickcraftStatus;
        quickcraftStatus = getQuickcraftHeader(button);
        if ((previous != QUICKCRAFT_HEADER_CONTINUE || quickcraftStatus != QUICKCRAFT_HEADER_END) && previous != quickcraftStatus
                || getCarried().isEmpty()) {
            resetQuickCraft();
        } else if (quickcraftStatus == QUICKCRAFT_HEADER_START) {
            quickcraftType = getQuickcraftType(button);
            if (isValidQuickcraftType(quickcraftType, player)) {
                quickcraftStatus = QUICKCRAFT_HEADER_CONTINUE;
                quickcraftSlots.clear();
            } else {
                resetQuickCraft();
            }
        } else if (quickcraftStatus == QUICKCRAFT_HEADER_CONTINUE) {
            Slot slot = slots.get(slotId);
            ItemStack held = getCarried();
            if (canItemQuickReplace(slot, held, true) && slot.mayPlace(held)
                    && (quickcraftType == QUICKCRAFT_TYPE_CLONE || held.getCount() > quickcraftSlots.size()) && canDragTo(slot)) {
                quickcraftSlots.add(slot);
            }
        } else if (quickcraftStatus == QUICKCRAFT_HEADER_END) {
            if (!quickcraftSlots.isEmpty()) {
                if (quickcraftSlots.size() == 1) {
                    int index = quickcraftSlots.iterator().next().index;
                    resetQuickCraft();
                    doClick(index, quickcraftType, ClickType.PICKUP, player);
                    return;
                }
                ItemStack template = getCarried().copy();
                int left = getCarried().getCount();
                for (Slot slot : quickcraftSlots) {
                    ItemStack held = getCarried();
                    if (canItemQuickReplace(slot, held, true) && slot.mayPlace(held)
                            && (quickcraftType == QUICKCRAFT_TYPE_CLONE || held.getCount() >= quickcraftSlots.size()) && canDragTo(slot)) {
                        int already = slot.hasItem() ? slot.getItem().getCount() : 0;
                        int max = Math.min(template.getMaxStackSize(), slot.getMaxStackSize(template));
                        int count = Math.min(getQuickCraftPlaceCount(quickcraftSlots, quickcraftType, template) + already, max);
                        left -= count - already;
                        slot.setByPlayer(template.copyWithCount(count));
                    }
                }
                template.setCount(left);
                setCarried(template);
            }
            resetQuickCraft();
        } else {
            resetQuickCraft();
        }
    }

    public static int getQuickcraftType(int eventButton) {
        return eventButton >> 2 & 3;
    }

    public static int getQuickcraftHeader(int clickedButton) {
        return clickedButton & 3;
    }

    public static int getQuickcraftMask(int quickCraftingHeader, int quickCraftingType) {
        return quickCraftingHeader & 3 | (quickCraftingType & 3) << 2;
    }

    public static boolean isValidQuickcraftType(int dragMode, Player player) {
        return dragMode == QUICKCRAFT_TYPE_CHARITABLE || dragMode == QUICKCRAFT_TYPE_GREEDY
                || dragMode == QUICKCRAFT_TYPE_CLONE && player.getAbilities().instabuild;
    }

    public void resetQuickCraft() {
        quickcraftStatus = 0;
        quickcraftSlots.clear();
    }

    public static int getQuickCraftPlaceCount(Set<Slot> slots, int type, ItemStack stack) {
        return switch (type) {
            case QUICKCRAFT_TYPE_CHARITABLE -> (int) Math.floor((float) stack.getCount() / (float) slots.size());
            case QUICKCRAFT_TYPE_GREEDY -> 1;
            case QUICKCRAFT_TYPE_CLONE -> stack.getMaxStackSize();
            default -> stack.getCount();
        };
    }

    public boolean canDragTo(Slot slot) {
        return true;
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    /** Gives the carried stack back to the player's inventory (or drops it) when the menu closes on the server. */
    public void removed(Player player) {
        if (player instanceof ServerPlayer) {
            ItemStack stack = getCarried();
            if (!stack.isEmpty()) {
                // Minecraft also drops the stack, rather than placing it back, when the server
                // player has disconnected. This stub checks only whether the player is alive.
                if (player.isAlive()) {
                    player.getInventory().placeItemBackInInventory(stack);
                } else {
                    player.drop(stack, false);
                }
                setCarried(ItemStack.EMPTY);
            }
        }
    }

    /** Hands every stack of a temporary container (a crafting grid) back to the player. */
    public void clearContainer(Player player, Container container) {
        // Minecraft also takes this drop branch for a server player who has disconnected. This
        // stub checks only whether the player is alive.
        if (!player.isAlive()) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                player.drop(container.removeItemNoUpdate(i), false);
            }
        } else {
            for (int i = 0; i < container.getContainerSize(); i++) {
                Inventory inventory = player.getInventory();
                if (player instanceof ServerPlayer) {
                    inventory.placeItemBackInInventory(container.removeItemNoUpdate(i));
                }
            }
        }
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    public void setItem(int slotId, int stateId, ItemStack stack) {
        getSlot(slotId).set(stack);
        this.stateId = stateId;
    }

    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size(); i++) {
            getSlot(i).set(items.get(i));
        }
        this.carried = carried;
        this.stateId = stateId;
    }

    public void setData(int id, int data) {
        dataSlots.get(id).set(data);
    }

    public abstract boolean stillValid(Player player);

    /**
     * Moves the stack into slots {@code [startIndex, endIndex)}: first onto equal stacks, then into the first empty
     * slot that takes it. True when anything moved.
     */
    public boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        boolean moved = false;
        int i = reverseDirection ? endIndex - 1 : startIndex;
        if (stack.isStackable()) {
            while (!stack.isEmpty() && (reverseDirection ? i >= startIndex : i < endIndex)) {
                Slot slot = slots.get(i);
                ItemStack there = slot.getItem();
                if (!there.isEmpty() && ItemStack.isSameItemSameComponents(stack, there)) {
                    int total = there.getCount() + stack.getCount();
                    int max = slot.getMaxStackSize(there);
                    if (total <= max) {
                        stack.setCount(0);
                        there.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (there.getCount() < max) {
                        stack.shrink(max - there.getCount());
                        there.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            i = reverseDirection ? endIndex - 1 : startIndex;
            while (reverseDirection ? i >= startIndex : i < endIndex) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        return moved;
    }

    public static boolean canItemQuickReplace(Slot slot, ItemStack stack, boolean stackSizeMatters) {
        boolean empty = slot == null || !slot.hasItem();
        return !empty && ItemStack.isSameItemSameComponents(stack, slot.getItem())
                ? slot.getItem().getCount() + (stackSizeMatters ? 0 : stack.getCount()) <= stack.getMaxStackSize()
                : empty;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public Optional<Integer> findSlotIndex(Container container, int slotIndex) {
        for (Slot slot : slots) {
            if (slot.container == container && slot.getContainerSlot() == slotIndex) {
                return Optional.of(slot.index);
            }
        }
        return Optional.empty();
    }

    public int getStateId() {
        return stateId;
    }

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    /** Comparator output of a container: 0 when empty, else 1 + 14 × fill fraction. */
    public static int getRedstoneSignalFromContainer(Container container) {
        if (container == null) {
            return 0;
        }
        float fill = 0.0F;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) {
                fill += (float) stack.getCount() / (float) container.getMaxStackSize(stack);
            }
        }
        fill /= (float) container.getContainerSize();
        return (int) Math.floor(fill * 14.0F) + (fill > 0.0F ? 1 : 0);
    }
}

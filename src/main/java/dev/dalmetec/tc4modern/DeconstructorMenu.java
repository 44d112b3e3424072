/*
 * Container menu for the deconstructor, with slot 0 as the table's input, slots 1 to 27 the main
 * inventory and slots 28 to 36 the hotbar. On the server it wraps the block entity, and each
 * broadcastChanges copies break progress and the pending aspect's index into two DataSlots that
 * keep the client screen up to date. The client constructor has no table, so it uses a private
 * one-slot container and NULL access. Button 1 claims the pending aspect through
 * DeconstructorEntity.give.
 */
package dev.dalmetec.tc4modern;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import thaumcraft.api.aspects.Aspect;

public final class DeconstructorMenu extends AbstractContainerMenu {
    final Container input;
    private final ContainerLevelAccess access;
    private final DeconstructorEntity table;
    /**
     * time mirrors the table's breaktime; result holds the pending aspect's index in ASPECTS, with
     * -1 meaning none.
     */
    final DataSlot time = DataSlot.standalone();
    final DataSlot result = DataSlot.standalone();

    /**
     * Sorted by tag so that an index means the same aspect on client and server, whatever the
     * map's iteration order.
     */
    private static final List<Aspect> ASPECTS = Aspect.aspects.values().stream()
            .sorted(Comparator.comparing(Aspect::getTag)).toList();

    public DeconstructorMenu(int id, Inventory inventory) {
        // Client-side constructor; with NULL access, stillValid always returns true.
        this(id, inventory, ContainerLevelAccess.NULL, null);
    }

    public DeconstructorMenu(int id, Inventory inventory, ContainerLevelAccess access, DeconstructorEntity table) {
        super(BasicsContent.DECONSTRUCTOR_MENU.get(), id);
        this.table = table;
        this.access = access;
        // With a table, slot 0 writes straight into the block entity, so its listener saves and
        // syncs every change.
        input = table == null ? new SimpleContainer(1) : table;
        // Starts at -1 so aspect() returns null until the first sync arrives.
        result.set(-1);
        addDataSlot(time);
        addDataSlot(result);

        addSlot(new Slot(input, 0, 64, 16) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // The client accepts anything here; the server's table rejects items without
                // aspects.
                return table == null || table.canPlaceItem(0, stack);
            }
        });

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Menu slots 1 to 27 map to player inventory indices 9 to 35, in rows 18 pixels
                // apart.
                addSlot(new Slot(inventory, 9 + row * 9 + column, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 8 + column * 18, 142));
        }
    }

    Aspect aspect() {
        int selected = result.get();
        // Any index outside the list, including -1, means no aspect.
        return selected >= 0 && selected < ASPECTS.size() ? ASPECTS.get(selected) : null;
    }

    @Override
    public void broadcastChanges() {
        if (table != null) {
            time.set(table.state.breaktime);
            // indexOf returns -1 for a null aspect, so the cleared state syncs as "none".
            result.set(ASPECTS.indexOf(table.state.aspect));
        }
        super.broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only button 1 acts, and only on the server, with an aspect pending and the player still
        // in range.
        if (id == 1 && table != null && table.state.aspect != null && stillValid(player) && !player.level().isClientSide) {
            if (player instanceof ServerPlayer server) {
                table.give(server);
            }
            // Broadcast at once so the client sees the cleared result without waiting for the next
            // sync.
            broadcastChanges();
            return true;
        }
        return false;
    }

    @Override
    public boolean stillValid(Player player) {
        // With NULL access the default true is used; otherwise the block must still be a
        // DeconstructorBlock within 8 blocks (64 squared).
        return access.evaluate((level, pos) -> level.getBlockState(pos).getBlock() instanceof DeconstructorBlock
                && player.distanceToSqr(pos.getCenter()) <= 64, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size() || !slots.get(index).hasItem()) {
            return ItemStack.EMPTY;
        }
        var slot = slots.get(index);
        var stack = slot.getItem();
        var copy = stack.copy();
        // From the input slot, items go to the player slots; reverse order fills the hotbar first.
        if (index == 0) {
            if (!moveItemStackTo(stack, 1, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (input.canPlaceItem(0, stack)) {
            if (!moveItemStackTo(stack, 0, 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index < 28) {
            if (!moveItemStackTo(stack, 28, 37, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 1, 28, false)) {
            return ItemStack.EMPTY;
        }
        // An emptied source slot is set to EMPTY; a partly moved stack only marks the slot
        // changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returns the stack as it was before the move; EMPTY tells the caller that nothing moved.
        return copy;
    }
}

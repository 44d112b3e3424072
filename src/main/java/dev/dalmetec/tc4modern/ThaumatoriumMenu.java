/*
 * Backs the machine's screen with one machine slot followed by 27 inventory slots and 9 hotbar
 * slots. On the client the entity is rebuilt from the opening packet, and the machine slot is
 * backed by a throwaway one-slot container, so its contents arrive through menu syncing. recipes()
 * builds a sorted list of keys, and a button id is an index into that list, so clickMenuButton on
 * the server toggles the same key the client showed, as long as both sides list the same entries.
 */
package dev.dalmetec.tc4modern;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ThaumatoriumMenu extends AbstractContainerMenu {
    public ThaumatoriumEntity tile;
    public final Player player;
    /**
     * Completed research sent when the menu opens; only the client reads it.
     */
    public final Set<String> known;

    public ThaumatoriumMenu(int id, Inventory inventory, ThaumatoriumEntity tile) {
        this(id, inventory, tile, ResearchProgress.completed(inventory.player.getPersistentData()));
    }

    public ThaumatoriumMenu(int id, Inventory inventory, ThaumatoriumEntity tile, Set<String> known) {
        super(Thaumatorium.MENU.get(), id);
        this.tile = tile;
        player = inventory.player;
        this.known = Set.copyOf(known);
        addSlot(new Slot(inventory.player.level().isClientSide ? new SimpleContainer(1) : tile, 0, 48, 16));
        for (var row = 0; row < 3; row++)
            for (var column = 0; column < 9; column++)
                addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
        for (var column = 0; column < 9; column++)
            addSlot(new Slot(inventory, column, 8 + column * 18, 142));
    }

    /**
     * Reads the block position, the research list and an optional tag, in that order, and the
     * server must write them in the same order. The rebuilt entity gets the default BODY state and
     * the player's level, so base() and facing() can run on it.
     */
    static ThaumatoriumMenu fromNetwork(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        var position = buffer.readBlockPos();
        var known = new HashSet<String>(buffer.readList(FriendlyByteBuf::readUtf));
        var data = buffer.readNbt();
        var tile = new ThaumatoriumEntity(position, Thaumatorium.BODY.get().defaultBlockState());
        tile.setLevel(inventory.player.level());
        if (data != null) tile.loadWithComponents(data, inventory.player.registryAccess());
        return new ThaumatoriumMenu(id, inventory, tile, known);
    }

    public List<String> recipes() {
        // Once the real entity is loaded on the client, it replaces the detached copy so that
        // selection updates appear on screen.
        if (player.level().isClientSide && player.level().getBlockEntity(tile.getBlockPos()) instanceof ThaumatoriumEntity synced) tile = synced;
        var research = player.level().isClientSide ? known : ResearchProgress.completed(player.getPersistentData());
        return CrucibleRecipes.byKey().entrySet().stream()
            .filter(entry -> tile.state.selected.contains(entry.getKey()) || research.contains(entry.getValue().key) && entry.getValue().catalystMatches(getSlot(0).getItem()))
            .map(Map.Entry::getKey)
            .sorted()
            .toList();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        var names = recipes();
        // Ids outside the list return false without changing anything.
        return id >= 0 && id < names.size() && tile.toggle(names.get(id), player);
    }

    @Override
    public boolean stillValid(Player player) {
        return tile.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        var slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        var stack = slot.getItem();
        var old = stack.copy();
        // The machine slot moves into player slots 1 to 36, filled from the end; any player slot
        // moves only into the machine slot.
        if (index == 0) {
            if (!moveItemStackTo(stack, 1, 37, true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, 1, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return old;
    }
}

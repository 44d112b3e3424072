/*
 * Shows a golem's filter list six entries per page above the player's inventory. The filter slots
 * hold copies in visible, and clicks write samples of the carried stack straight into the golem's
 * filters without moving items. Data slots carry fillAny, filter count, attack flags, page and the
 * page's six colours to the client. Button ids step colours, toggle flags and turn pages. Opening
 * on the server pauses the golem, and removed unpauses it.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class GolemMenu extends AbstractContainerMenu {
    public final StrawGolem golem;
    private final Container filters;
    /**
     * Holds copies of the current page's filters; its slots refuse placement and pickup, so all
     * edits go through clicked and quickMoveStack.
     */
    private final SimpleContainer visible = new SimpleContainer(6);
    private final boolean client;
    int page;
    int filterCount;
    /**
     * Client-side colours of the six visible entries as received through the data slots; -1 means
     * none.
     */
    final int[] visibleColors = {-1, -1, -1, -1, -1, -1};

    static boolean hasInventory(int core) { return core == 0 || core == 1 || core == 2 || core == 5 || core == 8; }
    boolean colorsEnabled() { return golem != null && hasInventory(golem.core()) && golem.upgrades(4) > 0; }
    /**
     * Ceiling division: 7 filters give 2 pages, 6 give 1.
     */
    int pages() { return (filterCount + 5) / 6; }

    GolemMenu(int id, Inventory inv, StrawGolem g) {
        super(Golemancy.MENU.get(), id);
        golem = g;
        client = inv.player.level().isClientSide;
        // Without a golem an empty 18-slot container and a count of six keep page and slot indexes
        // valid.
        filters = g == null ? new SimpleContainer(18) : g.filters;
        filterCount = g == null ? 6 : g.filterCount();
        if (!client && g != null) {g.paused = true; g.getNavigation().stop();}
        // Data slots are matched by the order they are added: fillAny, filterCount, attack flags,
        // page, then six colours; both sides build them in this same order.
        addDataSlot(new DataSlot() { public int get() { return golem != null && golem.fillAny ? 1 : 0; } public void set(int v) { if (golem != null) golem.fillAny = v != 0; }});
        addDataSlot(new DataSlot() { public int get() { return filterCount; } public void set(int v) { filterCount = Math.clamp(v, 1, 18); } });
        addDataSlot(new DataSlot() { public int get() { return golem == null ? 0 : golem.getEntityData().get(StrawGolem.ATTACK_FLAGS); } public void set(int v) { if (golem != null) golem.getEntityData().set(StrawGolem.ATTACK_FLAGS, v); } });
        // Clamped against pages() from the filterCount held at that moment.
        addDataSlot(new DataSlot() { public int get() { return page; } public void set(int v) { page = Math.clamp(v, 0, pages() - 1); } });
        for (int s = 0; s < 6; s++) {
            int ss = s;
            // Server reads the golem's colour for entry page*6+ss, giving -1 past the array; the
            // client only stores what it receives.
            addDataSlot(new DataSlot() { public int get() { int i = page * 6 + ss; return golem == null || i >= golem.colors.length ? -1 : golem.colors[i]; } public void set(int v) { visibleColors[ss] = v; } });
        }
        for (int i = 0; i < 6; i++) {
            int s = i;
            // Three columns of two: slot 0 at (100,16), slot 1 at (100,47), slot 2 at (128,16).
            addSlot(new Slot(visible, i, 100 + i / 2 * 28, 16 + i % 2 * 31) {
                public boolean isActive() { return s + page * 6 < filterCount && (golem == null || golem.core() != 4); }
                public boolean mayPlace(ItemStack st) { return false; }
                public boolean mayPickup(Player pl) { return false; }
                // Core 0 samples keep counts up to 64; every other core holds one item.
                public int getMaxStackSize() { return golem != null && golem.core() == 0 ? 64 : 1; }
            });
        }
        // Inventory rows 9 to 35 become menu slots 6 to 32 and the hotbar 33 to 41; indexes below
        // 6 are always filters.
        for (int i = 0; i < 3; i++) for (int j = 0; j < 9; j++) addSlot(new Slot(inv, j + i * 9 + 9, 8 + j * 18, 84 + i * 18));
        for (int j = 0; j < 9; j++) addSlot(new Slot(inv, j, 8 + j * 18, 142));
        refreshVisible();
    }

    private void refreshVisible() {
        if (client) return;
        // Re-reads the filter count each sync and pulls page back if the count shrank.
        if (golem != null) {filterCount = golem.filterCount(); page = Math.min(page, pages() - 1);}
        for (int i = 0; i < 6; i++) visible.setItem(i, filters.getItem(page * 6 + i).copy());
    }

    /**
     * Refreshing first makes the base sync send up-to-date copies.
     */
    @Override public void broadcastChanges() { refreshVisible(); super.broadcastChanges(); }
    boolean stepColor(int s, int add) {
        int i = page * 6 + s;
        if (!colorsEnabled() || s < 0 || s >= 6 || i >= filterCount) return false;
        // Wraps through -1..15: -1 stepped down becomes 15, and 15 stepped up becomes -1.
        int c = golem.colors[i] + add;
        if (c < -1) c = 15;
        if (c > 15) c = -1;
        golem.colors[i] = (byte) c;
        golem.level().playSound(null, golem.getX(), golem.getY(), golem.getZ(), SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.NEUTRAL, 0.2f, 0.8f);
        broadcastChanges();
        return true;
    }

    @Override public boolean clickMenuButton(Player p, int id) {
        if (id >= 100 && id < 106) return stepColor(id - 100, -1);
        if (id >= 110 && id < 116) return stepColor(id - 110, 1);
        // Ids 50 to 52 on core 8 flip bit id-50 of USE_FLAGS; id 51 flips the value 2.
        if (id >= 50 && id < 53 && golem != null && golem.core() == 8) { golem.getEntityData().set(StrawGolem.USE_FLAGS, golem.useFlags() ^ 1 << id - 50); return true; }
        // Ids 80 to 83 on core 4 flip attack bits; only bit 0 works without upgrade 4.
        if (id >= 80 && id < 84 && golem != null && golem.core() == 4 && (id == 80 || golem.upgrades(4) > 0)) { golem.getEntityData().set(StrawGolem.ATTACK_FLAGS, golem.getEntityData().get(StrawGolem.ATTACK_FLAGS) ^ 1 << id - 80); return true; }
        if (id == 0 && golem != null && golem.core() == 0) { golem.fillAny = !golem.fillAny; return true; }
        if (id == 66 && page > 0) { page--; broadcastChanges(); return true; }
        if (id == 67 && page + 1 < pages()) { page++; broadcastChanges(); return true; }
        return false;
    }

    @Override public void clicked(int slot, int button, ClickType type, Player player) {
        // Player slots and clicks outside any slot get the default handling.
        if (slot < 0 || slot >= 6) {super.clicked(slot, button, type, player); return;}
        if (slot + page * 6 >= filterCount || (golem != null && golem.core() == 4)) return;
        if (type == ClickType.PICKUP) {
            // The carried stack stays in hand; an empty hand clears the filter entry.
            ItemStack sample = getCarried().isEmpty() ? ItemStack.EMPTY : getCarried().copyWithCount(golem != null && golem.core() == 0 ? getCarried().getCount() : 1);
            filters.setItem(page * 6 + slot, sample); visible.setItem(slot, sample.copy());
            broadcastChanges();
        }
    }

    @Override public ItemStack quickMoveStack(Player p, int slot) {
        if (golem != null && golem.core() == 4) return ItemStack.EMPTY;
        if (slot < 6 || slot >= slots.size()) return ItemStack.EMPTY;
        ItemStack s = slots.get(slot).getItem();
        if (s.isEmpty()) return ItemStack.EMPTY;
        // Shift-click copies the stack into the first empty filter without moving it, and
        // returning EMPTY stops the base loop from repeating.
        for (int i = 0; i < filterCount; i++) if (filters.getItem(i).isEmpty()) { filters.setItem(i, s.copyWithCount(golem != null && golem.core() == 0 ? s.getCount() : 1)); broadcastChanges(); break; }
        return ItemStack.EMPTY;
    }

    /**
     * 64 is squared distance, so the player must stay within 8 blocks.
     */
    @Override public boolean stillValid(Player p) { return golem != null && golem.isAlive() && golem.core() >= 0 && p.distanceToSqr(golem) < 64; }
    @Override public void removed(Player p) { super.removed(p); if (!client && golem != null) golem.paused = false; }
}

package thaumcraft.common.tiles;

/**
 * Where an item thrown into the infernal furnace goes. The furnace keeps a queue of SLOTS stacks;
 * an incoming stack joins a stack of the same item that has room for all of it, or else takes the
 * first empty slot. Whatever cannot be smelted is burnt up at once, so the queue only ever holds
 * smeltable items. The furnace's inventory is reached only through the Host.
 */
public final class InfernalFurnaceInventory {
    /** Number of queue slots; InfernalFurnaceContents holds the same 32. */
    public static final int SLOTS = 32;

    private InfernalFurnaceInventory() {
    }

    /** The furnace's slots and the incoming stack, seen from the placement rules. */
    public interface Host {
        boolean empty(int slot);

        /** Whether the slot holds the same item as the incoming stack. */
        boolean sameItem(int slot);

        int count(int slot);

        int incomingCount();

        int incomingMaxStackSize();

        /** Adds the whole incoming count to the slot. */
        void merge(int slot);

        /** Puts a copy of the incoming stack into the slot, at most limit items. */
        void assign(int slot, int limit);

        boolean canSmelt(int slot);

        /** Burns the slot's contents away (with their hiss). */
        void destroy(int slot);

        void changed();
    }

    /**
     * Takes the incoming stack in. Returns true when it was used up, by joining the queue or by
     * being burnt, and false when the queue has no room, so the item stays in the world.
     */
    public static boolean insert(Host host) {
        int incoming = host.incomingCount();
        int max = host.incomingMaxStackSize();
        for (int slot = 0; slot < SLOTS; slot++) {
            if (!host.empty(slot) && host.sameItem(slot) && host.count(slot) + incoming <= max) {
                host.merge(slot);
                host.changed();
                return true;
            }
        }
        for (int slot = 0; slot < SLOTS; slot++) {
            if (!host.empty(slot)) continue;
            host.assign(slot, max);
            if (!host.canSmelt(slot)) host.destroy(slot);
            host.changed();
            return true;
        }
        return false;
    }
}

package thaumcraft.common.lib.vis;

import net.minecraft.nbt.CompoundTag;

import thaumcraft.api.aspects.Aspect;

/**
 * Vis kept in an item's data: one int per primal under the aspect's tag, in hundredths of a vis
 * (centivis), so 2550 is 25.5 vis. Wands, sceptres, staves, vis amulets and the pedestal's charges
 * all use this one layout; WandData reads and writes it from the stack side.
 */
public final class VisStorage {
    private VisStorage() {
    }

    /** Stored centivis of the aspect, 0 when none is stored. */
    public static int getVis(CompoundTag tag, Aspect aspect) {
        return tag.getInt(aspect.getTag());
    }

    /** Sets the stored centivis of the aspect. */
    public static void storeVis(CompoundTag tag, Aspect aspect, int amount) {
        tag.putInt(aspect.getTag(), amount);
    }

    /**
     * Adds centivis without going over the capacity, writing only when doIt is set. Returns the
     * centivis that did not fit.
     */
    public static int addRealVis(CompoundTag tag, Aspect aspect, int amount, boolean doIt, int capacity) {
        int held = getVis(tag, aspect);
        int added = Math.max(0, Math.min(amount, capacity - held));
        if (doIt && added > 0) storeVis(tag, aspect, held + added);
        return amount - added;
    }
}

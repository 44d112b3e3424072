package dev.dalmetec.tc4modern;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Behaviour shared by gear made of void metal. */
public final class VoidMetal {
    private VoidMetal() {
    }

    /** Ticks between the one-point repairs. */
    static final int REPAIR_INTERVAL = 20;

    /**
     * Void metal mends itself: called from inventoryTick, it takes one point of damage off the
     * stack every second while its holder carries or wears it. Server only.
     */
    public static void repair(ItemStack stack, Level level, Entity holder) {
        if (!level.isClientSide && stack.isDamaged() && holder.tickCount % REPAIR_INTERVAL == 0) {
            stack.setDamageValue(stack.getDamageValue() - 1);
        }
    }
}

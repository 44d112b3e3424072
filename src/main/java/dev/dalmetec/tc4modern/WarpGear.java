package dev.dalmetec.tc4modern;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import thaumcraft.api.IWarpingGear;

/** Aggregates Thaumcraft 4 {@code IWarpingGear} equipment warp contributions. */
public final class WarpGear {
    private WarpGear() {
    }

    /** Returns one item's contribution, ignoring both empty stacks and non-gear. */
    public static int contribution(ItemStack stack, Player player) {
        // Empty stacks are rejected before the type test. Only IWarpingGear items add warp.
        return stack.isEmpty() || !(stack.getItem() instanceof IWarpingGear gear)
                ? 0
                : gear.getWarp(stack, player);
    }

    /** Sums main hand, armor and supplied accessory stacks. */
    public static int total(Player player, Iterable<ItemStack> accessorySlots) {
        // The off hand is not counted. Only the main hand, armor and the supplied accessories add
        // warp.
        int total = contribution(player.getMainHandItem(), player);
        for (ItemStack worn : player.getArmorSlots()) total += contribution(worn, player);
        for (ItemStack accessory : accessorySlots) total += contribution(accessory, player);

        return total;
    }
}

/*
 * Computes vis cost discounts from worn gear and from two exhaustion levels, as fractions where
 * 0.15 means 15 percent.
 */
package thaumcraft.common.lib.vis;

import dev.dalmetec.tc4modern.BaublesInventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import thaumcraft.api.IVisDiscountGear;
import thaumcraft.api.aspects.Aspect;

public final class VisGearDiscount {

    private VisGearDiscount() {
    }


    /**
     * With both levels negative the discount is unchanged; otherwise the higher level plus one is
     * taken off in tenths, e.g. levels 1 and -1 subtract 0.2.
     */
    public static float withExhaustion(float discount, int normal, int infectious) {
        return normal < 0 && infectious < 0 ? discount : discount - (Math.max(normal, infectious) + 1) * 0.1F;
    }

    /**
     * Sums getVisDiscount percentages from armor slots and bauble slots holding IVisDiscountGear,
     * so 10 and 5 return 0.15; a null player gives 0.
     */
    public static float armor(Player player, Aspect aspect) {
        int total = 0;
        if (player == null) {
            return 0.0F;
        }
        for (ItemStack stack : player.getArmorSlots()) {
            if (stack.getItem() instanceof IVisDiscountGear gear) {
                total += gear.getVisDiscount(stack, player, aspect);
            }
        }
        BaublesInventory baubles = BaublesInventory.of(player);
        for (int i = 0; i < baubles.getContainerSize(); i++) {
            ItemStack stack = baubles.getItem(i);
            if (stack.getItem() instanceof IVisDiscountGear gear) {
                total += gear.getVisDiscount(stack, player, aspect);
            }
        }
        return total / 100.0F;
    }
}

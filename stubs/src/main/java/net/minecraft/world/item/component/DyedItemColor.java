// Stand-in for net.minecraft.world.item.component.DyedItemColor (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

/** The dye colour of leather-like items, as 0xRRGGBB. */
public class DyedItemColor {
    public static final int LEATHER_COLOR = 0xA06540;

    public final int rgb;
    public final boolean showInTooltip;

    public DyedItemColor(int rgb, boolean showInTooltip) {
        this.rgb = rgb;
        this.showInTooltip = showInTooltip;
    }

    public int rgb() {
        return rgb;
    }

    public boolean showInTooltip() {
        return showInTooltip;
    }

    /** The stack's colour with full alpha, or {@code defaultValue} when it is not dyed. */
    public static int getOrDefault(ItemStack stack, int defaultValue) {
        DyedItemColor color = stack.get(DataComponents.DYED_COLOR);
        return color != null ? 0xFF000000 | color.rgb : defaultValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DyedItemColor d && d.rgb == rgb && d.showInTooltip == showInTooltip;
    }

    @Override
    public int hashCode() {
        return rgb * 31 + (showInTooltip ? 1 : 0);
    }
}

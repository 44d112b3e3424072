// Stand-in for net.minecraft.world.inventory.tooltip.TooltipComponent (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.inventory.tooltip;

/** Extra data a tooltip shows as an image (turned into a client component by a registered factory). */
public interface TooltipComponent {
}

// Stand-in for net.minecraft.world.item.LingeringPotionItem (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item;

public class LingeringPotionItem extends ThrowablePotionItem {
    public LingeringPotionItem(Properties properties) {
        super(properties);
    }
}

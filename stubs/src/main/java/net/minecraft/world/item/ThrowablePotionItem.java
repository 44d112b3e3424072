// Stand-in for net.minecraft.world.item.ThrowablePotionItem (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item;

public class ThrowablePotionItem extends PotionItem {
    public ThrowablePotionItem(Properties properties) {
        super(properties);
    }
}

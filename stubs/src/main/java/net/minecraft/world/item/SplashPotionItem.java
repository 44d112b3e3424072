// Stand-in for net.minecraft.world.item.SplashPotionItem (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item;

public class SplashPotionItem extends ThrowablePotionItem {
    public SplashPotionItem(Properties properties) {
        super(properties);
    }
}

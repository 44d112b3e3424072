package dev.dalmetec.tc4modern;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A zombie's brain, dropped by zombies (ZombieBrainDrops). Edible, with the food and hunger effect
 * its properties give; eating one may leave a lasting trace of warp on the eater.
 */
public final class ZombieBrainItem extends Item {
    /** One brain in this many leaves a point of sticky warp. */
    private static final int WARP_CHANCE = 10;

    public ZombieBrainItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity eater) {
        if (!level.isClientSide && eater instanceof Player player && level.random.nextInt(WARP_CHANCE) == 0) {
            PlayerWarp.add(player, WarpState.Kind.STICKY, 1);
        }
        return super.finishUsingItem(stack, level, eater);
    }
}

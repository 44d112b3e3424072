package thaumcraft.common.items;

import java.util.function.BiFunction;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import thaumcraft.common.entities.projectile.EntityAlumentum;

/**
 * Alumentum: alchemical fuel that burns four times as long as coal and, thrown, explodes where it
 * lands.
 */
public class ItemAlumentum extends Item {
    /** Furnace ticks one lump burns for, four pieces of coal. */
    public static final int BURN_TIME = 6400;

    /** Makes the thrown lump for a player; set at mod construction. */
    public static BiFunction<Level, Player, EntityAlumentum> projectile;

    public ItemAlumentum(Properties properties) {
        super(properties);
    }

    /** Throws one lump along the player's look, a little slower than a snowball. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ARROW_SHOOT,
                SoundSource.PLAYERS, 0.3F, 0.4F / (level.random.nextFloat() * 0.4F + 0.8F));
        if (!level.isClientSide && projectile != null) {
            EntityAlumentum lump = projectile.apply(level, player);
            lump.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 1.0F, 1.0F);
            level.addFreshEntity(lump);
        }
        if (!player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public int getBurnTime(ItemStack stack, RecipeType<?> recipeType) {
        return BURN_TIME;
    }
}

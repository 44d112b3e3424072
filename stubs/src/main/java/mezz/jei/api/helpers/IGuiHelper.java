// Stand-in for mezz.jei.api.helpers.IGuiHelper (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.ingredients.IIngredientType;
import net.minecraft.world.item.ItemStack;

public interface IGuiHelper {
    <V> IDrawable createDrawableIngredient(IIngredientType<V> type, V ingredient);

    IDrawable createDrawableItemStack(ItemStack ingredient);

    IDrawable createBlankDrawable(int width, int height);
}

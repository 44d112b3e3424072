// Stand-in for mezz.jei.api.constants.VanillaTypes (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.constants;

import mezz.jei.api.ingredients.IIngredientTypeWithSubtypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class VanillaTypes {
    public static final IIngredientTypeWithSubtypes<Item, ItemStack> ITEM_STACK = new IIngredientTypeWithSubtypes<>() {
        @Override
        public String getUid() {
            return "item_stack";
        }

        @Override
        public Class<? extends ItemStack> getIngredientClass() {
            return ItemStack.class;
        }

        @Override
        public Class<? extends Item> getIngredientBaseClass() {
            return Item.class;
        }

        @Override
        public Item getBase(ItemStack ingredient) {
            return ingredient.getItem();
        }

        @Override
        public String toString() {
            return "VanillaTypes.ITEM_STACK";
        }
    };
}

package thaumcraft.common.items.armor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

import dev.dalmetec.tc4modern.TC4Modern;
import dev.dalmetec.tc4modern.VoidRobe;

/**
 * Dyes a robe piece (traveller's or void robe) in the crafting grid: one piece plus one or more
 * dyes, anywhere in the grid. The colours mix as leather dyes do: each channel is the average of
 * the piece's current dye (if it has one) and the dyes, brightened so the strongest channel keeps
 * the average of the inputs' strongest channels.
 */
public class RecipesRobeArmorDyes extends CustomRecipe {
    public RecipesRobeArmorDyes(CraftingBookCategory category) {
        super(category);
    }

    /** Whether the stack is a robe piece this recipe may dye. */
    public static boolean dyeable(ItemStack stack) {
        return stack.getItem() instanceof ItemRobeArmor || VoidRobe.piece(stack);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return robe(input) != null;
    }

    /** The one robe piece in the grid, or null unless the grid holds exactly one piece, at least one dye and nothing else. */
    private static ItemStack robe(CraftingInput input) {
        ItemStack robe = null;
        int dyes = 0;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) continue;
            if (dyeable(stack)) {
                if (robe != null) return null;
                robe = stack;
            } else if (stack.getItem() instanceof DyeItem) {
                dyes++;
            } else {
                return null;
            }
        }
        return dyes > 0 ? robe : null;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        ItemStack robe = robe(input);
        if (robe == null) return ItemStack.EMPTY;
        List<Integer> colors = new ArrayList<>();
        DyedItemColor current = robe.get(DataComponents.DYED_COLOR);
        if (current != null) colors.add(current.rgb());
        for (int i = 0; i < input.size(); i++) {
            if (input.getItem(i).getItem() instanceof DyeItem dye) colors.add(dye.getDyeColor().getTextureDiffuseColor());
        }
        ItemStack result = robe.copyWithCount(1);
        result.set(DataComponents.DYED_COLOR, new DyedItemColor(mix(colors), true));
        return result;
    }

    /**
     * Averages the channels, then scales them up by the mean brightest channel over the brightest
     * averaged channel. Red and yellow, for example, give an orange rather than a dull brown.
     */
    static int mix(List<Integer> colors) {
        int red = 0, green = 0, blue = 0, brightest = 0;
        for (int rgb : colors) {
            int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
            brightest += Math.max(r, Math.max(g, b));
            red += r;
            green += g;
            blue += b;
        }
        int n = colors.size();
        red /= n;
        green /= n;
        blue /= n;
        float mean = (float) brightest / n;
        float max = Math.max(red, Math.max(green, blue));
        if (max > 0) {
            red = (int) (red * mean / max);
            green = (int) (green * mean / max);
            blue = (int) (blue * mean / max);
        }
        return red << 16 | green << 8 | blue;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return TC4Modern.ROBE_DYE_SERIALIZER.get();
    }
}

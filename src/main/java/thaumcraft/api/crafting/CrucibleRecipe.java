package thaumcraft.api.crafting;

import java.util.List;
import java.util.Set;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * One crucible recipe: throwing the catalyst into a crucible that holds at least these aspects
 * turns the aspects into the output, for a player who has completed the research named by key.
 */
public class CrucibleRecipe {
    /** The research that unlocks the recipe. */
    public String key;
    public Ingredient catalyst;
    public AspectList aspects;
    private final ItemStack output;

    public CrucibleRecipe(String key, ItemStack output, Ingredient catalyst, AspectList aspects) {
        this.key = key;
        this.output = output;
        this.catalyst = catalyst;
        this.aspects = aspects;
    }

    /** The first recipe the thrower may use whose aspects the crucible holds and whose catalyst this is, or null. */
    public static CrucibleRecipe findMatching(List<CrucibleRecipe> recipes, Set<String> research, AspectList crucible,
            ItemStack thrown) {
        for (CrucibleRecipe recipe : recipes) {
            if (research.contains(recipe.key) && recipe.aspectsMatch(crucible) && recipe.catalystMatches(thrown)) return recipe;
        }
        return null;
    }

    /** The stack this recipe makes; callers copy it before handing it out. */
    public ItemStack getRecipeOutput() {
        return output;
    }

    public boolean catalystMatches(ItemStack stack) {
        return catalyst.test(stack);
    }

    /** Whether the crucible holds at least this recipe's amount of every aspect. */
    private boolean aspectsMatch(AspectList crucible) {
        for (Aspect aspect : aspects.getAspects()) {
            if (crucible.getAmount(aspect) < aspects.getAmount(aspect)) return false;
        }
        return true;
    }

    /**
     * Takes this recipe's aspects out of the crucible's list and returns that same list with
     * what is left; aspects used up entirely are dropped from it.
     */
    public AspectList removeMatching(AspectList crucible) {
        for (Aspect aspect : aspects.getAspects()) crucible.remove(aspect, aspects.getAmount(aspect));
        return crucible;
    }
}

package thaumcraft.common.lib.crafting;

import java.util.List;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * The arithmetic behind the aspects of crafted things. RecipeAspects walks the recipes and looks
 * up what each ingredient holds; this class turns those lists into the aspects of one output
 * item: the parts' aspects are pooled and shared out over the output count, vis spent on the
 * craft adds a little on top, and no aspect of an item may exceed the cap.
 */
public final class RecipeAspectMath {
    private RecipeAspectMath() {
    }

    /**
     * What one ingredient brings to a recipe: its aspects (null when it has none), the aspects of
     * whatever the craft hands back in its place (null when nothing comes back), and whether the
     * ingredient itself comes back unchanged and so gives nothing.
     */
    public record IngredientTags(AspectList aspects, AspectList craftingRemainderAspects, boolean keptIngredient) {}

    /**
     * A crucible product: the catalyst's aspects (null when unknown) plus the essentia the recipe
     * consumes, shared over the output count.
     */
    public static AspectList fromCrucible(AspectList catalyst, AspectList recipe, int outputCount) {
        AspectList total = new AspectList();
        total.add(catalyst);
        total.add(recipe);
        return share(total, outputCount);
    }

    /**
     * A crafted product: the aspects of every ingredient that is used up, less whatever comes
     * back as a crafting remainder, shared over the output count.
     */
    public static AspectList fromIngredients(List<IngredientTags> ingredients, int outputCount) {
        AspectList total = new AspectList();
        for (IngredientTags ingredient : ingredients) {
            if (ingredient.keptIngredient() || ingredient.aspects() == null) continue;
            AspectList part = ingredient.aspects().copy();
            if (ingredient.craftingRemainderAspects() != null) {
                for (Aspect aspect : ingredient.craftingRemainderAspects().getAspects())
                    part.remove(aspect, ingredient.craftingRemainderAspects().getAmount(aspect));
            }
            total.add(part);
        }
        return share(total, outputCount);
    }

    /**
     * Adds the vis or essentia spent on an arcane or infusion craft. Only part of it is bound into
     * the item: each aspect of the cost, per output item, adds its square root, rounded down and
     * at least 1. A null base starts empty; a null cost adds nothing.
     */
    public static AspectList addCost(AspectList base, AspectList cost, int outputCount) {
        AspectList out = base == null ? new AspectList() : base.copy();
        if (cost == null) return out;
        int count = Math.max(1, outputCount);
        for (Aspect aspect : cost.getAspects()) {
            int amount = cost.getAmount(aspect);
            if (amount <= 0) continue;
            out.add(aspect, Math.max(1, (int) Math.sqrt(amount / (double) count)));
        }
        return out;
    }

    /** A copy with every amount limited to the cap; null stays null, meaning "no aspects known". */
    public static AspectList capAspects(AspectList aspects, int cap) {
        if (aspects == null) return null;
        AspectList out = new AspectList();
        for (Aspect aspect : aspects.getAspects()) out.aspects.put(aspect, Math.min(cap, aspects.getAmount(aspect)));
        return out;
    }

    /**
     * Divides a pooled list over the output count, rounding down and dropping what reaches 0. So
     * that a product never ends up with nothing while its parts had something, the largest aspect
     * is kept at 1 when all of them would vanish.
     */
    private static AspectList share(AspectList total, int outputCount) {
        int count = Math.max(1, outputCount);
        AspectList out = new AspectList();
        for (Aspect aspect : total.getAspects()) {
            int amount = total.getAmount(aspect) / count;
            if (amount > 0) out.add(aspect, amount);
        }
        if (out.size() == 0 && total.visSize() > 0) out.add(total.getAspectsSortedAmount()[0], 1);
        return out;
    }
}

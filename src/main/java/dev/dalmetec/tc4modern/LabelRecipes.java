/*
 * Two shapeless custom crafting recipes for labels. Aspect combines one label with a phial holding
 * exactly 8 of a single aspect and yields a label marked with that aspect. Clear takes one marked
 * label on its own and yields an unmarked label.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

import thaumcraft.api.aspects.AspectList;

public final class LabelRecipes {
    private LabelRecipes() {}

    /** Marks a label with the aspect of a phial holding 8 of a single aspect. */
    public static final class Aspect extends CustomRecipe {
        public Aspect(CraftingBookCategory category) { super(category); }

        @Override
        public boolean matches(CraftingInput input, Level level) {
            return result(input) != null;
        }

        /**
         * Returns null for no match, so matches and assemble share one rule. Any other item, or a
         * second label or phial, gives null. For example, a label plus a phial of 8 of one aspect
         * gives a marked label, while a phial of 4, or one holding two aspects, gives null.
         */
        private static ItemStack result(CraftingInput input) {
            ItemStack label = null, phial = null;
            for (int i = 0; i < input.size(); i++) {
                ItemStack s = input.getItem(i);
                if (s.isEmpty()) continue;
                if (s.is(EssentiaDevices.LABEL.get()) && label == null) label = s;
                else if (s.is(EssentiaDevices.ESSENTIA_PHIAL.get()) && phial == null) phial = s;
                else return null;
            }
            if (label == null || phial == null) return null;
            AspectList aspects = EssentiaItems.getAspects(phial);
            if (aspects == null || aspects.size() != 1
                    || aspects.getAmount(aspects.getAspects()[0]) != 8) return null;
            ItemStack out = new ItemStack(EssentiaDevices.LABEL.get());
            // Stored with amount 0, so the label records which aspect it is but no quantity.
            EssentiaItems.setAspects(out, new AspectList().add(aspects.getAspects()[0], 0));
            return out;
        }

        /**
         * Recomputes from the input and returns EMPTY if the grid no longer matches.
         */
        @Override public net.minecraft.world.item.ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
            ItemStack r = result(input);
            return r == null ? ItemStack.EMPTY : r;
        }

        /**
         * Needs room for at least the label and the phial.
         */
        @Override public boolean canCraftInDimensions(int w, int h) { return w * h >= 2; }

        @Override public RecipeSerializer<?> getSerializer() {
            return EssentiaDevices.LABEL_ASPECT_SERIALIZER.get();
        }
    }

    /** Clears the aspect from a single marked label. */
    public static final class Clear extends CustomRecipe {
        public Clear(CraftingBookCategory category) { super(category); }

        @Override
        public boolean matches(CraftingInput input, Level level) {
            ItemStack label = null;
            for (int i = 0; i < input.size(); i++) {
                ItemStack s = input.getItem(i);
                if (s.isEmpty()) continue;
                // A second non-empty stack, or any non-label item, rejects the grid.
                if (label != null || !s.is(EssentiaDevices.LABEL.get())) return false;
                label = s;
            }
            // A label without aspects alone does not match, so plain labels cannot be cleared.
            return label != null && EssentiaItems.getAspects(label) != null;
        }

        @Override public net.minecraft.world.item.ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
            // A new stack of one label with no aspects, which drops the mark.
            return new ItemStack(EssentiaDevices.LABEL.get());
        }

        @Override public boolean canCraftInDimensions(int w, int h) { return w * h >= 1; }

        @Override public RecipeSerializer<?> getSerializer() {
            return EssentiaDevices.LABEL_CLEAR_SERIALIZER.get();
        }
    }
}

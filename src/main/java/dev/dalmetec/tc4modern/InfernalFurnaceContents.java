/*
 * Holds 32 item slots and the smelting rules over them. Slots are persisted through
 * ContainerHelper, and a slot counts as smeltable when a SMELTING recipe matches its stack.
 * Insertion is delegated to InfernalFurnaceInventory.insert through a Host adapter over this list.
 * smeltFirst processes one item from the first smeltable slot and hands the output to a
 * caller-supplied Ejection, so the owner sees effects only through the two Runnables and that
 * callback.
 */
package dev.dalmetec.tc4modern;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;

import thaumcraft.common.tiles.InfernalFurnaceInventory;

// The 32-slot storage and smelting logic of the furnace, independent of block-entity state.
public final class InfernalFurnaceContents {
    public final NonNullList<ItemStack> items = NonNullList.withSize(32, ItemStack.EMPTY);

    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        ContainerHelper.saveAllItems(tag, items, registries);
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        // Clearing first makes slots missing from the tag end up empty instead of keeping old
        // stacks.
        items.clear();
        ContainerHelper.loadAllItems(tag, items, registries);
    }

    public Optional<RecipeHolder<SmeltingRecipe>> recipe(Level level, int slot) {
        // Empty slots return no recipe at once; otherwise the level's recipe manager looks up a
        // smelting recipe for the slot's whole stack.
        return items.get(slot).isEmpty() ? Optional.empty()
                : level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(items.get(slot)), level);
    }

    /**
     * Scans slots in order and stops at the first one with a recipe; if every slot is empty or
     * unsmeltable, the result is false.
     */
    public boolean hasSmeltableInput(Level level) {
        for (int slot = 0; slot < items.size(); slot++) {
            if (recipe(level, slot).isPresent()) return true;
        }
        return false;
    }

    /**
     * incoming is not shrunk here, and the caller acts on the boolean, as InfernalFurnaceBlock
     * does by discarding the item entity.
     */
    public boolean insert(Level level, ItemStack incoming, Runnable destroyEffects, Runnable changed) {
        if (incoming.isEmpty()) return false;
        return InfernalFurnaceInventory.insert(new InfernalFurnaceInventory.Host() {
            @Override public boolean empty(int slot) { return items.get(slot).isEmpty(); }
            @Override public boolean sameItem(int slot) { return ItemStack.isSameItem(items.get(slot), incoming); }
            @Override public int count(int slot) { return items.get(slot).getCount(); }
            @Override public int incomingCount() { return incoming.getCount(); }
            @Override public int incomingMaxStackSize() { return incoming.getMaxStackSize(); }
            // merge adds the full incoming count with no cap, while assign caps the copy at
            // min(limit, count), so a limit of 64 with 70 incoming stores 64.
            @Override public void merge(int slot) { items.get(slot).grow(incoming.getCount()); }
            @Override public void assign(int slot, int limit) { items.set(slot, incoming.copyWithCount(Math.min(limit, incoming.getCount()))); }
            @Override public boolean canSmelt(int slot) { return recipe(level, slot).isPresent(); }
            // destroy empties the slot first and then runs the caller's destroyEffects.
            @Override public void destroy(int slot) { items.set(slot, ItemStack.EMPTY); destroyEffects.run(); }
            @Override public void changed() { changed.run(); }
        });
    }

    /**
     * Smelts one item per call, from the lowest-index slot with a recipe; with slot 0 empty and
     * slot 1 holding 3 iron ore, slot 1 is left with 2.
     */
    public void smeltFirst(Level level, Ejection ejection) {
        for (int slot = 0; slot < items.size(); slot++) {
            var found = recipe(level, slot);
            if (found.isEmpty()) continue;
            var input = items.get(slot);
            var recipe = found.get().value();
            var result = recipe.assemble(new SingleRecipeInput(input), level.registryAccess());
            // Ejection receives input before it shrinks, so it still shows the smelted item at its
            // pre-smelt count.
            ejection.eject(result, input, recipe.getExperience());
            input.shrink(1);
            // A drained stack is replaced with EMPTY so the slot is treated as vacant.
            if (input.isEmpty()) items.set(slot, ItemStack.EMPTY);
            return;
        }
    }

    public interface Ejection {
        void eject(ItemStack result, ItemStack input, float experience);
    }
}

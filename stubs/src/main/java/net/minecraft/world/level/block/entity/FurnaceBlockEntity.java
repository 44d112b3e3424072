// Stand-in for net.minecraft.world.level.block.entity.FurnaceBlockEntity (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A furnace: slot 0 is the input, 1 the fuel, 2 the result. It burns fuel (by the item's burn time) while a smelting
 * recipe from the recipe manager matches the input and the result fits, and finishes an item every cook time.
 */
public class FurnaceBlockEntity extends BaseContainerBlockEntity {
    /**
     * Minecraft's furnace is a WorldlyContainer that exposes input from the top, result and fuel
     * from below and fuel from the sides. This stub has no face rules, so a hopper's slotsFor here
     * offers all three slots from every side.
     */
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_FUEL = 1;
    public static final int SLOT_RESULT = 2;
    public static final int BURN_TIME_STANDARD = 200;
    public NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    public int litTime;
    public int litDuration;
    public int cookingProgress;
    public int cookingTotalTime = BURN_TIME_STANDARD;

    public FurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.FURNACE, pos, state);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.furnace");
    }

    public boolean isLit() {
        return litTime > 0;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        litTime = tag.getShort("BurnTime");
        cookingProgress = tag.getShort("CookTime");
        cookingTotalTime = tag.getShort("CookTimeTotal");
        litDuration = getBurnDuration(items.get(SLOT_FUEL));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putShort("BurnTime", (short) litTime);
        tag.putShort("CookTime", (short) cookingProgress);
        tag.putShort("CookTimeTotal", (short) cookingTotalTime);
        ContainerHelper.saveAllItems(tag, items, registries);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, FurnaceBlockEntity furnace) {
        boolean wasLit = furnace.isLit();
        boolean changed = false;
        if (furnace.isLit()) {
            furnace.litTime--;
        }
        ItemStack fuel = furnace.items.get(SLOT_FUEL);
        ItemStack input = furnace.items.get(SLOT_INPUT);
        boolean hasInput = !input.isEmpty();
        boolean hasFuel = !fuel.isEmpty();
        if (furnace.isLit() || hasFuel && hasInput) {
            RecipeHolder<? extends AbstractCookingRecipe> recipe = hasInput ? furnace.recipeFor(level, input) : null;
            int max = furnace.getMaxStackSize();
            if (!furnace.isLit() && furnace.canBurn(level, recipe, max)) {
                furnace.litTime = furnace.getBurnDuration(fuel);
                furnace.litDuration = furnace.litTime;
                if (furnace.isLit()) {
                    changed = true;
                    ItemStack remainder = fuel.getCraftingRemainingItem();
                    if (!remainder.isEmpty() && fuel.getCount() == 1) {
                        furnace.items.set(SLOT_FUEL, remainder);
                    } else if (hasFuel) {
                        fuel.shrink(1);
                        if (fuel.isEmpty()) {
                            furnace.items.set(SLOT_FUEL, remainder);
                        }
                    }
                }
            }
            if (furnace.isLit() && furnace.canBurn(level, recipe, max)) {
                furnace.cookingProgress++;
                if (furnace.cookingProgress >= furnace.cookingTotalTime) {
                    furnace.cookingProgress = 0;
                    furnace.cookingTotalTime = recipe.value().getCookingTime();
                    furnace.burn(level, recipe, max);
                    changed = true;
                }
            } else {
                furnace.cookingProgress = 0;
            }
        } else if (!furnace.isLit() && furnace.cookingProgress > 0) {
            furnace.cookingProgress = Mth.clamp(furnace.cookingProgress - 2, 0, furnace.cookingTotalTime);
        }
        if (wasLit != furnace.isLit()) {
            changed = true;
            state = state.setValue(FurnaceBlock.LIT, furnace.isLit());
            level.setBlock(pos, state, 3);
        }
        if (changed) {
            setChanged(level, pos, state);
        }
    }

    @SuppressWarnings("unchecked")
    public RecipeHolder<? extends AbstractCookingRecipe> recipeFor(Level level, ItemStack input) {
        if (level.getRecipeManager() == null) {
            return null;
        }
        return level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(input), level).orElse(null);
    }

    public boolean canBurn(Level level, RecipeHolder<? extends AbstractCookingRecipe> recipe, int maxStackSize) {
        if (items.get(SLOT_INPUT).isEmpty() || recipe == null) {
            return false;
        }
        ItemStack result = recipe.value().assemble(new SingleRecipeInput(items.get(SLOT_INPUT)), level.registryAccess());
        if (result.isEmpty()) {
            return false;
        }
        ItemStack out = items.get(SLOT_RESULT);
        if (out.isEmpty()) {
            return true;
        }
        if (!ItemStack.isSameItemSameComponents(out, result)) {
            return false;
        }
        int total = out.getCount() + result.getCount();
        return total <= maxStackSize && total <= out.getMaxStackSize();
    }

    public boolean burn(Level level, RecipeHolder<? extends AbstractCookingRecipe> recipe, int maxStackSize) {
        if (!canBurn(level, recipe, maxStackSize)) {
            return false;
        }
        ItemStack input = items.get(SLOT_INPUT);
        ItemStack result = recipe.value().assemble(new SingleRecipeInput(input), level.registryAccess());
        ItemStack out = items.get(SLOT_RESULT);
        if (out.isEmpty()) {
            items.set(SLOT_RESULT, result.copy());
        } else {
            out.grow(result.getCount());
        }
        // Unlike Minecraft's furnace, no recipe is recorded as used here, and no RecipesUsed tag
        // is saved or loaded. A wet sponge also never turns a bucket in the fuel slot into a water
        // bucket.
        input.shrink(1);
        return true;
    }

    public int getBurnDuration(ItemStack fuel) {
        return fuel.isEmpty() ? 0 : fuel.getBurnTime(RecipeType.SMELTING);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        ItemStack old = items.get(slot);
        boolean same = !stack.isEmpty() && ItemStack.isSameItemSameComponents(old, stack);
        super.setItem(slot, stack);
        if (slot == SLOT_INPUT && !same && level != null) {
            RecipeHolder<? extends AbstractCookingRecipe> recipe = recipeFor(level, stack);
            cookingTotalTime = recipe == null ? BURN_TIME_STANDARD : recipe.value().getCookingTime();
            cookingProgress = 0;
        }
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }
}

// Stand-in for net.minecraft.world.inventory.InventoryMenu (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import java.util.Optional;

/**
 * The player's own inventory menu: result 0, 2×2 grid 1–4, armour 5–8 (head first), main 9–35, hotbar 36–44,
 * offhand 45. The grid crafts through the level's recipes.
 */
public class InventoryMenu extends AbstractContainerMenu {
    public static final int CONTAINER_ID = 0;
    public static final int RESULT_SLOT = 0;
    public static final int CRAFT_SLOT_START = 1;
    public static final int CRAFT_SLOT_END = 5;
    public static final int ARMOR_SLOT_START = 5;
    public static final int ARMOR_SLOT_END = 9;
    public static final int INV_SLOT_START = 9;
    public static final int INV_SLOT_END = 36;
    public static final int USE_ROW_SLOT_START = 36;
    public static final int USE_ROW_SLOT_END = 45;
    public static final int SHIELD_SLOT = 45;
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final EquipmentSlot[] SLOT_IDS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    public final CraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    public final ResultContainer resultSlots = new ResultContainer();
    public final boolean active;
    public final Player owner;

    public InventoryMenu(Inventory playerInventory, boolean active, Player owner) {
        super(null, CONTAINER_ID);
        this.active = active;
        this.owner = owner;
        addSlot(new ResultSlot(playerInventory.player, craftSlots, resultSlots, 0, 154, 28));
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 2; x++) {
                addSlot(new Slot(craftSlots, x + y * 2, 98 + x * 18, 18 + y * 18));
            }
        }
        for (int k = 0; k < 4; k++) {
            EquipmentSlot equipmentSlot = SLOT_IDS[k];
            // These armour slots do less than Minecraft's armour slots: they don't tell the owner
            // through onEquipItem when a player sets them, and they show no empty-slot icon.
            addSlot(new Slot(playerInventory, 39 - k, 8, 8 + k * 18) {
                @Override
                public int getMaxStackSize() {
                    return 1;
                }

                @Override
                public boolean mayPlace(ItemStack stack) {
                    return stack.canEquip(equipmentSlot, owner);
                }

                @Override
                public boolean mayPickup(Player player) {
                    ItemStack stack = getItem();
                    return (stack.isEmpty() || player.isCreative()
                            || !EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE)) && super.mayPickup(player);
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
        }
        // The offhand slot is a plain slot here, unlike Minecraft, whose offhand slot calls the
        // owner's onEquipItem when a player sets it and shows the empty shield icon.
        addSlot(new Slot(playerInventory, 40, 77, 62));
    }

    public static boolean isHotbarSlot(int index) {
        return index >= USE_ROW_SLOT_START && index < USE_ROW_SLOT_END || index == SHIELD_SLOT;
    }

    /** Recomputes the result slot from the 2×2 grid. */
    @Override
    public void slotsChanged(Container container) {
        // Minecraft fills the result slot only on the server, checks there that the player may use
        // the recipe, and sends the new slot to the client; this stub instead recomputes on either
        // side, takes any matching recipe and sends nothing.
        if (owner.level() == null || owner.level().getRecipeManager() == null) {
            return;
        }
        CraftingInput input = craftSlots.asCraftInput();
        ItemStack result = ItemStack.EMPTY;
        Optional<RecipeHolder<CraftingRecipe>> recipe = owner.level().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, owner.level(), (RecipeHolder<CraftingRecipe>) resultSlots.getRecipeUsed());
        if (recipe.isPresent()) {
            resultSlots.setRecipeUsed(recipe.get());
            result = recipe.get().value().assemble(input, owner.level().registryAccess());
        }
        resultSlots.setItem(0, result);
        setRemoteSlot(0, result);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        resultSlots.clearContent();
        if (!player.level().isClientSide()) {
            clearContainer(player, craftSlots);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack copy = ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (slot.hasItem()) {
            ItemStack stack = slot.getItem();
            copy = stack.copy();
            EquipmentSlot equipment = player.getEquipmentSlotForItem(copy);
            int armorSlot = switch (equipment) {
                case HEAD -> 5;
                case CHEST -> 6;
                case LEGS -> 7;
                case FEET -> 8;
                default -> -1;
            };
            if (index == RESULT_SLOT) {
                if (!moveItemStackTo(stack, 9, 45, true)) {
                    return ItemStack.EMPTY;
                }
                slot.onQuickCraft(stack, copy);
            } else if (index >= CRAFT_SLOT_START && index < ARMOR_SLOT_END) {
                if (!moveItemStackTo(stack, 9, 45, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (armorSlot >= 0 && !slots.get(armorSlot).hasItem()) {
                if (!moveItemStackTo(stack, armorSlot, armorSlot + 1, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (equipment == EquipmentSlot.OFFHAND && !slots.get(SHIELD_SLOT).hasItem()) {
                if (!moveItemStackTo(stack, SHIELD_SLOT, SHIELD_SLOT + 1, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (index >= INV_SLOT_START && index < INV_SLOT_END) {
                if (!moveItemStackTo(stack, USE_ROW_SLOT_START, USE_ROW_SLOT_END, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (index >= USE_ROW_SLOT_START && index < USE_ROW_SLOT_END) {
                if (!moveItemStackTo(stack, INV_SLOT_START, INV_SLOT_END, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (!moveItemStackTo(stack, 9, 45, false)) {
                return ItemStack.EMPTY;
            }
            if (stack.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY, copy);
            } else {
                slot.setChanged();
            }
            if (stack.getCount() == copy.getCount()) {
                return ItemStack.EMPTY;
            }
            slot.onTake(player, stack);
            if (index == RESULT_SLOT) {
                player.drop(stack, false);
            }
        }
        return copy;
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return slot.container != resultSlots && super.canTakeItemForPickAll(stack, slot);
    }

    public CraftingContainer getCraftSlots() {
        return craftSlots;
    }
}

/*
 * Builds a player-inventory menu with a 2x2 crafting grid, four armor slots and four bauble slots
 * backed by BaublesInventory.of(player); the server and the client each build their own copy. The
 * constructor adds slots in a fixed order, and quickMoveStack, armorTarget and baubleTarget
 * address them by those positions, so any change to the slot order must be mirrored in their index
 * ranges. Crafting results are computed only on the server in slotsChanged and sent to the client
 * by packet. Closing the menu clears the result and, on the server, hands the grid contents back
 * through clearContainer.
 */
package dev.dalmetec.tc4modern;

import baubles.api.BaubleType;
import baubles.api.IBauble;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class BaublesMenu extends AbstractContainerMenu {
    /**
     * Filled in by register below; TYPE.get() in the constructor resolves only after the menu
     * registry event has run.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<BaublesMenu>> TYPE =
            DeferredHolder.create(Registries.MENU, AlchemyContent.id("baubles"));
    /**
     * Position i here becomes menu slot 5 + i and vanilla inventory index 39 - i, so HEAD maps to
     * slot 5 and inventory 39, and FEET maps to slot 8 and inventory 36.
     */
    private static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private final Player player;
    /**
     * Passing this menu as the owner makes each change to the grid call slotsChanged, which
     * recomputes the result.
     */
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final ResultContainer resultSlots = new ResultContainer();

    @SubscribeEvent
    static void register(RegisterEvent event) {
        // The BaublesMenu::new factory is also what the client uses to build its copy when the
        // server opens the menu.
        event.register(Registries.MENU,
                helper -> helper.register(TYPE.getId(), new MenuType<>(BaublesMenu::new, FeatureFlags.DEFAULT_FLAGS)));
    }

    public BaublesMenu(int id, Inventory inventory) {
        super(TYPE.get(), id);
        player = inventory.player;
        // Slot 0 draws from resultSlots and consumes the grid ingredients when the result is
        // taken.
        addSlot(new ResultSlot(player, craftSlots, resultSlots, 0, 144, 36));
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 2; x++) {
                // Grid slots become menu slots 1-4; for example x=1, y=1 uses container index 3,
                // drawn at 124,44.
                addSlot(new Slot(craftSlots, x + y * 2, 106 + x * 18, 26 + y * 18));
            }
        }
        for (int index = 0; index < 4; index++) {
            EquipmentSlot equipment = ARMOR[index];
            // Vanilla inventory indices 36-39 hold armor and are walked here in reverse, so the
            // helmet ends up in the top slot.
            addSlot(new Slot(inventory, 39 - index, 8, 8 + index * 18) {
                @Override
                public int getMaxStackSize() {
                    return 1;
                }

                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Only stacks that can be equipped in this exact armor position may be placed.
                    return stack.canEquip(equipment, player);
                }

                @Override
                public boolean mayPickup(Player who) {
                    ItemStack stack = getItem();
                    // Pickup is refused for a stack carrying the prevent-armor-change enchantment
                    // effect, unless the slot is empty or the player is in creative; the base slot
                    // rules must pass in every case.
                    return (stack.isEmpty()
                            || who.isCreative()
                            || !EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE))
                            && super.mayPickup(who);
                }
            });
        }
        // The four bauble slots become menu slots 9-12 and use container indices 0-3 from top to
        // bottom.
        Container baubles = BaublesInventory.of(player);
        addSlot(new BaubleSlot(baubles, 0, 80, 8));
        addSlot(new BaubleSlot(baubles, 1, 80, 26));
        addSlot(new BaubleSlot(baubles, 2, 80, 44));
        addSlot(new BaubleSlot(baubles, 3, 80, 62));
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Rows use inventory indices 9-35: row 0, column 0 is index 9 and row 2, column 8
                // is index 35.
                addSlot(new Slot(inventory, column + (row + 1) * 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Hotbar indices 0-8 come last, as menu slots 40-48.
            addSlot(new Slot(inventory, column, 8 + column * 18, 142));
        }
    }

    @Override
    public void slotsChanged(Container container) {
        // The client returns early; its result slot is set only by the packet sent below.
        if (!(player instanceof ServerPlayer server)) {
            return;
        }
        CraftingInput input = craftSlots.asCraftInput();
        ItemStack result = ItemStack.EMPTY;
        Optional<RecipeHolder<CraftingRecipe>> recipe = server.serverLevel().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, server.serverLevel());
        // setRecipeUsed decides whether this player may use the recipe. If it refuses, no recipe
        // matches, or the crafted item is feature-disabled, the result stays empty.
        if (recipe.isPresent() && resultSlots.setRecipeUsed(server.serverLevel(), server, recipe.get())) {
            ItemStack crafted = recipe.get().value().assemble(input, server.serverLevel().registryAccess());
            if (crafted.isItemEnabled(server.serverLevel().enabledFeatures())) {
                result = crafted;
            }
        }
        resultSlots.setItem(0, result);
        // Marking the value as already known on the remote side stops the next broadcast from
        // sending it again, because the packet below delivers it with a fresh state id.
        setRemoteSlot(0, result);
        server.connection.send(new ClientboundContainerSetSlotPacket(containerId, incrementStateId(), 0, result));
    }

    @Override
    public void removed(Player who) {
        super.removed(who);
        // The result is only derived from the grid, so it is discarded, while the grid items
        // themselves go back to the player on the server.
        resultSlots.clearContent();
        if (!who.level().isClientSide) {
            clearContainer(who, craftSlots);
        }
    }

    @Override
    public boolean stillValid(Player who) {
        return true;
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Double-click collecting skips the result slot, so gathering stacks never triggers a
        // craft.
        return slot.container != resultSlots && super.canTakeItemForPickAll(stack, slot);
    }

    // Slots: 0 result, 1-4 crafting grid, 5-8 armor, 9-12 baubles, 13-39 inventory, 40-48 hotbar.
    @Override
    public ItemStack quickMoveStack(Player who, int index) {
        // Returns a copy of the original stack when something moved and EMPTY when nothing did.
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // A crafted stack gets onCraftedBy first. It then fills slots 13-48 from the end, so the
        // hotbar fills before the main inventory.
        if (index == 0) {
            stack.getItem().onCraftedBy(stack, who.level(), who);
            if (!moveItemStackTo(stack, 13, 49, true)) {
                return ItemStack.EMPTY;
            }
            // onQuickCraft works out the crafted amount by comparing the reduced stack with copy.
            slot.onQuickCraft(stack, copy);
        } else if (index >= 1 && index < 13) {
            // Grid, armor and bauble slots all unload into the main inventory and the hotbar.
            if (!moveItemStackTo(stack, 13, 49, false)) {
                return ItemStack.EMPTY;
            }
        } else if (armorTarget(copy) >= 0 && !slots.get(armorTarget(copy)).hasItem()) {
            int target = armorTarget(copy);
            if (!moveItemStackTo(stack, target, target + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (baubleTarget(copy, index) >= 0) {
            int target = baubleTarget(copy, index);
            if (!moveItemStackTo(stack, target, target + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index >= 13 && index < 40) {
            if (!moveItemStackTo(stack, 40, 49, false)) {
                return ItemStack.EMPTY;
            }
        } else if (index >= 40 && index < 49) {
            if (!moveItemStackTo(stack, 13, 40, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 13, 49, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            // The move emptied the worn stack in place, so setItem no longer sees the bauble leave;
            // its unequip runs here instead, on the server only as there.
            if (slot instanceof BaubleSlot && copy.getItem() instanceof IBauble bauble && !who.level().isClientSide) {
                bauble.onUnequipped(copy, who);
            }
            // setByPlayer receives the old stack, so the slot sees what was removed.
            slot.setByPlayer(ItemStack.EMPTY, copy);
        } else {
            slot.setChanged();
        }
        // If nothing moved, returning EMPTY tells the caller to stop.
        if (stack.getCount() == copy.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(who, stack);
        if (index == 0) {
            // For the result slot, whatever remains in stack after onTake is passed to drop.
            who.drop(stack, false);
        }
        return copy;
    }

    /**
     * Returns menu slot 5-8 for the equipment position the player assigns to the stack. It returns
     * -1 when that position is not one of the four armor slots (MAINHAND, for example) or when
     * canEquip refuses.
     */
    private int armorTarget(ItemStack stack) {
        EquipmentSlot equipment = player.getEquipmentSlotForItem(stack);
        for (int index = 0; index < ARMOR.length; index++) {
            if (ARMOR[index] == equipment && stack.canEquip(equipment, player)) {
                return 5 + index;
            }
        }
        return -1;
    }

    /**
     * Returns a free bauble slot 9-12 suited to the stack's bauble type, or -1 when the stack is
     * not an equippable bauble or no matching slot is free.
     */
    private int baubleTarget(ItemStack stack, int from) {
        if (!(stack.getItem() instanceof IBauble bauble) || !bauble.canEquip(stack, player)) {
            return -1;
        }
        BaubleType type = bauble.getBaubleType(stack);
        // Trinkets take the first empty slot of the four, from the top down.
        if (type == BaubleType.TRINKET) {
            for (int index = 9; index <= 12; index++) {
                if (!slots.get(index).hasItem()) {
                    return index;
                }
            }
            return -1;
        }
        // Amulets go only in slot 9 and belts only in slot 12.
        if (type == BaubleType.AMULET && !slots.get(9).hasItem()) {
            return 9;
        }
        // Rings try slot 10, then slot 11, and only when the source index is above 11.
        if (from > 11 && type == BaubleType.RING && !slots.get(10).hasItem()) {
            return 10;
        }
        if (from > 11 && type == BaubleType.RING && !slots.get(11).hasItem()) {
            return 11;
        }
        if (type == BaubleType.BELT && !slots.get(12).hasItem()) {
            return 12;
        }
        return -1;
    }

    /**
     * As an inner class the slot reads the menu's player; placement is checked by
     * BaublesInventory.fits with the container index 0-3.
     */
    public final class BaubleSlot extends Slot {
        BaubleSlot(Container baubles, int index, int x, int y) {
            super(baubles, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return BaublesInventory.fits(getContainerSlot(), stack, player);
        }

        @Override
        public boolean mayPickup(Player who) {
            ItemStack stack = getItem();
            // Empty slots and non-bauble stacks cannot be picked up; for a bauble, its own
            // canUnequip decides.
            return !stack.isEmpty()
                    && stack.getItem() instanceof IBauble bauble
                    && bauble.canUnequip(stack, who);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }
}

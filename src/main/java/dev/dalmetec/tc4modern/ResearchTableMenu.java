/*
 * Menu for the research table, used on both server and client: two table slots (scribing tools at
 * index 0, research notes at index 1), then 27 main-inventory and 9 hotbar slots, plus one
 * DataSlot per aspect that mirrors the bonus AspectList. The client constructor builds an empty
 * two-slot container and a fresh AspectList, and the DataSlot setters fill that list as synced
 * values arrive. Button 5 spends one paper, one ink sac and a knowledge payment to add one copy to
 * a completed notes stack, then pushes an aspect sync to the player. Shift-click moves stacks
 * between the table slots and the player slots.
 */
package dev.dalmetec.tc4modern;

import java.util.Comparator;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.common.lib.research.ResearchNoteData;

/**
 * Research Table menu. Carries the bonus aspect pool between server and
 * client via DataSlots (which the vanilla sync framework resends on change).
 * Button 5 duplicates a completed research-notes stack.
 */
public class ResearchTableMenu extends AbstractContainerMenu {

    /**
     * Used by stillValid; with the client's NULL access, vanilla's check passes without looking up
     * a block.
     */
    private final ContainerLevelAccess access;
    public final Container table;

    /**
     * Bonus aspect pool, synced to the client through one DataSlot per aspect.
     */
    public final AspectList bonus;

    // Client constructor
    public ResearchTableMenu(int windowId, Inventory inventory) {
        // Two slots match the indices 0 and 1 that the slot definitions below use; the server
        // passes in the real table container instead.
        this(windowId, inventory, ContainerLevelAccess.NULL, new SimpleContainer(2));
    }

    public ResearchTableMenu(int windowId, Inventory inventory, ContainerLevelAccess access, Container table) {
        this(windowId, inventory, access, table, new AspectList());
    }

    public ResearchTableMenu(int windowId, Inventory inventory, ContainerLevelAccess access, Container table, AspectList bonus) {
        super(TC4Modern.RESEARCH_MENU.get(), windowId);
        this.access = access;
        this.table = table;
        this.bonus = bonus;

        // Sorting by tag gives the same aspect order on server and client, which lets each
        // DataSlot index pair a server value with the same aspect on the client.
        for (Aspect aspect : Aspect.aspects.values().stream().sorted(Comparator.comparing(Aspect::getTag)).toList()) {
            addDataSlot(new DataSlot() {
                @Override
                public int get() {
                    return bonus.getAmount(aspect);
                }

                @Override
                public void set(int value) {
                    // A value of zero or below removes the aspect instead of storing an empty
                    // entry, so an aspect that drops to 0 on the server also leaves the client
                    // list.
                    if (value > 0) {
                        bonus.aspects.put(aspect, value);
                    } else {
                        bonus.remove(aspect);
                    }
                }
            });
        }

        // Scribing-tools slot (bucket 0).
        addSlot(new Slot(table, 0, 14, 10) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return ScribingToolsItem.isScribe(stack);
            }
        });
        // Research-notes slot (bucket 1).
        addSlot(new Slot(table, 1, 70, 10) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(TC4Modern.RESEARCH_NOTES);
            }
        });
        // Player inventory.
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 9; x++) {
                // Main inventory uses container indices 9–35, row by row; for example, y=1 and x=2
                // give index 20, drawn at x 84, y 193.
                addSlot(new Slot(inventory, x + y * 9 + 9, 48 + x * 18, 129 + y * 18 + 46));
            }
        }
        // The hotbar uses container indices 0–8 on one row at y 233, below the main inventory.
        for (int x = 0; x < 9; x++) {
            addSlot(new Slot(inventory, x, 48 + x * 18, 129 + 58 + 46));
        }
    }

    /**
     * Menu-button packet (server side). Only ID 5 is handled: it duplicates
     * the research-notes stack (needs the RESEARCHDUPE milestone).
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id == 5) { // Research Duplication
            // Every check runs on the server only; on the client the button returns false and
            // changes nothing.
            if (!player.level().isClientSide && stillValid(player)
                && ResearchProgress.completed(player.getPersistentData()).contains("RESEARCHDUPE")) {
                ItemStack notes = table.getItem(1); // slot 1, not slot 0
                ResearchNoteData data = NoteData.read(notes);
                // The stack must hold completed notes and be below 64, so the grow(1) below cannot
                // go past a full stack.
                if (data != null && data.complete && notes.getCount() < 64) {
                    ResearchItem ri = ResearchCategories.getResearch(data.key);
                    if (ri == null) {
                        return false;
                    }
                    // The scan keeps the last matching slot for each item; with paper in slots 3
                    // and 10, slot 10 is used.
                    int pSlot = -1;
                    int iSlot = -1;
                    for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                        ItemStack s = player.getInventory().getItem(i);
                        if (s.is(Items.PAPER)) {
                            pSlot = i;
                        }
                        if (s.is(Items.INK_SAC)) {
                            iSlot = i;
                        }
                    }
                    if (pSlot >= 0 && iSlot >= 0) {
                        // The number of copies already made is passed to payCopy, and paper and
                        // ink are taken only after it returns true.
                        if (ResearchKnowledge.payCopy(player.getPersistentData(), ri.tags, data.copies)) {
                            player.getInventory().getItem(pSlot).shrink(1);
                            player.getInventory().getItem(iSlot).shrink(1);
                            // The copy count is raised and written into the stack's data before
                            // the stack grows, so the whole stack carries the new count.
                            data.copies++;
                            NoteData.write(notes, data);
                            notes.grow(1);
                            table.setChanged();
                            broadcastChanges();
                            // Push the aspect sync to the client.
                            if (player instanceof ServerPlayer sp) {
                                ThaumometerItem.sync(sp, "");
                            }
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean stillValid(Player player) {
        return AbstractContainerMenu.stillValid(access, player, TC4Modern.RESEARCH_TABLE.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Out-of-range indices and empty slots both return EMPTY, which ends vanilla's shift-click
        // loop.
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack copy = slot.getItem();
        ItemStack result = copy.copy();
        // Indices 0 and 1 are the table, and everything from 2 up is the player's inventory;
        // leaving the table, a stack fills from the last slot backwards, so hotbar slots come
        // first.
        if (index < 2) {
            // From table → player.
            if (!moveItemStackTo(copy, 2, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(copy, 0, 2, false)) {
            return ItemStack.EMPTY;
        }
        // An emptied source slot is cleared through setByPlayer, and a partly moved stack only
        // marks the slot changed.
        if (copy.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }
}

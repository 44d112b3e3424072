/*
 * Moves research note data between an item stack's custom data component and ResearchNoteData:
 * read parses a copy of the stored tag, while write merges the data into another copy and stores
 * that back as a new component.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import thaumcraft.common.lib.research.ResearchManager;
import thaumcraft.common.lib.research.ResearchNoteData;

public final class NoteData {
    private NoteData() {}

    public static CompoundTag tag(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    public static ResearchNoteData read(ItemStack stack) {
        // Any stack other than research notes yields null, so callers check before use.
        return stack.is(TC4Modern.RESEARCH_NOTES) ? ResearchManager.getData(tag(stack)) : null;
    }

    public static void write(ItemStack stack, ResearchNoteData data) {
        CompoundTag tag = tag(stack);
        ResearchManager.updateData(tag, data);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}

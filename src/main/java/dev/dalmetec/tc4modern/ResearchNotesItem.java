/*
 * Research note item. Using it on the server completes the stored research once the note is
 * solved, consumes one note and syncs "research_complete", or syncs "research_locked" when
 * ResearchProgress refuses. Its name and tooltip switch translation keys by completion state.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import thaumcraft.common.lib.research.ResearchNoteData;

/** Completes the research of a solved note for the server player. */
public class ResearchNotesItem extends Item {
    public ResearchNotesItem(Properties properties) { super(properties); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        ResearchNoteData note = NoteData.read(stack);
        // Client calls, missing note data and unsolved notes change nothing but still reach the
        // success result.
        if (player instanceof ServerPlayer server && note != null && note.isComplete()) {
            if (ResearchProgress.completeAndNotify(server, note.key)) {
                // The stack shrinks only when completion succeeds, so a locked note is kept.
                stack.shrink(1);
                ThaumometerItem.sync(server, "research_complete");
            } else ThaumometerItem.sync(server, "research_locked");
        }
        // sidedSuccess reports SUCCESS on the client and CONSUME on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public net.minecraft.network.chat.Component getName(ItemStack stack) {
        ResearchNoteData note = NoteData.read(stack);
        return net.minecraft.network.chat.Component.translatable(
                note != null && note.complete ? "item.discovery.name" : "item.researchnotes.name");
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
            List<net.minecraft.network.chat.Component> tooltip, TooltipFlag flag) {
        ResearchNoteData note = NoteData.read(stack);
        // Unreadable note data adds no tooltip lines.
        if (note != null) {
            tooltip.add(ResearchProgress.name(note.key));
            tooltip.add(net.minecraft.network.chat.Component.translatable(note.complete
                    ? "item.tc4modern.research_notes.complete" : "item.tc4modern.research_notes.solve"));
        }
    }
}

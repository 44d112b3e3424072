/*
 * A right-click item that, on the server, uses one page and gives either research notes or 7 to 9
 * knowledge fragments. The notes are for a random hidden research the player has not completed,
 * whose requisites are met, which has tags and which has at least one kind of trigger. It scans
 * every research category and, if any research qualifies, picks one with a time-seeded random and
 * builds the note with ResearchManager.createNote. It then plays a write or erase sound and syncs
 * the player through ThaumometerItem. On the client the held stack comes back unchanged.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchCategoryList;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.common.lib.research.ResearchManager;

/** Research Pages: use to create Research Notes for one incomplete hidden TC4 topic, or Knowledge Fragments. */
public final class FragmentNotesItem extends Item {
    public FragmentNotesItem(Properties properties) { super(properties); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack pages = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // Completed keys come from the player's persistent data; they are used both to skip
            // finished research and to test requisites.
            Set<String> completed = ResearchProgress.completed(player.getPersistentData());
            ArrayList<String> candidates = new ArrayList<>();
            for (ResearchCategoryList category : ResearchCategories.researchCategories.values()) {
                for (ResearchItem research : category.research.values()) {
                    if (research.isHidden() && research.tags != null && research.tags.size() > 0
                        && !completed.contains(research.key)
                        && ResearchProgress.requisites(completed, research)
                        && (research.getItemTriggers() != null
                            || research.getEntityTriggers() != null
                            || research.getAspectTriggers() != null)) candidates.add(research.key);
                }
            }
            boolean notes = !candidates.isEmpty();
            ItemStack result;
            // With no candidates, it gives 7 + nextInt(3), which is 7, 8 or 9 fragments.
            if (!notes) result = new ItemStack(BasicsContent.KNOWLEDGE_FRAGMENT.get(), 7 + level.random.nextInt(3));
            else {
                // The seed is game time / 50, so uses within the same 50-tick window pick the same
                // index from an unchanged candidate list; game times 1000 to 1049 all give seed
                // 20.
                String topic = candidates.get(new Random(level.getGameTime() / 50).nextInt(candidates.size()));
                result = new ItemStack(TC4Modern.RESEARCH_NOTES.get());
                // The note contents use a separate Random seeded from the level's random,
                // independent of the topic seed.
                result.set(DataComponents.CUSTOM_DATA, CustomData.of(ResearchManager.createNote(new CompoundTag(), topic,
                    new Random(level.random.nextLong()))));
            }
            // Pages are used up before the result is given. Used-up pages leave the hand to the
            // result, since the game empties the hand afterwards whatever the slot then holds.
            pages.shrink(1);
            if (pages.isEmpty()) pages = result;
            else if (!player.getInventory().add(result)) player.drop(result, false);
            level.playSound(null, player.blockPosition(),
                SoundEvent.createVariableRangeEvent(AlchemyContent.id(notes ? "write" : "erase")),
                SoundSource.PLAYERS, 1, 1);
            ThaumometerItem.sync(serverPlayer, "note_created");
        }
        // On the server this returns either the rest of the pages or, when the last page was used,
        // the result.
        return InteractionResultHolder.sidedSuccess(pages, level.isClientSide);
    }

    /**
     * Every stack shows the research notes name, whatever its contents.
     */
    @Override public Component getName(ItemStack stack) {
        return Component.translatable("item.researchnotes.name");
    }

    @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.researchnotes.unknown.1").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("item.researchnotes.unknown.2").withStyle(ChatFormatting.BLUE));
    }
}

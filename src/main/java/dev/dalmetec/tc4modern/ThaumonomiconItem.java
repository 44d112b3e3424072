/*
 * Opens the research book and, on the server, brings the player's research up to date first. A
 * cheat-flagged book, when the config allows cheat sheets, grants every research and seeds the
 * pool with undiscovered aspects. Any other use completes the missing siblings of research already
 * done. Either way, knowledge is synced with an empty status before the slotless book menu opens,
 * while the client side only plays a page sound.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.common.lib.events.CommandThaumcraft;

/** The research book: opens the synchronized copy of the original TC4 journal. */
public class ThaumonomiconItem extends Item {
    /**
     * Set through the second constructor. Only a cheat book shows the tooltip line and can take
     * the grant-all branch.
     */
    final boolean cheat;

    public ThaumonomiconItem(Properties properties) { this(properties, false); }
    public ThaumonomiconItem(Properties properties, boolean cheat) {
        super(properties);
        this.cheat = cheat;
    }

    @Override public Component getName(ItemStack stack) { return Component.translatable("item.tc4modern.thaumonomicon"); }
    @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        if (cheat) tooltip.add(Component.literal("Cheat Sheet"));
    }

    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer server) {
            CompoundTag data = player.getPersistentData();
            // A cheat book with cheat sheets disabled in the config falls through to sibling
            // completion, like a normal book.
            if (cheat && ResearchConfig.cheatSheet()) {
                // Grant all research and add every undiscovered aspect to the pool.
                CommandThaumcraft.grantAllResearch(data, key -> ResearchWarp.award(player, key));
                var knowledge = ResearchKnowledge.load(data);
                for (var aspect : Aspect.aspects.values()) {
                    // Each aspect not yet discovered under "current" gets 50 added to the pool,
                    // and discovered ones are left alone. The loaded knowledge is written back
                    // once, after the loop.
                    if (!knowledge.hasDiscoveredAspect("current", aspect)) knowledge.addAspectPool("current", aspect, (short) 50);
                }
                ResearchKnowledge.save(data, knowledge);
            } else {
                // Complete the missing siblings of every research already completed.
                for (var category : ResearchCategories.researchCategories.values()) {
                    for (ResearchItem research : category.research.values()) {
                        // Completed research is reread for every entry, so siblings added earlier
                        // in the same pass count as completed for entries visited later.
                        Set<String> known = ResearchProgress.completed(data);
                        if (known.contains(research.key) && research.siblings != null) {
                            for (String sibling : research.siblings) {
                                // Siblings that are already completed are skipped, and warp is
                                // awarded only when add returns true.
                                if (!ResearchProgress.completed(data).contains(sibling)
                                        && ResearchProgress.add(data, sibling)) ResearchWarp.award(player, sibling);
                            }
                        }
                    }
                }
            }
            ResearchProgress.completed(data);
            // The knowledge snapshot goes out before the menu is opened.
            ThaumometerItem.sync(server, "");
            server.openMenu(new SimpleMenuProvider(ThaumonomiconMenu::new, Component.translatable("item.tc4modern.thaumonomicon")));
        } else {
            // The client only plays the page sound locally; all research changes and the menu
            // happen on the server.
            level.playLocalSound(player.getX(), player.getY(), player.getZ(), InfusionContent.MatrixEntity.sound("page"), SoundSource.PLAYERS, 1.0F, 1.0F, false);
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }
}

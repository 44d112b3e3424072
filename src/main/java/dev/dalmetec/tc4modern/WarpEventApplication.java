/*
 * Carries out a plan chosen by WarpEventPlan on a server player. apply dispatches on the plan's
 * kind to the research, sticky-warp, spider, mist or generic effect helpers, then sends the plan's
 * chat message. message builds a dark purple italic translated line and adds the "warp.text."
 * prefix when it is missing. unlockResearch walks the research unlocks earned at given warp
 * levels, grants research rolls, stores each unlock and notifies the client only when the unlock
 * is newly stored.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Applies selected warp event plans to a player. */
public final class WarpEventApplication {
    private WarpEventApplication() {}

    /**
     * Returns false only when the generic effect helper reports failure, and then no message is
     * sent; NONE returns before the message step, and MESSAGE does nothing but fall through to it.
     */
    public static boolean apply(ServerPlayer player, WarpEventPlan.Plan plan) {
        switch (plan.kind()) {
            case NONE -> {
                return true;
            }
            case KNOWLEDGE -> WarpResearchApplication.grant(player, plan.count());
            case MESSAGE -> {}
            case REMOVE_STICKY -> {
                // Sticky warp drops by one only when it is positive. The sync payload carries the
                // new value, and the message payload uses amount -1 so the client shows the
                // removal notice.
                WarpState warp = PlayerWarp.load(player);
                int sticky = warp.get(WarpState.Kind.STICKY);
                if (sticky > 0) {
                    warp.set(WarpState.Kind.STICKY, sticky - 1);
                    PlayerWarp.save(player, warp);
                    PacketDistributor.sendToPlayer(player,
                            new WarpSyncPayload(sticky - 1, WarpState.Kind.STICKY.ordinal()));
                    PacketDistributor.sendToPlayer(player,
                            new WarpMessagePayload(-1, WarpState.Kind.STICKY.ordinal()));
                }
            }
            case MIND_SPIDERS -> WarpSpiderSpawns.spawn(player, plan.count(), false);
            case REAL_MIND_SPIDERS -> WarpSpiderSpawns.spawn(player, plan.count(), true);
            case MIST -> WarpRuntime.mist(player, plan.count());
            default -> {
                if (!WarpEffectApplication.apply(player, plan)) {
                    return false;
                }
            }
        }

        message(player, plan.message());
        return true;
    }

    public static void message(ServerPlayer player, String key) {
        if (key != null) {
            // Plan messages already carry the prefix from WarpEventPlan.plan, so they pass
            // unchanged; bare keys such as "3" become "warp.text.3".
            player.sendSystemMessage(Component.translatable(key.startsWith("warp.text.") ? key : "warp.text." + key)
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        }
    }

    public static void unlockResearch(ServerPlayer player, int permanent, int sticky) {
        var data = player.getPersistentData();
        var completed = ResearchProgress.completed(data);
        // The completed set is handed to WarpResearch as a predicate to test research keys
        // against.
        for (var unlock : WarpResearch.unlocks(permanent, sticky, completed::contains)) {
            if (unlock.researchRollBound() > 0) {
                WarpResearchApplication.grant(player, unlock.researchRollBound());
            }
            // When persistUnlock returns false, the sync and notifications for that unlock are
            // skipped, but any research roll grant above has already happened.
            if (!WarpResearchApplication.persistUnlock(data, unlock.key())) {
                continue;
            }

            ThaumometerItem.sync(player, "");
            // Keys starting with "@" are sent as clues with the marker stripped, so "@x" sends
            // "x"; other keys are sent as completed research.
            if (unlock.key().startsWith("@")) {
                PacketDistributor.sendToPlayer(player, new ResearchCluePayload(unlock.key().substring(1)));
            } else {
                PacketDistributor.sendToPlayer(player, new ResearchCompletedPayload(unlock.key()));
            }
            if (unlock.message() > 0) {
                // The number becomes a key through message, so 4 shows "warp.text.4".
                message(player, Integer.toString(unlock.message()));
            }
        }
    }
}

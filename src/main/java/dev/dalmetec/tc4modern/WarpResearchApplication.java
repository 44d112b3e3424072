/*
 * Connects WarpResearch to a server player. Each awarded primal aspect is written into the saved
 * research knowledge and the client is notified. Unlocked research keys are written into the
 * player's persistent NBT.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;

import thaumcraft.api.aspects.Aspect;

public final class WarpResearchApplication {
    private WarpResearchApplication() {
    }

    public static void grant(ServerPlayer player, int times) {
        // Each award loads, updates and saves the knowledge again, so several awards in one grant
        // accumulate instead of overwriting each other.
        WarpResearch.grant(times, player.serverLevel().random::nextInt, index -> {
            var data = player.getPersistentData();
            var knowledge = ResearchKnowledge.load(data);
            knowledge.addAspectPool("current", Aspect.getPrimalAspects().get(index), (short) 1);
            ResearchKnowledge.save(data, knowledge);
            ThaumometerItem.sync(player, "");
            AspectGain.send(player, Aspect.getPrimalAspects().get(index), 1);
        });
    }

    public static boolean persistUnlock(CompoundTag data, String key) {
        var completed = ResearchProgress.completed(data);
        // A key that is already completed returns false and leaves data untouched.
        if (!completed.add(key))
            return false;
        var list = new ListTag();
        // Sorting keeps the stored list order deterministic whatever the set's iteration order.
        completed.stream().sorted().forEach(value -> list.add(StringTag.valueOf(value)));
        // getCompound returns a detached empty tag when the key is absent, so it is put back
        // explicitly below.
        var knowledge = data.getCompound("tc4modern_knowledge");
        knowledge.put("Research", list);
        data.put("tc4modern_knowledge", knowledge);
        return true;
    }
}

/*
 * Registers an operator command that marks a research entry and all of its prerequisites as
 * completed for the calling player. The command checks the key, then calls grant with an empty
 * visited set. grant recurses over visible and hidden parents and writes progress into the
 * player's persistent data. The command then syncs the player through ThaumometerItem.sync and
 * reports how many entries were newly completed.
 */
package dev.dalmetec.tc4modern;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.common.config.ConfigResearchData;

/**
 * Dev-only helpers. All require op (permission level 2).
 *
 *   /tc4dev research <key>
 *       Completes the given research node together with all of its
 *       visible and hidden prerequisites.
 */
@EventBusSubscriber(modid = "tc4modern")
public final class DevCommands {
    private DevCommands() {}

    @SubscribeEvent
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("tc4dev").requires(s -> s.hasPermission(2))
            .then(Commands.literal("research").then(Commands.argument("key", StringArgumentType.word()).executes(ctx -> {
                ServerPlayer player = ctx.getSource().getPlayerOrException();
                String key = StringArgumentType.getString(ctx, "key");
                // Runs on every invocation, before the key is looked up.
                ConfigResearchData.init();
                if (ResearchCategories.getResearch(key) == null) {
                    ctx.getSource().sendFailure(Component.literal("Unknown research " + key));
                    return 0;
                }
                // Walk deps depth-first so prerequisites unlock before the node
                // itself, then complete the node through the shared helper.
                CompoundTag root = player.getPersistentData();
                // A fresh set per command means each entry is visited at most once within this
                // call.
                int added = grant(root, key, new HashSet<>());
                ThaumometerItem.sync(player, "");
                ctx.getSource().sendSuccess(() -> Component.literal("Completed " + key + " (+" + added + ")"), false);
                // The count becomes the command's result; an unknown key returns 0 after the
                // failure message.
                return added;
            }))));
    }

    /**
     * Returns how many entries this call newly completed. Example: granting A, whose parent B is
     * incomplete and whose hidden parent C is already done, yields 1 for B, 0 for C and 1 for A,
     * so 2.
     */
    static int grant(CompoundTag root, String key, Set<String> seen) {
        if (!seen.add(key)) return 0; // cycle guard
        ResearchItem n = ResearchCategories.getResearch(key);
        // An already completed node stops the walk, so its own prerequisites are not visited even
        // if some of them are incomplete.
        if (n == null || ResearchProgress.completed(root).contains(key)) return 0;
        int n2 = 0;
        if (n.parents != null) for (String p : n.parents) n2 += grant(root, p, seen);
        if (n.parentsHidden != null) for (String p : n.parentsHidden) n2 += grant(root, p, seen);
        // The node counts only when complete returns true.
        return n2 + (ResearchProgress.complete(root, key) ? 1 : 0);
    }
}

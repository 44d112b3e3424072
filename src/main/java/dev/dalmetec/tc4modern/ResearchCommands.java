/*
 * Registers the /tc4 command tree for aspect knowledge: give_aspects and discover_aspects need
 * permission level 2, while combine and aspects have no permission check. Every branch acts on the
 * calling player, so getPlayerOrException fails for a non-player source. The three branches that
 * change knowledge then call ThaumometerItem.sync to update that player.
 */
package dev.dalmetec.tc4modern;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import thaumcraft.api.aspects.Aspect;

/** TC4's operator research commands, backed by this port's flat Research Knowledge. */
@EventBusSubscriber(modid = "tc4modern")
public final class ResearchCommands
{
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event)
    {
        event.getDispatcher().register(Commands.literal("tc4").then(Commands.literal("give_aspects")
            .requires(source -> source.hasPermission(2)).executes(ctx ->
            {
                ServerPlayer player = ctx.getSource().getPlayerOrException();
                ResearchKnowledge.grantAll(player.getPersistentData());
                // Syncs with an empty tag, since nothing was combined.
                ThaumometerItem.sync(player, "");
                ctx.getSource().sendSuccess(() -> Component.translatable
                    ("commands.tc4modern.give_aspects"), false);
                return 1;
            }))
            .then(Commands.literal("discover_aspects").requires(source -> source.hasPermission(2))
                .executes(ctx ->
                {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // count is passed into the success message.
                    int count = ResearchKnowledge.discoverAll(player.getPersistentData());
                    ThaumometerItem.sync(player, "");
                    ctx.getSource().sendSuccess(() -> Component.translatable
                        ("commands.tc4modern.discover_aspects", count), false);
                    return 1;
                }))
            .then(Commands.literal("combine")
                .then(Commands.argument("first", StringArgumentType.word())
                    .then(Commands.argument("second", StringArgumentType.word()).executes(ctx ->
                    {
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        String tag = ResearchKnowledge.combine(player.getPersistentData(),
                            StringArgumentType.getString(ctx, "first"),
                            StringArgumentType.getString(ctx, "second"));
                        ThaumometerItem.sync(player, tag);
                        // combine returns a tag string; only one starting with "combined:" counts
                        // as success, giving a command result of 1, else 0.
                        return tag.startsWith("combined:") ? 1 : 0;
                    }))))
            .then(Commands.literal("aspects").executes(ctx ->
            {
                ServerPlayer player = ctx.getSource().getPlayerOrException();
                // Initialises the knowledge before reading points, so the summary reads the same
                // data the other branches use.
                ResearchKnowledge.initialize(player.getPersistentData());
                StringBuilder summary = new StringBuilder();
                for (Aspect aspect : Aspect.aspects.values())
                {
                    int known = ResearchKnowledge.points(player.getPersistentData(), aspect.getTag());
                    // Only aspects with positive points are listed, separated by two spaces; an
                    // empty result sends an empty message.
                    if (known > 0)
                        summary.append(aspect.getTag()).append(": ").append(known).append("  ");
                }
                ctx.getSource().sendSuccess(() -> Component.literal(summary.toString()), false);
                return 1;
            })));
    }
}

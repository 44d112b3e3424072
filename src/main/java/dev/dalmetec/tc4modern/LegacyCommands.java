/*
 * Registers the thaumcraft, thaum and tc commands, each requiring permission level 2. A bare
 * alias, or any free text after it, is split on whitespace and handed to
 * CommandThaumcraft.execute. The debug all and debug scanitems paths are handled here instead:
 * they scan every registered item for a player, award aspect points and clues, then sync the
 * thaumcometer with ThaumometerItem.sync. suggest supplies tab completion for the free-text
 * argument by working out which word is being typed.
 */
package dev.dalmetec.tc4modern;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchCategoryList;
import thaumcraft.common.config.ConfigResearchData;
import thaumcraft.common.lib.events.CommandThaumcraft;

@EventBusSubscriber(modid = "tc4modern")
public final class LegacyCommands
{
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event)
    {
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher)
    {
        // Every alias gets an identical tree. The debug literal takes priority over the greedy
        // argument, so an input such as debug all goes to debugAll and never reaches
        // CommandThaumcraft.
        for (String alias : new String[]{"thaumcraft", "thaum", "tc"})
            dispatcher.register(Commands.literal(alias)
                .requires(source -> source.hasPermission(2))
                .executes(ctx -> CommandThaumcraft.execute(ctx.getSource(), new String[0]))
                .then(Commands.literal("debug")
                    .then(Commands.literal("all").executes(ctx -> debugAll(ctx.getSource(),
                        ctx.getSource().getPlayerOrException())).then(Commands.argument("player",
                            EntityArgument.player()).executes(ctx -> debugAll(ctx.getSource(),
                                EntityArgument.getPlayer(ctx, "player")))))
                    .then(Commands.literal("scanitems").executes(ctx -> scanItems(ctx.getSource(),
                        ctx.getSource().getPlayerOrException())).then(Commands.argument("player",
                            EntityArgument.player()).executes(ctx -> scanItems(ctx.getSource(),
                                EntityArgument.getPlayer(ctx, "player"))))))
                .then(Commands.argument("arguments", StringArgumentType.greedyString())
                    .suggests(LegacyCommands::suggest)
                    .executes(ctx -> CommandThaumcraft.execute(ctx.getSource(),
                        StringArgumentType.getString(ctx, "arguments").trim().split("\\s+")))));
    }

    static int debugAll(CommandSourceStack source, ServerPlayer player)
    {
        // Research data is initialised before any research is granted, as suggest also does.
        ConfigResearchData.init();
        // The callback receives each granted key; here it is ignored.
        CommandThaumcraft.grantAllResearch(player.getPersistentData(), key -> {});
        ResearchKnowledge.grantAll(player.getPersistentData());
        CompoundTag knowledge = player.getPersistentData().getCompound("tc4modern_knowledge");
        CompoundTag scanned = knowledge.getCompound("scanned");
        // Forget earlier item scans so every item is scanned again below.
        for (Item item : BuiltInRegistries.ITEM)
            scanned.remove(ScanTarget.item(new ItemStack(item), player.level()).knowledgeKey());
        // The edited tags are written back because getCompound gives a detached empty tag when the
        // key is missing, so changes to it would otherwise be lost.
        knowledge.remove("debugAllItemScans");
        knowledge.put("scanned", scanned);
        player.getPersistentData().put("tc4modern_knowledge", knowledge);
        // Scanning after the clear means the gained counts include every item again;
        // grantAllItemScans then runs.
        int[] gained = scanAllItems(player);
        ResearchKnowledge.grantAllItemScans(player.getPersistentData());
        ThaumometerItem.sync(player, "");
        // Reports the player name, items scanned and points gained. Passing true also broadcasts
        // the message to operators.
        source.sendSuccess(() -> Component.literal("Все исследования, аспекты и сканирования предметов открыты: "
            + player.getGameProfile().getName() + " (просканировано " + gained[0]
            + " предметов, +" + gained[1] + " очков аспектов)"), true);
        return 1;
    }

    static int scanItems(CommandSourceStack source, ServerPlayer player)
    {
        int[] gained = scanAllItems(player);
        ThaumometerItem.sync(player, "");
        source.sendSuccess(() -> Component.literal(player.getGameProfile().getName() + ": просканировано "
            + gained[0] + " предметов, +" + gained[1] + " очков аспектов"), true);
        // Returns the number of newly scanned items, so 0 means nothing new was scanned.
        return gained[0];
    }

    static int[] scanAllItems(ServerPlayer player)
    {
        CompoundTag data = player.getPersistentData();
        int items = 0, points = 0;
        // Repeat passes until one scans nothing new.
        for (boolean progress = true; progress;)
        {
            // Another pass runs whenever the previous one scanned something, so an item that did
            // not scan earlier is retried until a full pass adds nothing.
            progress = false;
            for (Item item : BuiltInRegistries.ITEM)
            {
                // Air is skipped; every other registered item becomes a scan target.
                if (item == Items.AIR) continue;
                ScanTarget target = ScanTarget.item(new ItemStack(item), player.level());
                AspectList awarded = new AspectList();
                // Only the status "scanned" counts; any other result leaves both counters
                // unchanged.
                if (!ResearchKnowledge.scan(data, target.knowledgeKey(), target.aspects(),
                    awarded::add).equals("scanned")) continue;
                items++;
                progress = true;
                points += awarded.visSize();
                // A clue is revealed only when at least one aspect was awarded.
                if (awarded.size() > 0) ResearchClues.revealClue(player, null, target.knowledgeKey(), awarded);
            }
        }
        return new int[] {items, points};
    }

    static CompletableFuture<Suggestions> suggest(CommandContext<CommandSourceStack> ctx,
        SuggestionsBuilder builder)
    {
        ConfigResearchData.init();
        String text = builder.getRemaining();
        // Limit -1 keeps trailing empty words. For example, "research " splits into research and
        // an empty string, giving index 1 with an empty prefix.
        String[] words = text.split("\\s+", -1);
        int index = words.length - 1;
        ArrayList<String> choices = new ArrayList<>();
        if (index == 0)
        {
            choices.addAll(List.of("help", "research", "aspect", "warp", "debug"));
        }
        else if (index == 1)
        {
            if (words[0].equalsIgnoreCase("debug")) choices.add("all");
            else if (List.of("research", "aspect", "warp").contains(words[0].toLowerCase(Locale.ROOT)))
            {
                // Target choices are online names plus @s and @p; research also offers list.
                choices.addAll(ctx.getSource().getOnlinePlayerNames());
                choices.add("@s");
                choices.add("@p");
                if (words[0].equalsIgnoreCase("research")) choices.add("list");
            }
        }
        else if (index == 2)
        {
            switch (words[0].toLowerCase(Locale.ROOT))
            {
                case "research" -> {
                    // research list takes no further word, so nothing is suggested after it.
                    if (!words[1].equalsIgnoreCase("list"))
                    {
                        choices.addAll(List.of("all", "reset"));
                        for (ResearchCategoryList category : ResearchCategories.researchCategories.values())
                            choices.addAll(category.research.keySet());
                    }
                }
                case "aspect" -> { choices.add("all"); choices.addAll(Aspect.aspects.keySet()); }
                case "warp" -> choices.addAll(List.of("add", "set"));
                case "debug" -> { choices.addAll(ctx.getSource().getOnlinePlayerNames());
                    choices.addAll(List.of("@s", "@p")); }
                default -> {}
            }
        }
        else if (index == 3 && (words[0].equalsIgnoreCase("aspect") || words[0].equalsIgnoreCase("warp")))
        {
            choices.addAll(List.of("1", "10", "100"));
        }
        else if (index == 4 && words[0].equalsIgnoreCase("warp"))
        {
            choices.addAll(List.of("PERM", "TEMP"));
        }
        // Suggestions start at the last word: start + text length - last word length. For "aspect
        // TC4Audit a" that offset skips everything but "a", so only "a" is replaced.
        SuggestionsBuilder offset = builder.createOffset(builder.getStart() + text.length()
            - words[index].length());
        String prefix = words[index].toLowerCase(Locale.ROOT);
        // Duplicates are dropped, the prefix match ignores case, and sorting gives a stable order.
        choices.stream().distinct().filter(v -> v.toLowerCase(Locale.ROOT).startsWith(prefix))
            .sorted().forEach(offset::suggest);
        return offset.buildFuture();
    }
}

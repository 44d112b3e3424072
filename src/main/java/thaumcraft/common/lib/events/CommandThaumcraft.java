package thaumcraft.common.lib.events;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.dalmetec.tc4modern.PlayerWarp;
import dev.dalmetec.tc4modern.ResearchKnowledge;
import dev.dalmetec.tc4modern.ResearchProgress;
import dev.dalmetec.tc4modern.ResearchWarp;
import dev.dalmetec.tc4modern.ThaumometerItem;
import dev.dalmetec.tc4modern.WarpNetwork;
import dev.dalmetec.tc4modern.WarpState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchCategoryList;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.common.config.ConfigResearchData;
import thaumcraft.common.lib.research.PlayerKnowledge;

/**
 * The /thaumcraft command (also /thaum and /tc): LegacyCommands parses the command tree and hands
 * the words after the command name here.
 * <pre>
 *   help
 *   research list
 *   research &lt;player&gt; &lt;key|all|reset&gt;
 *   aspect &lt;player&gt; &lt;tag|all&gt; &lt;amount&gt;
 *   warp &lt;player&gt; &lt;add|set&gt; &lt;amount&gt; [PERM|TEMP]
 * </pre>
 * Words are matched without regard to case; a player is a name, @s or @p. Unknown players,
 * research keys and aspects fail with a message and result 0; numbers out of range throw a
 * syntax error, as the argument types of a command tree would.
 */
public final class CommandThaumcraft {
    private static final String KNOWLEDGE = "tc4modern_knowledge";

    private CommandThaumcraft() {
    }

    /** Runs one command and returns its result: 1 on success, 0 on failure, the count for lists. */
    public static int execute(CommandSourceStack source, String[] args) throws CommandSyntaxException {
        if (args.length == 0 || args[0].isEmpty() || args[0].equalsIgnoreCase("help")) return help(source);
        ConfigResearchData.init();
        String action = args[0].toLowerCase(Locale.ROOT);
        if (action.equals("research") && args.length == 2 && args[1].equalsIgnoreCase("list")) return list(source);
        if (!List.of("research", "aspect", "warp").contains(action) || args.length < 3) return help(source);
        ServerPlayer player = player(source, args[1]);
        if (player == null) {
            source.sendFailure(Component.literal("Игрок не найден: " + args[1]));
            return 0;
        }
        return switch (action) {
            case "research" -> research(source, player, args[2]);
            case "aspect" -> aspect(source, player, args);
            default -> warp(source, player, args);
        };
    }

    private static int help(CommandSourceStack source) {
        for (String line : new String[] {
                "/thaumcraft research list",
                "/thaumcraft research <игрок> <ключ|all|reset>",
                "/thaumcraft aspect <игрок> <аспект|all> <количество>",
                "/thaumcraft warp <игрок> <add|set> <количество> [PERM|TEMP]",
                "/thaumcraft debug all|scanitems [игрок]"})
            source.sendSuccess(() -> Component.literal(line), false);
        return 1;
    }

    /** Sends every research key by category and returns how many there are. */
    private static int list(CommandSourceStack source) {
        int count = 0;
        for (var category : ResearchCategories.researchCategories.entrySet()) {
            String keys = String.join(", ", category.getValue().research.keySet());
            count += category.getValue().research.size();
            source.sendSuccess(() -> Component.literal(category.getKey() + ": " + keys), false);
        }
        return count;
    }

    private static int research(CommandSourceStack source, ServerPlayer player, String which) {
        CompoundTag data = player.getPersistentData();
        String name = player.getGameProfile().getName();
        Consumer<String> warp = key -> ResearchWarp.award(player, key);
        if (which.equalsIgnoreCase("all")) {
            grantAllResearch(data, warp);
            source.sendSuccess(() -> Component.literal("Все исследования открыты: " + name), true);
        } else if (which.equalsIgnoreCase("reset")) {
            resetResearch(data);
            source.sendSuccess(() -> Component.literal("Исследования сброшены: " + name), true);
        } else {
            ResearchItem research = find(which);
            if (research == null) {
                source.sendFailure(Component.literal("Неизвестное исследование: " + which));
                return 0;
            }
            grantResearch(data, research.key, warp);
            source.sendSuccess(() -> Component.literal("Исследование " + research.key + " открыто: " + name), true);
        }
        ThaumometerItem.sync(player, "");
        return 1;
    }

    /** The research with this key, matched exactly first and then without regard to case. */
    private static ResearchItem find(String key) {
        ResearchItem exact = ResearchCategories.getResearch(key);
        if (exact != null) return exact;
        for (ResearchCategoryList category : ResearchCategories.researchCategories.values())
            for (ResearchItem item : category.research.values())
                if (item.key.equalsIgnoreCase(key)) return item;
        return null;
    }

    private static int aspect(CommandSourceStack source, ServerPlayer player, String[] args) throws CommandSyntaxException {
        if (args.length < 4) return help(source);
        String tag = args[2].toLowerCase(Locale.ROOT);
        List<Aspect> aspects = new ArrayList<>();
        if (tag.equals("all")) aspects.addAll(Aspect.aspects.values());
        else if (Aspect.getAspect(tag) != null) aspects.add(Aspect.getAspect(tag));
        else {
            source.sendFailure(Component.literal("Неизвестный аспект: " + args[2]));
            return 0;
        }
        // Pools are stored as shorts, so one grant is at most a full pool.
        int amount = number(args[3], 1, Short.MAX_VALUE);
        CompoundTag data = player.getPersistentData();
        PlayerKnowledge knowledge = ResearchKnowledge.load(data);
        for (Aspect aspect : aspects) knowledge.addAspectPool("current", aspect, (short) amount);
        ResearchKnowledge.save(data, knowledge);
        ThaumometerItem.sync(player, "");
        source.sendSuccess(() -> Component.literal("+" + amount + " " + tag + ": " + player.getGameProfile().getName()), true);
        return 1;
    }

    /**
     * Edits one kind of warp directly, bypassing the rules of natural warp: permanent warp may go
     * down here, and the warp event counter is left alone. Without a kind the sticky warp changes.
     */
    private static int warp(CommandSourceStack source, ServerPlayer player, String[] args) throws CommandSyntaxException {
        if (args.length < 4) return help(source);
        boolean add = args[2].equalsIgnoreCase("add");
        if (!add && !args[2].equalsIgnoreCase("set")) return help(source);
        int amount = add ? number(args[3], -100, 100) : number(args[3], 0, 100);
        WarpState.Kind kind = args.length < 5 ? WarpState.Kind.STICKY
                : switch (args[4].toUpperCase(Locale.ROOT)) {
                    case "PERM" -> WarpState.Kind.PERMANENT;
                    case "TEMP" -> WarpState.Kind.TEMPORARY;
                    default -> WarpState.Kind.STICKY;
                };
        WarpState state = PlayerWarp.load(player);
        state.set(kind, add ? state.get(kind) + amount : amount);
        PlayerWarp.save(player, state);
        WarpNetwork.sync(player);
        source.sendSuccess(() -> Component.literal(kind + " = " + state.get(kind) + ": " + player.getGameProfile().getName()), true);
        return 1;
    }

    /**
     * Reads a whole number within the bounds; a leading '+' is allowed. Anything else, trailing
     * characters included, throws the same syntax error an integer argument would.
     */
    private static int number(String text, int min, int max) throws CommandSyntaxException {
        StringReader reader = new StringReader(text.startsWith("+") ? text.substring(1) : text);
        int value = IntegerArgumentType.integer(min, max).parse(reader);
        // Leftovers such as the "x" of "1x" are read as a second number, which fails.
        if (reader.canRead()) IntegerArgumentType.integer().parse(reader);
        return value;
    }

    /** The online player by name, or the source itself for @s, or the nearest player for @p. */
    private static ServerPlayer player(CommandSourceStack source, String name) throws CommandSyntaxException {
        if (name.equals("@s")) return source.getPlayerOrException();
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        if (name.equals("@p")) {
            ServerPlayer nearest = null;
            for (ServerPlayer p : players) {
                if (p.level() != source.getLevel()) continue;
                if (nearest == null || p.position().distanceToSqr(source.getPosition())
                        < nearest.position().distanceToSqr(source.getPosition())) nearest = p;
            }
            return nearest;
        }
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /**
     * Completes the research together with everything it needs, parents and hidden parents first,
     * and siblings that become available. Each key newly completed is reported once, in the order
     * of completion. Unknown keys change nothing.
     */
    public static void grantResearch(CompoundTag data, String key, Consumer<String> onGranted) {
        ConfigResearchData.init();
        List<String> granted = new ArrayList<>();
        grant(data, key, new HashSet<>(), granted);
        granted.forEach(onGranted);
    }

    private static void grant(CompoundTag data, String key, Set<String> seen, List<String> granted) {
        if (!seen.add(key)) return;
        ResearchItem research = ResearchCategories.getResearch(key);
        if (research == null) return;
        Set<String> before = ResearchProgress.completed(data);
        if (before.contains(key)) return;
        if (research.parents != null) for (String parent : research.parents) grant(data, parent, seen, granted);
        if (research.parentsHidden != null) for (String parent : research.parentsHidden) grant(data, parent, seen, granted);
        before = ResearchProgress.completed(data);
        // A parent that no entry defines can never be met, so such a key is recorded directly.
        if (!ResearchProgress.complete(data, key)) ResearchProgress.add(data, key);
        for (String done : ResearchProgress.completed(data).stream().sorted().toList())
            if (!before.contains(done)) granted.add(done);
    }

    /** Completes every research of every category, reporting each newly completed key once. */
    public static void grantAllResearch(CompoundTag data, Consumer<String> onGranted) {
        ConfigResearchData.init();
        List<String> granted = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ResearchCategoryList category : ResearchCategories.researchCategories.values())
            for (ResearchItem research : category.research.values()) grant(data, research.key, seen, granted);
        granted.forEach(onGranted);
    }

    /**
     * Forgets all completed research and revealed clues; aspect knowledge, scans and warp stay.
     * Entries that unlock on their own still count as complete afterwards.
     */
    public static void resetResearch(CompoundTag data) {
        CompoundTag knowledge = data.getCompound(KNOWLEDGE);
        knowledge.remove("Research");
        data.put(KNOWLEDGE, knowledge);
    }
}

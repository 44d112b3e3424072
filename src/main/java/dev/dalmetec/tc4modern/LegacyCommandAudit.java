/*
 * Runs an end-to-end test of the legacy Thaumcraft command tree through the server's real
 * dispatcher, but only when the tc4modern.commandAudit system property is true. After the server
 * starts, it inserts two fake players into the live player list and runs a fixed script of
 * commands. It then checks the research, aspect knowledge and warp each command should leave, and
 * checks tab completions. On success it writes a PASS line to command-audit.txt and standard
 * output. Whatever the outcome, it removes the fake players and halts the server, so a run of this
 * audit ends the process.
 */
package dev.dalmetec.tc4modern;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchCategoryList;
import thaumcraft.api.research.ResearchItem;

/** Opt-in real-server audit for Thaumcraft's compatibility command. */
@EventBusSubscriber(modid = "tc4modern")
public final class LegacyCommandAudit
{
    private static void require(boolean value, String message)
    {
        // AssertionError is an Error, not an Exception, so a failed check is not wrapped by the
        // catch below; it still passes through the finally block.
        if (!value) throw new AssertionError(message);
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event)
    {
        // Boolean.getBoolean reads a JVM system property, so a server started without it skips the
        // whole audit.
        if (!Boolean.getBoolean("tc4modern.commandAudit")) return;
        MinecraftServer server = event.getServer();
        List<ServerPlayer> players;
        try
        {
            // The fake players must be visible to selectors and name lookups, so they go straight into the list.
            var field = PlayerList.class.getDeclaredField("players");
            field.setAccessible(true);
            // The field's own list object is used, so the adds and removes below change the
            // server's live list.
            players = (List<ServerPlayer>)field.get(server.getPlayerList());
        }
        catch (ReflectiveOperationException ex)
        {
            // The server is halted before rethrowing, so a failed setup still ends the run.
            server.halt(false);
            throw new IllegalStateException("Audit player fixture unavailable", ex);
        }
        // TC4Audit receives every grant; TC4Other is only read, to show that grants stay per
        // player.
        FakePlayer first = FakePlayerFactory.get(server.overworld(),
            new GameProfile(UUID.fromString("12a37f2c-d20c-45b6-8a9c-de8047281c73"), "TC4Audit"));
        FakePlayer second = FakePlayerFactory.get(server.overworld(),
            new GameProfile(UUID.fromString("ecda8841-2b8b-4d3f-b7f1-43e04d5651ef"), "TC4Other"));
        players.add(first);
        players.add(second);
        try
        {
            CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
            CommandSourceStack source = server.createCommandSourceStack();
            for (String alias : new String[] {"thaumcraft", "thaum", "tc"})
            {
                // Each alias must reach its help action and return 1.
                require(dispatcher.execute(alias + " help", source) == 1, "Help alias " + alias);
            }
            require(dispatcher.execute("tc research list", source) > 0, "Research listing");
            // The aspect is typed as Aer but read back under aer, so this checks that the name is
            // matched case-insensitively and that exactly 125 points are stored.
            require(dispatcher.execute("thaumcraft aspect TC4Audit Aer 125", source) == 1
                && ResearchKnowledge.points(first.getPersistentData(), "aer") == 125,
                "Named-player aspect grant");
            require(ResearchKnowledge.points(second.getPersistentData(), "aer") == 0,
                "Other player's knowledge independent");
            // Runs as the fake player at level 2 so that @s resolves to it; the mixed-case action
            // word checks that action names ignore case.
            require(dispatcher.execute("tc AsPeCt @s all 3",
                first.createCommandSourceStack().withPermission(2)) == 1, "Original action case and selector");
            // Granting RESEARCHDUPE must also complete RESEARCHER2, which shows that prerequisites
            // are granted recursively.
            require(dispatcher.execute("tc research TC4Audit RESEARCHDUPE", source) == 1
                && ResearchProgress.completed(first.getPersistentData()).contains("RESEARCHER2"),
                "Recursive grant over dispatcher");
            // The warp total after the recursive grant is the baseline, and it must already be
            // above zero.
            int beforeWarp = PlayerWarp.load(first).total();
            require(beforeWarp > 0, "Research grants original warp");
            require(dispatcher.execute("thaum research TC4Audit all", source) == 1, "All research");
            int allWarp = PlayerWarp.load(first).total();
            // The repeat run's return code is ignored; only the unchanged warp total matters.
            dispatcher.execute("thaum research TC4Audit all", source);
            require(PlayerWarp.load(first).total() == allWarp, "Repeated all doesn't award warp twice");
            dispatcher.execute("tc research TC4Audit reset", source);
            // Reset must remove the research yet keep warp at the allWarp total.
            require(!ResearchProgress.completed(first.getPersistentData()).contains("RESEARCHDUPE")
                && PlayerWarp.load(first).total() == allWarp, "Reset leaves warp");
            WarpState state = PlayerWarp.load(first);
            // The counter is set to 19 directly. Then set 20 and add -7 leave permanent warp at 20
            // - 7 = 13, and the counter must still read 19.
            state.setCounter(19);
            PlayerWarp.save(first, state);
            dispatcher.execute("tc warp TC4Audit set 20 PERM", source);
            dispatcher.execute("tc warp TC4Audit add -7 perm", source);
            require(PlayerWarp.load(first).get(WarpState.Kind.PERMANENT) == 13
                && PlayerWarp.load(first).counter() == 19, "Low-level permanent decrement and counter");
            dispatcher.execute("tc warp TC4Audit set +6 TEMP", source);
            dispatcher.execute("tc warp TC4Audit set 4", source);
            // set +6 TEMP writes temporary warp; set 4 with no kind must land in the sticky
            // bucket.
            require(PlayerWarp.load(first).get(WarpState.Kind.TEMPORARY) == 6
                && PlayerWarp.load(first).get(WarpState.Kind.STICKY) == 4, "Bucket selection");
            // Unknown aspect and research names return 0 instead of throwing.
            require(dispatcher.execute("tc aspect TC4Audit unknown 1", source) == 0
                && dispatcher.execute("tc research TC4Audit unknown", source) == 0,
                "Unknown identifiers fail");
            // Each of these must throw a syntax exception: a zero amount, add above 100, a
            // negative set, and a non-numeric value.
            for (String command : new String[] {"tc aspect TC4Audit aer 0", "tc warp TC4Audit add 101",
                "tc warp TC4Audit set -1", "tc warp TC4Audit set 1x"})
            {
                boolean rejected = false;
                try
                {
                    dispatcher.execute(command, source);
                }
                catch (CommandSyntaxException expected)
                {
                    rejected = true;
                }
                require(rejected, "Original numeric bound: " + command);
            }
            boolean denied = false;
            try
            {
                // Level 1 fails the alias's level-2 requirement, so the dispatcher treats the
                // literal as unknown and throws a syntax exception.
                dispatcher.execute("tc help", source.withPermission(1));
            }
            catch (CommandSyntaxException expected)
            {
                denied = true;
            }
            require(denied, "Operator level2 required");
            require(dispatcher.execute("tc debug all TC4Audit", source) == 1, "Debug grants research and aspects");
            // Every research key in every category must be completed after debug all.
            for (ResearchCategoryList category : ResearchCategories.researchCategories.values())
            {
                for (ResearchItem research : category.research.values())
                {
                    require(ResearchProgress.completed(first.getPersistentData())
                        .contains(research.key), "Debug research " + research.key);
                }
            }
            for (Aspect aspect : Aspect.aspects.values())
            {
                // Every registered aspect must hold at least 100 points.
                require(ResearchKnowledge.points(first.getPersistentData(), aspect.getTag()) >= 100,
                    "Debug aspect " + aspect.getTag());
            }
            // Each partial input maps to one suggestion that must appear among the completions;
            // inputs ending in a space ask for the next word.
            for (Map.Entry<String, String> input : Map.of(
                "tc ", "research",
                "tc research TC4Audit RES", "RESEARCHER1",
                "tc aspect TC4Audit a", "aer",
                "tc warp TC4Audit set 1 ", "PERM",
                "tc research ", "TC4Audit").entrySet())
            {
                // Parsing first and then asking for completions runs the suggest provider; get()
                // blocks until the future completes.
                Suggestions suggestions = dispatcher.getCompletionSuggestions(
                    dispatcher.parse(input.getKey(), source)).get();
                require(suggestions.getList().stream()
                    .anyMatch(v -> v.getText().equals(input.getValue())),
                    "Argument completion " + input.getKey() + " -> " + suggestions);
            }
            String result = "PASS: actual server dispatcher, all aliases/actions, named player and selector, "
                + "research warp and reset, numeric bounds, independent players, permissions\n";
            Files.writeString(Path.of("command-audit.txt"), result);
            System.out.print("TC4_COMMAND_AUDIT " + result);
        }
        catch (Exception ex)
        {
            // Wraps other failures, such as an IOException from writing the file or a syntax
            // exception from an unexpected rejection.
            throw new IllegalStateException("Legacy command audit failed", ex);
        }
        finally
        {
            // Runs after success or failure, so the fake players are always taken out of the live
            // list before the halt.
            players.remove(first);
            players.remove(second);
            server.halt(false);
        }
    }
}

package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import thaumcraft.api.aspects.Aspect;

/** The commands and admin jobs, run as the single player types them, on a server set up by its config file. */
class CommandsTest {
    /** The admin's common config, written before the server starts: easy research, a lower aspect cap. */
    @BeforeAll
    static void start() throws IOException {
        Path game = Files.createTempDirectory("tc4modern-commands");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/tc4modern-common.toml"), """
                [Research]
                # easy: research is bought with aspect points
                research_difficulty = -1
                aspect_total_cap = 50
                """);
        System.setProperty("standin.gameDir", game.toString());
        Launcher.start(true);
    }

    /** Every test starts with a player who knows nothing and holds nothing. */
    @BeforeEach
    void reset() {
        Play.forgetAll();
    }

    static Set<String> completed() {
        return ResearchProgress.completed(Play.player().getPersistentData());
    }

    static int points(String aspect) {
        return ResearchKnowledge.points(Play.player().getPersistentData(), aspect);
    }

    static String lastMessage() {
        List<?> chat = Play.player().standinChat;
        return chat.isEmpty() ? "" : ((net.minecraft.network.chat.Component) chat.get(chat.size() - 1)).getString();
    }

    /** {@code /tc4dev research <key>} completes the node with all of its prerequisites. */
    @Test
    void devResearchCompletesPrerequisites() {
        assertFalse(completed().contains("NITOR"));
        Launcher.command("tc4dev research NITOR");
        assertTrue(completed().contains("NITOR"), completed().toString());
        assertTrue(completed().size() > 1, "prerequisites granted: " + completed());
    }

    /** {@code /tc4} discovers every aspect, fills the pools to the cap, combines two aspects and lists the pools. */
    @Test
    void knowledgeCommandsDiscoverGiveCombineList() {
        Launcher.command("tc4 discover_aspects");
        assertEquals(Aspect.aspects.size(), ResearchKnowledge.load(Play.player().getPersistentData()).getAspectsDiscovered("current").size());
        assertEquals(0, points("lux"));
        Launcher.command("tc4 give_aspects");
        assertEquals(50, points("lux"), "the configured cap");
        Launcher.command("tc4 combine aer ignis");
        assertEquals(49, points("aer"));
        assertEquals(49, points("ignis"));
        assertEquals(51, points("lux"));
        Launcher.command("tc4 aspects");
        assertTrue(lastMessage().contains("lux: 51"), lastMessage());
    }

    /** The {@code /thaumcraft} tree (and its aliases) grants and resets research, adds aspects and warp, suggests, scans all items. */
    @Test
    void legacyCommandsEditKnowledgeAndWarp() throws Exception {
        Launcher.command("thaumcraft research Dev RESEARCHER2");
        assertTrue(completed().containsAll(List.of("RESEARCHER1", "RESEARCHER2")), completed().toString());
        Launcher.command("thaum aspect @s ignis 5");
        assertEquals(5, points("ignis"));
        int warp = PlayerWarp.load(Play.player()).get(WarpState.Kind.PERMANENT);
        Launcher.command("tc warp Dev add 3 PERM");
        assertEquals(warp + 3, PlayerWarp.load(Play.player()).get(WarpState.Kind.PERMANENT));
        Launcher.command("thaumcraft research Dev reset");
        assertFalse(completed().contains("RESEARCHER1"));
        var dispatcher = Launcher.server().getCommands().getDispatcher();
        var suggestions = dispatcher.getCompletionSuggestions(dispatcher.parse("thaumcraft research Dev RESEARCHE",
                Play.player().createCommandSourceStack())).get().getList().stream().map(s -> s.getText()).toList();
        assertEquals(List.of("RESEARCHER1", "RESEARCHER2"), suggestions);
        Launcher.command("thaumcraft debug scanitems");
        assertTrue(ResearchKnowledge.isScanned(Play.player().getPersistentData().getCompound(ResearchKnowledge.KEY), "minecraft:dirt"));
        assertTrue(points("terra") > 0, "scans award points");
    }

    /** {@code /locate structure tc4modern:<id>} searches candidate chunks over ticks and reports a verified find. */
    @Test
    void locateFindsStructure() {
        Launcher.command("locate structure tc4modern:obsidian_totem");
        for (int i = 0; i < 2000 && !lastMessage().startsWith("Found") && !lastMessage().startsWith("No intact")
                && !lastMessage().contains("failed"); i++) {
            Play.tick(1);
        }
        assertTrue(lastMessage().startsWith("Found tc4modern:obsidian_totem at ["), lastMessage());
    }

    /** The config file's research rules hold: easy difficulty buys research with points from the book. */
    @Test
    void configFileSetsResearchRules() {
        Launcher.command("tc4 give_aspects");
        Play.hold(new ItemStack(TC4Modern.THAUMONOMICON.get()));
        Play.use();
        Play.tick(2);
        var screen = assertInstanceOf(ThaumonomiconScreen.class, Launcher.client().screen);
        assertEquals(-1, ClientKnowledge.researchDifficulty(), "rules sent to the client");
        screen.mouseClicked(screen.getGuiLeft() - 12, screen.getGuiTop() + 12, 0);
        for (int i = 0; i < 4; i++) {
            screen.keyPressed(264, 0, 0);
        }
        // RESEARCHER1 (column 0, row 4, costs cognitio, sensus and ordo 3 each) now shows at (140, 51 + 4 * 24).
        screen.mouseClicked(screen.getGuiLeft() + 148, screen.getGuiTop() + 155, 0);
        Play.tick(2);
        assertTrue(completed().contains("RESEARCHER1"), "bought");
        assertEquals(47, points("cognitio"));
        assertEquals(0, Play.player().getInventory().countItem(TC4Modern.RESEARCH_NOTES.get()), "no notes in easy mode");
    }

    /** Data the pack maker ships drives the game: the repairable item tag decides what the repair enchantment mends. */
    @Test
    void repairableTagDecidesWhatIsMended() {
        var repair = Play.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(BasicsEnchantments.REPAIR);
        ItemStack tagged = new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id("thaumium_sword")));
        ItemStack untagged = new ItemStack(Items.IRON_SWORD);
        for (ItemStack sword : List.of(tagged, untagged)) {
            sword.enchant(repair, 2);
            sword.setDamageValue(10);
        }
        ItemStack wand = new ItemStack(TC4Modern.BASIC_WAND.get());
        for (Aspect primal : Aspect.getPrimalAspects()) {
            WandData.add(wand, primal, 25, true);
        }
        var inventory = Play.player().getInventory();
        inventory.setItem(1, tagged);
        inventory.setItem(2, untagged);
        inventory.setItem(3, wand);
        Play.tick(41);
        assertTrue(tagged.getDamageValue() < 10, "a tagged item is mended");
        assertEquals(10, untagged.getDamageValue(), "an untagged one is not");
    }

    /** Bad input is refused with a message and changes nothing: unknown keys, players and aspects, malformed numbers. */
    @Test
    void commandsRefuseBadInput() {
        Launcher.command("tc4dev research NOSUCH");
        assertEquals("Unknown research NOSUCH", lastMessage());
        Launcher.command("thaumcraft research Nobody all");
        assertTrue(lastMessage().contains("Nobody"), lastMessage());
        Launcher.command("thaumcraft aspect Dev nosuch 5");
        assertTrue(lastMessage().contains("nosuch"), lastMessage());
        int before = Play.player().standinChat.size();
        Launcher.command("thaumcraft aspect Dev ignis 5x");
        Launcher.command("thaumcraft warp Dev set 101");
        assertEquals(before + 2, Play.player().standinChat.size(), "a syntax error each: " + lastMessage());
        assertEquals(0, points("ignis"));
        assertEquals(completed(), ResearchProgress.completed(new net.minecraft.nbt.CompoundTag()), "no research granted");
    }
}

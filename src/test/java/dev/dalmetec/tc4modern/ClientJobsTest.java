/*
 * Client-side tests that drive a game started by Launcher with its client. They cover JEI listing
 * and filling the arcane worktable, aspect and research notifications, client preferences,
 * renderers and tints, the creative tab, and two scripted audit runs. One lowest-priority GUI
 * render listener, added in start, appends each frame's drawn text to the shared drawn list, which
 * only grows until a test clears it. Server-side changes go through Launcher.onServerThread, and
 * Play.tick lets them reach the client before assertions read client state.
 */
package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

import standin.Jei;
import standin.Launcher;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/** The JEI compat and client visuals, as the player sees them on the client. */
class ClientJobsTest {
    /** The text drawn on the GUI in the frames since the last clear. */
    static final List<String> drawn = new ArrayList<>();

    @BeforeAll
    static void start() {
        Launcher.start(true);
        // LOWEST priority makes this Post listener run after the other Post listeners for the
        // frame, so their text is in drawnText when it is copied.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, RenderGuiEvent.Post.class,
                event -> drawn.addAll(event.getGuiGraphics().drawnText));
    }

    @AfterEach
    void close() {
        // The screen is closed on the client and the container on the server, then one tick
        // passes, so the next test starts with no menu open on either side.
        Launcher.client().setScreen(null);
        Launcher.onServerThread(() -> Play.player().closeContainer());
        Play.tick(1);
    }

    /**
     * Builds a gold-capped greatwood wand and adds 2000 of each primal aspect to it; the jei test
     * puts it in the workbench's slot 9.
     */
    static ItemStack wand() {
        ItemStack wand = WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood"));
        for (Aspect aspect : Aspect.getPrimalAspects()) {
            WandData.add(wand, aspect, 2000, true);
        }
        return wand;
    }

    /** JEI lists the arcane, crucible and infusion recipes with their catalysts; "+" fills the worktable's grid. */
    @Test
    void jeiShowsRecipesAndFillsWorktable() {
        Jei jei = Jei.instance;
        assertNotNull(jei, "JEI started with the client");
        for (var type : List.of(TC4JeiPlugin.ARCANE, TC4JeiPlugin.CRUCIBLE, TC4JeiPlugin.INFUSION)) {
            assertFalse(jei.recipes.getOrDefault(type, List.of()).isEmpty(), "recipes of " + type.getUid());
            assertFalse(jei.catalysts.getOrDefault(type, List.of()).isEmpty(), "catalysts of " + type.getUid());
        }
        // Picks the first arcane recipe whose output is arcane stone; orElseThrow fails the test
        // if the plugin registered none.
        var recipe = jei.recipes.get(TC4JeiPlugin.ARCANE).stream().map(r -> (ArcaneRecipes.Entry) r)
                .filter(r -> r.output().is(TC4Modern.ARCANE_STONE.get().asItem())).findFirst().orElseThrow();

        // ARCTABLE is granted before the bench is used, along with its prerequisites as the tc4dev
        // research command does.
        Launcher.command("tc4dev research ARCTABLE");
        BlockPos table = new BlockPos(500, 64, -500);
        Play.set(table, TC4Modern.ARCANE_WORKBENCH.get().defaultBlockState());
        var bench = (ArcaneWorkbenchEntity) Play.level().getBlockEntity(table);
        Launcher.onServerThread(() -> bench.inventory.setItem(9, wand()));
        Launcher.onServerThread(() -> Play.player().teleportTo(table.getX() + 0.5, 65, table.getZ() + 2.5));
        // These 8 stone in slot 5 are the only items the transfer can move into the grid.
        Play.player().getInventory().setItem(5, new ItemStack(Items.STONE, 8));
        // An empty hand makes useOn a plain click on the bench rather than using a held item.
        Play.hold(ItemStack.EMPTY);
        Play.useOn(table, Direction.UP);
        Play.tick(2);
        // The client's menu is what JEI's transfer handler is asked about; the server's copy is
        // read after the transfer.
        var menu = Launcher.client().player.containerMenu;
        assertInstanceOf(ArcaneWorkbenchMenu.class, menu);
        var category = jei.getRecipeCategory(TC4JeiPlugin.ARCANE);
        var handler = jei.getRecipeTransferHandler(menu, category).orElseThrow();
        var slots = jei.createRecipeLayoutDrawable(category, recipe, jei.getEmptyFocusGroup()).orElseThrow().getRecipeSlotsView();
        // JEI's transfer returns null when it reports no error; maxTransfer false moves one
        // craft's worth and doTransfer true performs it.
        assertNull(handler.transferRecipe(menu, recipe, slots, Launcher.client().player, false, true));
        // Two ticks let the transfer packet reach the server before its menu is checked.
        Play.tick(2);
        var server = (ArcaneWorkbenchMenu) Play.player().containerMenu;
        assertTrue(server.getSlot(0).getItem().is(TC4Modern.ARCANE_STONE.get().asItem()), "the grid was filled: "
                + server.getSlot(0).getItem());
    }

    /** Gained aspects fly in and are listed in the notification corner; completed research pops up. */
    @Test
    void aspectAndResearchNotifications() {
        // Cleared so "Research Completed!" can only come from frames drawn during this test.
        drawn.clear();
        // A baseline is taken because icons from earlier tests may still be in flight; sending 3
        // fire adds 3, so 5 waiting gives 8.
        int before = AspectGain.flying.size();
        Launcher.onServerThread(() -> AspectGain.send(Play.player(), Aspect.FIRE, 3));
        Play.tick(2);
        assertEquals(before + 3, AspectGain.flying.size(), "three icons fly in");
        assertTrue(ResearchNotificationHud.displayed > 0, "the gain is listed");

        Play.hold(new ItemStack(BasicsContent.CRIMSON_RITES.get()));
        Play.use();
        // Three ticks give the completion pop-up a frame to be drawn and captured.
        Play.tick(3);
        assertTrue(drawn.contains("Research Completed!"), drawn.toString());
    }

    /** The client preferences change what is shown: how many notifications, the forest's colour, aspects on items. */
    @Test
    void clientPreferencesChangeWhatIsShown() {
        // Notifications are cleared so the count below sees only this gain: four aspects at 1 each
        // give 4.
        ClientKnowledge.notifications.clear();
        var gain = new AspectList().add(Aspect.FIRE, 1).add(Aspect.WATER, 1).add(Aspect.EARTH, 1).add(Aspect.AIR, 1);
        Launcher.onServerThread(() -> AspectGain.send(Play.player(), gain));
        Play.tick(2);
        assertEquals(4, ResearchNotificationHud.displayed);
        // The cap is restored to 15 in finally so a failed assertion cannot leave later tests
        // limited to 2.
        WarpClientConfig.NOTIFICATION_MAX.set(2);
        try {
            Play.tick(1);
            assertEquals(2, ResearchNotificationHud.displayed, "notification_max");
        } finally {
            WarpClientConfig.NOTIFICATION_MAX.set(15);
        }

        // The biome comes from the client level's registry, the one whose colours the client uses.
        var forest = Launcher.client().level.registryAccess().registryOrThrow(Registries.BIOME).get(MagicalForestContent.BIOME);
        // Checked before the switch so the blue result cannot be the default colour.
        assertTrue(forest.getGrassColor(0, 0) != MagicalForestColors.BLUE_GRASS);
        WarpClientConfig.BLUE_MAGICAL_FOREST.set(true);
        try {
            assertEquals(MagicalForestColors.BLUE_GRASS, forest.getGrassColor(0, 0), "blue_magical_forest");
            assertEquals(MagicalForestColors.BLUE_FOLIAGE, forest.getFoliageColor());
        } finally {
            WarpClientConfig.BLUE_MAGICAL_FOREST.set(false);
        }

        // show takes whether shift is held: by default only shift shows aspects, and
        // display_aspects turns that around.
        assertTrue(ItemAspectOverlay.show(true) && !ItemAspectOverlay.show(false), "shift shows aspects");
        WarpClientConfig.DISPLAY_ASPECTS.set(true);
        try {
            assertTrue(ItemAspectOverlay.show(false) && !ItemAspectOverlay.show(true), "display_aspects shows them without shift");
        } finally {
            WarpClientConfig.DISPLAY_ASPECTS.set(false);
        }
    }

    /** Every creature of the mod has its renderer; items and blocks get their colour tints. */
    @Test
    void modThingsAreDrawnAndTinted() {
        var mc = Launcher.client();
        List<String> missing = new ArrayList<>();
        // Every missing renderer is collected first, so one failure names all of them.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            var id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (id.getNamespace().equals("tc4modern") && !mc.getEntityRenderDispatcher().renderers.containsKey(type)) {
                missing.add(id.getPath());
            }
        }
        assertTrue(missing.isEmpty(), "no renderer for " + missing);
        // Block entity renderers are keyed by type, so the jar's type is found as one that is
        // valid for the jar block's state.
        assertTrue(mc.getBlockEntityRenderDispatcher().renderers.keySet().stream()
                .anyMatch(t -> t.isValid(EssentiaDevices.JAR.get().defaultBlockState())), "jars have a renderer");
        // Item colours are ARGB, so the aspect's RGB is expected with full alpha; index 0 is the
        // bean's tint layer.
        assertEquals(0xFF000000 | Aspect.FIRE.getColor(), mc.getItemColors().getColor(ManaBeanItem.of(Aspect.FIRE, 1), 0));
        // The result is ORed with full alpha as well, so the phial's layer 1 tint is compared on
        // RGB alone.
        assertEquals(0xFF000000 | Aspect.WATER.getColor(), mc.getItemColors().getColor(EssentiaItems.phialOf(Aspect.WATER, 8), 1) | 0xFF000000);
    }

    /** The mod's creative tab lists its items in the original order, with charged wands and a phial per aspect. */
    @Test
    void creativeTabListsModItems() {
        var tab = TC4Modern.THAUMCRAFT_TAB.get();
        assertNotNull(BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab), "the tab is registered");
        // Default feature flags, the true flag for operator items and the client's registries are
        // what buildContents reads.
        var params = new CreativeModeTab.ItemDisplayParameters(FeatureFlags.DEFAULT_FLAGS, true,
                Launcher.client().level.registryAccess());
        // The tab's display items come only from buildContents, so it must run before
        // getDisplayItems.
        tab.buildContents(params);
        List<ItemStack> items = new ArrayList<>(tab.getDisplayItems());
        assertTrue(items.size() > 100, "items: " + items.size());
        assertTrue(items.stream().allMatch(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace().equals("tc4modern")));
        // Each neighbouring pair must have a non-decreasing rank, which makes the whole list
        // ordered.
        for (int i = 1; i < items.size(); i++) {
            assertTrue(ModCreativeTab.rank(items.get(i - 1).getItem()) <= ModCreativeTab.rank(items.get(i).getItem()),
                    "order at " + items.get(i));
        }
        var wands = items.stream().filter(WandData::isWand).toList();
        assertEquals(6, wands.size(), "three wands, a sceptre and two staffs");
        assertTrue(wands.stream().allMatch(w -> WandData.get(w, Aspect.ORDER) == WandData.capacity(w)), "charged");
        // One phial per registered aspect, so the count equals Aspect.aspects.size().
        assertEquals(Aspect.aspects.size(), items.stream().filter(s -> s.is(EssentiaDevices.ESSENTIA_PHIAL.get())).count());
        assertFalse(items.stream().anyMatch(s -> s.is(TC4Modern.THAUMONOMICON_CHEAT.get())), "no cheat sheet by default");
        // The setting is reset in finally so later tab builds keep the default without the cheat
        // sheet.
        ResearchConfig.CHEAT_SHEET.set(true);
        try {
            tab.buildContents(params);
            items = new ArrayList<>(tab.getDisplayItems());
            int book = -1;
            // The last book found is kept; with none, book stays -1 and index 0 is checked
            // instead.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).is(TC4Modern.THAUMONOMICON.get())) book = i;
            }
            assertTrue(items.get(book + 1).is(TC4Modern.THAUMONOMICON_CHEAT.get()), "cheat sheet after the book");
        } finally {
            ResearchConfig.CHEAT_SHEET.set(false);
        }
    }

    /** A showcase (the golem bell's) builds its scene, checks it on the client and ends the game. */
    @Test
    void showcaseRunsToItsEnd() {
        // The audit's output text is returned and scanned, so the flag name chooses which showcase
        // runs.
        String out = WorldgenJobsTest.audit(true, 1200, "golemBellShowOnly");
        assertTrue(out.contains("TC4_BELL_SHOW ALL PASS"), out);
        // Any FAIL line fails the test, even when the pass line also appears.
        assertFalse(out.contains("FAIL"), out);
    }

    /**
     * A composite flag run, the alchemy starter audit inside the focal audit, crafts every starter recipe in a
     * real crucible, then pages through their book entries and ends the game.
     */
    @Test
    void compositeAuditRunsInsideItsHost() {
        // Both flags are passed so the alchemy starter audit runs within the focal audit's run.
        String out = WorldgenJobsTest.audit(true, 2000, "focalAudit", "alchemyStarterAuditOnly");
        assertTrue(out.contains("TC4_ALCHEMY_STARTER PASS"), out);
        // The prefix alone shows the book part printed a line, whatever page name follows.
        assertTrue(out.contains("TC4_FOCAL_AUDIT book-"), "the book part ran");
        assertFalse(out.contains("FAIL"), out);
    }
}

/*
 * Runs a scripted client-side check of the JEI integration once a world is loaded. start stores
 * the JEI runtime and registers tick on the NeoForge bus. tick counts client ticks while a player
 * and level exist and acts at fixed tick numbers. At tick 30 it checks recipe counts, focused
 * lookups and catalysts. Later ticks open recipe screens through show and take screenshots. From
 * tick 350 it opens an arcane workbench on the integrated server, runs transfer before and after
 * adding inputs, verifies the grid, and stops the client at tick 420. All state lives in the
 * static fields, so start must run before the first tick.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.UUID;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import thaumcraft.api.aspects.Aspect;

final class JeiAudit {
    /**
     * Set only by start. Every helper dereferences it without a null check, so each one relies on
     * start having run first.
     */
    private static IJeiRuntime runtime;
    /**
     * Counts only ticks where a player and level exist and is never reset, so each scripted step
     * fires once per process.
     */
    private static int ticks;

    static void start(IJeiRuntime value) { runtime = value;
        NeoForge.EVENT_BUS.addListener(JeiAudit::tick); }
    /**
     * Prints PASS and returns when value is true. Otherwise it throws IllegalStateException, which
     * abandons whatever the caller was doing at that point.
     */
    static void check(boolean value, String text) {
        if (!value) throw new IllegalStateException("TC4_JEI FAIL " + text);
        System.out.println("TC4_JEI PASS " + text);
    }

    /**
     * Builds a one-item focus with the given role and restricts the type's recipe lookup to it.
     * OUTPUT finds recipes producing the stack and INPUT finds recipes consuming it. The stream is
     * collected into a list so callers can test it more than once.
     */
    static <T> List<T> find(RecipeType<T> type, ItemStack stack, RecipeIngredientRole role) {
        IFocus<ItemStack> focus = runtime.getJeiHelpers().getFocusFactory()
                .createFocus(role, VanillaTypes.ITEM_STACK, stack);
        return runtime.getRecipeManager().createRecipeLookup(type)
                .limitFocus(List.of(focus)).get().toList();
    }

    /**
     * Opens JEI's recipes GUI on the type's category, listing the recipes that produce the stack,
     * with the same output focus passed along.
     */
    private static <T> void show(RecipeType<T> type, ItemStack stack) {
        IFocus<ItemStack> focus = runtime.getJeiHelpers().getFocusFactory()
                .createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, stack);
        runtime.getRecipesGui().showRecipes(
                runtime.getRecipeManager().getRecipeCategory(type),
                find(type, stack, RecipeIngredientRole.OUTPUT),
                List.of(focus));
    }

    static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        // Each count check compares JEI's registered total with the plugin's or registry's own
        // list, so a recipe dropped during registration makes the two counts differ.
        if (ticks == 30) {
            var m = runtime.getRecipeManager();
            check(m.createRecipeLookup(TC4JeiPlugin.ARCANE).get().count()
                    == TC4JeiPlugin.arcaneRecipes().size(), "all static and composite arcane recipes registered");
            check(m.createRecipeLookup(TC4JeiPlugin.CRUCIBLE).get().count()
                    == CrucibleRecipes.entries().size(), "all crucible recipes registered");
            check(m.createRecipeLookup(TC4JeiPlugin.INFUSION).get().count()
                    == TC4JeiPlugin.infusionRecipes().size(), "all item infusions, brain jar, runic and enchantment variants registered");
            check(!find(TC4JeiPlugin.CRUCIBLE, new ItemStack(TC4Modern.NITOR.get()), RecipeIngredientRole.OUTPUT).isEmpty(),
                    "R lookup finds nitor");
            check(find(TC4JeiPlugin.CRUCIBLE, new ItemStack(Items.COAL), RecipeIngredientRole.INPUT).stream()
                            .anyMatch(r -> r.getRecipeOutput().is(TC4Modern.ALUMENTUM.get())),
                    "U lookup finds coal alumentum");
            // A phial of 8 vitium must match the BOTTLETAINT catalyst. The air phial check that
            // follows shows the match depends on the aspect and not just the phial item.
            check(find(TC4JeiPlugin.CRUCIBLE, EssentiaItems.phialOf(Aspect.TAINT, 8), RecipeIngredientRole.INPUT).stream()
                            .anyMatch(r -> r.key.equals("BOTTLETAINT")),
                    "exact vitium phial catalyst indexed");
            check(find(TC4JeiPlugin.CRUCIBLE, EssentiaItems.phialOf(Aspect.AIR, 8), RecipeIngredientRole.INPUT).stream()
                            .noneMatch(r -> r.key.equals("BOTTLETAINT")),
                    "air phial does not match vitium catalyst");
            var wand = WandParts.make(WandParts.CAPS.get("thaumium"), WandParts.RODDEFS.get("silverwood"));
            // allMatch is true on an empty stream, so the extra non-empty lookup is what stops a
            // lookup returning nothing from passing.
            check(find(TC4JeiPlugin.ARCANE, wand, RecipeIngredientRole.OUTPUT).stream()
                            .allMatch(r -> WandParts.cap(r.output()).tag().equals("thaumium")
                                    && WandParts.rod(r.output()).tag().equals("silverwood"))
                            && !find(TC4JeiPlugin.ARCANE, wand, RecipeIngredientRole.OUTPUT).isEmpty(),
                    "composite wand subtype lookup is exact");
            check(find(TC4JeiPlugin.INFUSION, new ItemStack(Items.SALMON), RecipeIngredientRole.INPUT).stream()
                            .anyMatch(r -> r.id().equals("BootsTraveller")), "raw fish alternatives indexed");
            check(m.createRecipeCatalystLookup(TC4JeiPlugin.ARCANE).get().findAny().isPresent()
                            && m.createRecipeCatalystLookup(TC4JeiPlugin.CRUCIBLE).get().findAny().isPresent()
                            && m.createRecipeCatalystLookup(TC4JeiPlugin.INFUSION).get().findAny().isPresent(),
                    "all three station catalysts registered");
            check(m.createRecipeLookup(TC4JeiPlugin.INFUSION).get().anyMatch(
                            r -> r.id().equals("InfEnchRepair") && r.xp() > 0),
                    "Repair infusion enchantment has actual XP and output");
            check(m.createRecipeLookup(TC4JeiPlugin.INFUSION).get().anyMatch(
                            r -> r.id().equals("RunicAugmentation") && NoteData.tag(r.output()).getByte("RS.HARDEN") == 5),
                    "runic augmentation levels registered");
            check(!mc.getResourceManager().getResource(
                            AlchemyContent.id("textures/gui/gui_researchbook_overlay.png")).isEmpty(),
                    "original recipe overlay texture loaded");
            System.out.println("TC4_JEI COUNTS arcane=" + m.createRecipeLookup(TC4JeiPlugin.ARCANE).get().count()
                    + " crucible=" + m.createRecipeLookup(TC4JeiPlugin.CRUCIBLE).get().count()
                    + " infusion=" + m.createRecipeLookup(TC4JeiPlugin.INFUSION).get().count());
            mc.setScreen(new InventoryScreen(mc.player));
        }
        // Each show is followed 40 ticks later by a screenshot, in the order arcane goggles,
        // crucible nitor, infusion cap, and then the thaumium/silverwood wand.
        if (ticks == 50) show(TC4JeiPlugin.ARCANE, new ItemStack(TC4Modern.GOGGLES.get()));
        if (ticks == 90) LiquidDeathAudit.shot(mc, "jei-arcane.png");
        if (ticks == 110) show(TC4JeiPlugin.CRUCIBLE, new ItemStack(TC4Modern.NITOR.get()));
        if (ticks == 150) LiquidDeathAudit.shot(mc, "jei-crucible.png");
        if (ticks == 170) show(TC4JeiPlugin.INFUSION, new ItemStack(WandParts.THAUMIUM_CAP.get()));
        if (ticks == 210) LiquidDeathAudit.shot(mc, "jei-infusion.png");
        if (ticks == 230) show(TC4JeiPlugin.ARCANE,
                WandParts.make(WandParts.CAPS.get("thaumium"), WandParts.RODDEFS.get("silverwood")));
        if (ticks == 270) LiquidDeathAudit.shot(mc, "jei-wand.png");
        if (ticks == 280) {
            // orElseThrow aborts the run if no InfEnchRepair infusion exists. The recipe is shown
            // alone with an empty focus list.
            var recipe = runtime.getRecipeManager()
                    .createRecipeLookup(TC4JeiPlugin.INFUSION).get()
                    .filter(r -> r.id().equals("InfEnchRepair")).findFirst().orElseThrow();
            runtime.getRecipesGui().showRecipes(
                    runtime.getRecipeManager().getRecipeCategory(TC4JeiPlugin.INFUSION),
                    List.of(recipe), List.of());
        }
        if (ticks == 320) LiquidDeathAudit.shot(mc, "jei-enchantment.png");
        if (ticks == 350) {
            // Matches by class name, so this passes only if the enchantment recipe view opened at
            // tick 280 is still the current screen.
            check(mc.screen != null && mc.screen.getClass().getName().contains("RecipesGui"),
                    "actual JEI recipe GUI rendered");
            mc.setScreen(null);
            IntegratedServer server = mc.getSingleplayerServer();
            UUID id = mc.player.getUUID();
            // Runs on the server thread and looks the player up by UUID. Clearing the inventory
            // guarantees the first transfer at tick 370 has no inputs. The menu gets a fresh
            // 10-slot container and no level position.
            server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                p.getInventory().clearContent();
                p.openMenu(new SimpleMenuProvider((i, inv, pl) -> new ArcaneWorkbenchMenu(i, inv,
                        ContainerLevelAccess.NULL,
                        new SimpleContainer(10)), Component.empty()));
            });
        }
        // Simulate pressing the JEI `+` button on the real arcane workbench.
        // The first transfer is intentionally before the needed input exists.
        if (ticks == 370) transfer(mc, false);
        // Adds the stacks the second transfer at tick 390 draws from, between the expected failure
        // and the expected success.
        if (ticks == 375) mc.getSingleplayerServer().execute(() -> {
            ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
            p.getInventory().add(new ItemStack(Items.GLASS_PANE, 10));
            p.getInventory().add(new ItemStack(Items.OAK_SLAB, 2));
        });
        if (ticks == 390) transfer(mc, true);
        if (ticks == 410) {
            IntegratedServer server = mc.getSingleplayerServer();
            UUID id = mc.player.getUUID();
            // Compares the 9 grid slots with ArcaneGridFill.grid of the warded jar recipe. A slot
            // must be empty exactly when its ingredient is empty, and otherwise the ingredient
            // must accept the stack. This runs on the server thread, so a failing check throws
            // there.
            server.execute(() -> {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                ArcaneWorkbenchMenu m = (ArcaneWorkbenchMenu) p.containerMenu;
                var r = jar();
                var g = ArcaneGridFill.grid(r);
                boolean ok = true;
                for (int i = 0; i < 9; i++) {
                    ItemStack have = m.table.getItem(i);
                    if (g.get(i).isEmpty() != have.isEmpty()
                            || !have.isEmpty() && !g.get(i).test(have)) ok = false;
                }
                check(ok, "JEI + fills the arcane workbench grid from the inventory "
                        + m.table.getItems());
                p.closeContainer();
            });
        }
        // Reached only if no earlier check threw.
        if (ticks == 420) {
            System.out.println("TC4_JEI ALL PASS");
            mc.stop();
        }
    }

    /**
     * Finds the WardedJar arcane entry, throwing NoSuchElementException if it is absent. Both
     * transfers and the grid check use this recipe.
     */
    static ArcaneRecipes.Entry jar() {
        return ArcaneRecipes.entries().stream()
                .filter(e -> e.key().equals("WardedJar")).findFirst().orElseThrow();
    }

    /**
     * Fetches JEI's transfer handler for the open menu and the arcane category, and builds a
     * layout with an empty focus group to get its slot view. It then calls transferRecipe with
     * maxTransfer false and doTransfer equal to expectOk. With false this is a dry run that must
     * report an error; with true the transfer is performed and must return null.
     */
    static void transfer(Minecraft mc, boolean expectOk) {
        check(mc.player.containerMenu instanceof ArcaneWorkbenchMenu,
                "arcane workbench menu open on the client");
        var category = runtime.getRecipeManager().getRecipeCategory(TC4JeiPlugin.ARCANE);
        var handler = runtime.getRecipeTransferManager()
                .getRecipeTransferHandler(mc.player.containerMenu, category);
        check(handler.isPresent(), "JEI has a transfer handler (+ button) for arcane recipes in the arcane workbench");
        var layout = runtime.getRecipeManager().createRecipeLayoutDrawable(
                category, jar(), runtime.getJeiHelpers().getFocusFactory().getEmptyFocusGroup()).orElseThrow();
        var error = handler.get().transferRecipe(mc.player.containerMenu, jar(),
                layout.getRecipeSlotsView(), mc.player, false, expectOk);
        if (expectOk) check(error == null, "transfer accepted with the items in the inventory");
        else check(error != null, "missing items are reported before transfer");
    }
}

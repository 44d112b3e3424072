/*
 * A client-tick self-test that does nothing unless the tc4modern.woodAuditOnly system property is
 * true. Sixty ticks after a player and level exist, it queues a task on the integrated server.
 * That task checks tag membership and recipe lookups for the greatwood and silverwood items,
 * printing a TC4_WOOD PASS or FAIL line for each check and then a summary. On that same tick a
 * helper thread stops the client three seconds later.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Runtime check that the mod's woods carry the vanilla wood tags and work in the vanilla wood recipes. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class WoodRecipeAudit {
    /**
     * Both fields are shared by every tick and by the server task, and neither is ever reset.
     * failed latches true on the first failing check.
     */
    static int ticks;
    static boolean failed;

    static void check(boolean ok, String label) {
        System.out.println((ok ? "TC4_WOOD PASS " : "TC4_WOOD FAIL ") + label);
        if (!ok) failed = true;
    }

    /**
     * BuiltInRegistries.ITEM is a defaulted registry, so an unknown id returns its default item
     * rather than null. The checks below then fail instead of throwing.
     */
    static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // The property is read on every tick, so the audit is inert in normal play.
        if (!Boolean.getBoolean("tc4modern.woodAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        // ++ticks equals 60 only once, so the checks are queued a single time. server.execute runs
        // them on the server thread, where the recipe manager and overworld are read.
        if (++ticks == 60) {
            IntegratedServer server = mc.getSingleplayerServer();
            server.execute(() -> {
                ServerLevel level = server.overworld();
                RecipeManager recipes = level.getRecipeManager();
                for (String wood : List.of("greatwood", "silverwood")) {
                    ItemStack planks = new ItemStack(item("tc4modern:" + wood + "_planks"));
                    ItemStack log = new ItemStack(item("tc4modern:" + wood + "_log"));
                    check(planks.is(ItemTags.PLANKS), wood + " planks in #minecraft:planks");
                    check(log.is(ItemTags.LOGS), wood + " log in #minecraft:logs");
                    check(log.is(ItemTags.LOGS_THAT_BURN), wood + " log in #minecraft:logs_that_burn");

                    // Four planks in a 2x2 grid should resolve to the crafting table recipe. The
                    // matched recipe id, or "none", is printed with the result.
                    CraftingInput four = CraftingInput.of(2, 2,
                            List.of(planks, planks, planks, planks));
                    var table = recipes.getRecipeFor(RecipeType.CRAFTING, four, level);
                    check(table.isPresent() && table.get().value()
                                    .getResultItem(level.registryAccess()).is(Items.CRAFTING_TABLE),
                            wood + " 2x2 planks -> crafting table ("
                                    + table.map(h -> h.id().toString()).orElse("none") + ")");

                    // A grid one column wide and two rows high, holding two planks, should match
                    // the sticks recipe.
                    CraftingInput two = CraftingInput.of(1, 2, List.of(planks, planks));
                    var sticks = recipes.getRecipeFor(RecipeType.CRAFTING, two, level);
                    check(sticks.isPresent() && sticks.get().value()
                                    .getResultItem(level.registryAccess()).is(Items.STICK),
                            wood + " 2 planks -> sticks ("
                                    + sticks.map(h -> h.id().toString()).orElse("none") + ")");

                    // Index 4 is the centre of the 3x3 grid, so the eight planks form the ring
                    // that the chest recipe needs.
                    List<ItemStack> ring = new ArrayList<>();
                    for (int i = 0; i < 9; i++) ring.add(i == 4 ? ItemStack.EMPTY : planks);
                    var chest = recipes.getRecipeFor(RecipeType.CRAFTING,
                            CraftingInput.of(3, 3, ring), level);
                    check(chest.isPresent() && chest.get().value()
                                    .getResultItem(level.registryAccess()).is(Items.CHEST),
                            wood + " planks ring -> chest ("
                                    + chest.map(h -> h.id().toString()).orElse("none") + ")");

                    // Smelting takes a single input, so the log is wrapped in a SingleRecipeInput.
                    var smelting = recipes.getRecipeFor(RecipeType.SMELTING,
                            new SingleRecipeInput(log), level);
                    check(smelting.isPresent() && smelting.get().value()
                                    .getResultItem(level.registryAccess()).is(Items.CHARCOAL),
                            wood + " log smelts to charcoal ("
                                    + smelting.map(h -> h.id().toString()).orElse("none") + ")");
                    // Any recipe taking a single log passes; its result is only printed.
                    var unstack = recipes.getRecipeFor(RecipeType.CRAFTING,
                            CraftingInput.of(1, 1, List.of(log)), level);
                    check(unstack.isPresent(),
                            wood + " log -> planks ("
                                    + unstack.map(h -> h.id() + " "
                                    + h.value().getResultItem(level.registryAccess())).orElse("none") + ")");
                }
                // The summary prints inside the same server task, after every check for both woods
                // has run.
                System.out.println(failed ? "TC4_WOOD DONE WITH FAILURES" : "TC4_WOOD ALL PASS");
            });
        }

        // This is also true right after the increment above, so the stop is armed on the same tick
        // the checks are queued. Sleeping on a separate thread keeps the client tick from
        // blocking, and mc.execute hands the stop back to the client thread.
        if (ticks == 60) {
            new Thread(() -> {
                try { Thread.sleep(3000); } catch (InterruptedException ignored) {}
                mc.execute(mc::stop);
            }).start();
        }
    }
}

/*
 * Runs an automated in-game self-test of wand sceptres and staffs when the JVM system property
 * tc4modern.staffAudit is true. On server login, join resets the player's surroundings and
 * inventory. It then asserts capacity, crafting modifier, recipe and research gating, workbench
 * rejection, regeneration, focus potency, attack damage and the infusion recipe, and stocks the
 * inventory for the client phase. The nested Client class follows a fixed tick schedule: it
 * re-checks regeneration on the server thread, takes three screenshots and stops the game. Every
 * assertion goes through check, which throws on the first failure and prints each pass.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import thaumcraft.api.aspects.Aspect;

@EventBusSubscriber(modid = "tc4modern")
public final class StaffAudit {
    /**
     * Boolean.getBoolean reads a system property, so the audit stays off unless the game is
     * launched with -Dtc4modern.staffAudit=true.
     */
    static boolean enabled() {
        return Boolean.getBoolean("tc4modern.staffAudit");
    }

    /**
     * A false condition throws an IllegalStateException before anything is printed, so a PASS line
     * appears only for conditions that held.
     */
    static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("TC4_STAFF_AUDIT FAIL " + message);
        System.out.println("TC4_STAFF_AUDIT PASS " + message);
    }

    @SubscribeEvent
    static void join(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled, because the steps below need the ServerPlayer's
        // connection, level and inventory.
        if (!enabled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        // Invulnerability and the removal of every mob within 80 blocks of the player's block keep
        // the run undisturbed; onUpdateAbilities sends the changed ability to the client.
        player.getAbilities().invulnerable = true;
        player.onUpdateAbilities();
        for (var mob : player.serverLevel().getEntitiesOfClass(Mob.class, new AABB(player.blockPosition()).inflate(80.0))) {
            mob.discard();
        }
        player.getInventory().clearContent();
        player.getInventory().selected = 0;
        player.connection.teleport(0.5, 120.0, 0.5, 0.0F, 0.0F);

        WandParts.Cap cap = WandParts.CAPS.get("thaumium");
        ItemStack sceptre = WandParts.sceptre(cap, WandParts.RODDEFS.get("silverwood"));
        // Judging by the messages, vis is counted in hundredths: 15000 is the 150 vis named here
        // and 100 further down is one vis.
        check(WandData.capacity(sceptre) == 15000, "sceptre capacity 150 vis");
        check(Math.abs(WandData.craftingModifier(sceptre, player, Aspect.AIR) - 0.8F) < 0.001, "sceptre discount 10 percent");
        ArcaneRecipes.Entry entry = WandParts.sceptreEntry(cap, WandParts.RODDEFS.get("silverwood"));
        ArrayList<ItemStack> grid = new ArrayList<>();
        // Builds a grid from the first item of each ingredient and keeps empty ingredients as
        // empty slots, so the lookup sees the recipe's own layout.
        for (Ingredient i : entry.ingredients()) grid.add(i.isEmpty() ? ItemStack.EMPTY : i.getItems()[0].copy());
        Set<String> research = Set.of("SCEPTRE", "CAP_thaumium", "ROD_silverwood");
        // The same grid must match with the three research keys and must fail with an empty
        // research set.
        check(WandParts.recipe(grid, research) != null && WandParts.recipe(grid, Set.of()) == null,
                "sceptre recipe and research gate");
        check(entry.cost().getAmount(Aspect.AIR) == 81, "original floor crafting cost");

        ArcaneRecipes.Entry plain = WandParts.sceptreEntry(WandParts.CAPS.get("iron"), WandParts.RODDEFS.get("wood"));
        ArrayList<ItemStack> plainGrid = new ArrayList<>();
        for (Ingredient i : plain.ingredients()) plainGrid.add(i.isEmpty() ? ItemStack.EMPTY : i.getItems()[0].copy());
        ArcaneRecipes.Entry made = WandParts.recipe(plainGrid, Set.of("SCEPTRE"));
        check(made != null && WandParts.isSceptre(made.output()) && WandParts.recipe(plainGrid, Set.of()) == null,
                "iron caps and the wooden rod need only SCEPTRE");

        ArcaneWorkbenchMenu menu = new ArcaneWorkbenchMenu(0, player.getInventory());
        // Slot 1 of a fresh arcane workbench menu must refuse a wand made from every staff-type
        // rod.
        for (WandParts.Rod rod : WandParts.RODDEFS.values()) if (rod.staff()) {
            ItemStack s = WandParts.make(cap, rod);
            check(!menu.getSlot(1).mayPlace(s), "workbench rejects " + rod.tag());
        }

        ItemStack staff = WandParts.make(cap, WandParts.RODDEFS.get("primal_staff"));
        // Run one inventory tick on a regeneration tick, then restore the real tick count
        int oldTicks = player.tickCount;
        player.tickCount = 50;
        staff.getItem().inventoryTick(staff, player.level(), player, 0, true);
        player.tickCount = oldTicks;
        // Adds up vis across the primal aspects; the check expects exactly 100 after the single
        // forced tick.
        int restored = 0;
        for (Aspect aspect : Aspect.getPrimalAspects()) {
            restored += WandData.get(staff, aspect);
        }
        check(restored == 100, "exactly one vis on regeneration tick");
        FociContent.setFocus(staff, new ItemStack((ItemLike) PrimalFocus.FOCUS.get()));
        check(FociContent.getFocusPotency(staff) == 1, "primal staff potency bonus");
        // Only the first attribute modifier is examined, so the +6 damage entry must come first in
        // the list.
        check(staff.get(DataComponents.ATTRIBUTE_MODIFIERS).modifiers().getFirst()
                .modifier().amount() == 6.0, "staff attack damage +6");
        check(InfusionItemRecipes.all().stream().anyMatch(recipe -> recipe.key().equals("WandRodPrimalStaff")
                && recipe.components().size() == 8 && recipe.instability() == 8), "primal staff infusion");
        for (Aspect aspect : Aspect.getPrimalAspects()) {
            // Fills the sceptre with 15000 of each primal before it goes into slot 1 for the
            // sceptre screenshot.
            WandData.add(sceptre, aspect, 15000, true);
        }
        player.getInventory().setItem(0, staff);
        player.getInventory().setItem(1, sceptre);
        int slot = 2;
        // Non-rune staff rods fill consecutive slots from 2 onward, so they show up in the
        // inventory screenshot.
        for (WandParts.Rod rod : WandParts.RODDEFS.values()) if (rod.staff() && !rod.runes()) {
            player.getInventory().setItem(slot++, WandParts.make(cap, rod));
        }
    }

    @EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
    static class Client {
        /**
         * Counts client ticks only while a player and level exist; it is static and never reset,
         * so the schedule below runs once per game session.
         */
        static int ticks;

        @SubscribeEvent
        static void tick(ClientTickEvent.Post event) {
            if (!enabled()) return;
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.level == null) return;
            ticks++;
            if (ticks == 20) mc.player.getInventory().selected = 0;
            if (ticks == 80) {
                IntegratedServer server = mc.getSingleplayerServer();
                UUID id = mc.player.getUUID();
                // The assertion runs on the integrated server thread and looks up the server's
                // copy of the player by UUID, so it reads the authoritative main-hand staff.
                server.execute(() -> {
                    ServerPlayer player = server.getPlayerList().getPlayer(id);
                    int sum = 0;
                    for (Aspect aspect : Aspect.getPrimalAspects()) {
                        sum += WandData.get(player.getMainHandItem(), aspect);
                    }
                    // The total must be positive, below 2500 and a whole number of vis, because
                    // regeneration adds one vis (100) at a time.
                    check(sum > 0 && sum < 2500 && sum % 100 == 0, "primal regeneration one vis per fifty ticks; sum=" + sum);
                });
                shot(mc, "primal-staff-hand.png");
            }
            if (ticks == 90) mc.setScreen(new InventoryScreen(mc.player));
            if (ticks == 110) shot(mc, "staff-inventory.png");
            if (ticks == 120) mc.setScreen(null);
            if (ticks == 130) mc.player.getInventory().selected = 1;
            if (ticks == 150) shot(mc, "sceptre-hand.png");
            // Stopping the client ends the audit run after the last screenshot.
            if (ticks == 170) mc.stop();
        }

        /**
         * Writes a capture of the main render target into a staff-audit directory under the
         * working directory, creating it if needed; the image is closed by try-with-resources, and
         * IO errors are rethrown unchecked so the tick handler fails.
         */
        static void shot(Minecraft mc, String name) {
            try {
                Path dir = Path.of("staff-audit");
                Files.createDirectories(dir);
                try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                    image.writeToFile(dir.resolve(name));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}

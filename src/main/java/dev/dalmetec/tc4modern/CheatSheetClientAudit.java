/*
 * Drives a scripted client check of the cheat-sheet item that runs only when the
 * tc4modern.cheatSheetClientAuditOnly system property is true, counting client ticks once a player
 * and level exist. At tick 20 it sets up the inventory on the integrated server's thread. At tick
 * 60 it checks the item's baked model and tooltip on the client. At tick 80 it calls
 * LiquidDeathAudit.shot and empties the inventory. At tick 100 it confirms that cleanup and stops
 * the client. The volatile flags carry completion of the server-thread tasks to the client thread,
 * and any failed check throws instead of printing PASS.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class CheatSheetClientAudit {
    /**
     * Counts only ticks where player and level are non-null, so the 20/60/80/100 schedule is
     * measured from joining the world, not from launch.
     */
    static int ticks;
    /**
     * Set on the server thread at the end of the tick-20 task, then read on the client thread at
     * tick 60; volatile makes that write visible across threads.
     */
    static volatile boolean ready;
    static volatile boolean restored;

    static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("TC4_CHEAT_CLIENT FAIL " + message);
        System.out.println("TC4_CHEAT_CLIENT PASS " + message);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.cheatSheetClientAuditOnly")) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) return;
        ticks++;
        // The server and client steps share this UUID; the ServerPlayer is looked up inside each
        // task because server objects belong to the server thread.
        IntegratedServer server = minecraft.getSingleplayerServer();
        UUID id = minecraft.player.getUUID();
        if (ticks == 20) {
            // Runs later on the server thread: the book goes in slot 0, the cheat sheet in slot 1,
            // slot 1 is selected, and broadcastChanges pushes the new contents to the client.
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                player.getInventory().clearContent();
                player.getInventory().setItem(0, new ItemStack(TC4Modern.THAUMONOMICON.get()));
                player.getInventory().setItem(1, new ItemStack(TC4Modern.THAUMONOMICON_CHEAT.get()));
                player.getInventory().selected = 1;
                player.inventoryMenu.broadcastChanges();
                ready = true;
            });
        }
        if (ticks == 60) {
            check(ready, "fixture ready");
            // Selects slot 1 locally and sends the matching packet so that client and server agree
            // on the held item.
            minecraft.player.getInventory().selected = 1;
            minecraft.getConnection().send(new ServerboundSetCarriedItemPacket(1));
            // Makes sure the HUD, and so the hotbar, is drawn for the tick-80 screenshot.
            minecraft.options.hideGui = false;
            ItemStack sheet = new ItemStack(TC4Modern.THAUMONOMICON_CHEAT.get());
            // The item model is resolved with no level or entity and seed 0, and its particle
            // sprite name serves as the identity of the texture it shows.
            BakedModel model = minecraft.getItemRenderer().getModel(sheet, null, null, 0);
            String particle = model.getParticleIcon().contents().name().toString();
            check(model != minecraft.getModelManager().getMissingModel()
                            && particle.equals("tc4modern:items/thaumonomiconcheat"),
                    "cheat sheet renders the original thaumonomiconcheat icon (" + particle + ")");
            List<Component> tip = sheet.getTooltipLines(Item.TooltipContext.of(minecraft.level),
                    minecraft.player, TooltipFlag.NORMAL);
            // Needs at least two lines: the first must equal the plain book's hover name, and the
            // second must be the literal "Cheat Sheet".
            check(tip.size() >= 2
                            && tip.get(0).getString().equals(new ItemStack(TC4Modern.THAUMONOMICON.get())
                                    .getHoverName().getString())
                            && tip.get(1).getString().equals("Cheat Sheet"),
                    "tooltip shows the book name and Cheat Sheet (" + tip.stream()
                            .map(Component::getString).toList() + ")");
        }
        if (ticks == 80) {
            LiquidDeathAudit.shot(minecraft, "cheat-sheet-hotbar.png");
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                player.getInventory().clearContent();
                restored = true;
            });
        }
        if (ticks == 100) {
            // The clear was queued at tick 80, so it has 20 ticks to run before this check.
            check(restored, "inventory restored");
            System.out.println(
                    "TC4_CHEAT_CLIENT ALL PASS original cheat sheet icon and tooltip");
            minecraft.stop();
        }
    }
}

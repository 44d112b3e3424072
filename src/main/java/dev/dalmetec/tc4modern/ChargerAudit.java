/*
 * When the JVM property tc4modern.chargerAudit is true, this builds a fixed test scene at login
 * and then runs a client-tick schedule against it. The scene is a stone floor, an arcane workbench
 * with a wand in slot 9, a vis charge relay directly above the workbench, and an energized node at
 * SOURCE. The login step also checks several recipe definitions. The client schedule runs its
 * world checks on the integrated server through server.execute, samples the open workbench menu,
 * saves screenshots and stops the game at tick 270. Every step assumes the blocks placed at TABLE,
 * TABLE.above() and SOURCE, and needs a singleplayer server.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import thaumcraft.api.aspects.Aspect;

@EventBusSubscriber(modid = "tc4modern")
public final class ChargerAudit {
    /**
     * Boolean.getBoolean is true only when the property's value is "true", ignoring case, so the
     * audit stays off by default.
     */
    static boolean enabled() { return Boolean.getBoolean("tc4modern.chargerAudit"); }

    /**
     * SOURCE is four blocks west of TABLE and two above it, which puts it one block higher than
     * the relay at TABLE.above().
     */
    static final BlockPos TABLE = new BlockPos(0, 120, 5);
    static final BlockPos SOURCE = new BlockPos(-4, 122, 5);

    /**
     * A failing condition throws, so no later step in the same handler or server task runs. Every
     * passing condition prints a PASS line to stdout.
     */
    static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("TC4_CHARGER_AUDIT FAIL " + message);
        System.out.println("TC4_CHARGER_AUDIT PASS " + message);
    }

    /**
     * Runs on the server for the joining player and prepares everything the client schedule later
     * reads.
     */
    @SubscribeEvent static void join(PlayerEvent.PlayerLoggedInEvent event) {
        if (!enabled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        ServerLevel level = player.serverLevel();
        // The player is made creative, flying and invulnerable with an empty inventory, so the
        // inventory and survival state are predictable for the screenshots.
        player.setGameMode(GameType.CREATIVE);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        player.getInventory().clearContent();
        player.getAbilities().invulnerable = true;
        player.onUpdateAbilities();
        // Clear a flat stone test area around the workbench
        for (int x = -10; x <= 10; x++) for (int z = -10; z <= 10; z++) for (int y = -1; y <= 6; y++)
            level.setBlock(TABLE.offset(x, y, z), y == -1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(TABLE, TC4Modern.ARCANE_WORKBENCH.get().defaultBlockState(), 3);
        level.setBlock(TABLE.above(), VisChargeRelay.BLOCK.get().defaultBlockState(), 3);
        level.setBlock(SOURCE, TC4Modern.ENERGIZED_NODE.get().defaultBlockState(), 3);
        // The casts rely on the block entities that the setBlock calls just above created.
        var node = (EnergizedNodeEntity) level.getBlockEntity(SOURCE);
        // Each primal aspect gets 64 in auraBase. The fixed Random(0) seed makes the node's energy
        // setup the same on every run.
        for (var a : Aspect.getPrimalAspects()) node.auraBase.add(a, 64);
        node.energy.setup(node.auraBase, node.nodeType, node.modifier, new java.util.Random(0));
        node.changed();
        var table = (ArcaneWorkbenchEntity) level.getBlockEntity(TABLE);
        // All later wand checks and replacements use workbench slot 9.
        table.inventory.setItem(9, WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood")));
        player.getInventory().setItem(0, new ItemStack(VisChargeRelay.ITEM.get()));
        // Slot 2 is empty after clearContent, so the player's hand is empty.
        player.getInventory().selected = 2;
        player.connection.teleport(3.5, 120, 0.5, 30, 0);
        // orElseThrow aborts the login step if the keyed recipe is absent.
        var entry = ArcaneRecipes.entries().stream().filter(r -> r.key().equals("NodeChargeRelay")).findFirst().orElseThrow();
        var grid = new ArrayList<ItemStack>();
        // The grid takes the first accepted stack of each ingredient and keeps empty cells as
        // ItemStack.EMPTY.
        for (var i : entry.ingredients()) grid.add(i.isEmpty() ? ItemStack.EMPTY : i.getItems()[0].copy());
        // The recipe must match with the VISCHARGERELAY research and must fail with no research.
        check(entry.matches(grid, Set.of("VISCHARGERELAY")) && !entry.matches(grid, Set.of()), "arcane recipe research gate");
        // A total vis cost of 48 equals 3 × 16.
        check(entry.cost().visSize() == 48, "original three aspects16");
        var warding = InfusionItemRecipes.all().stream().filter(r -> r.key().equals("FocusWarding")).findFirst().orElseThrow();
        check(warding.central().get() == Items.NETHER_STAR && warding.components().get(0).get() == AlchemyContent.QUICKSILVER.get(),
                "MCP verified warding nether star and quicksilver");
        // Index 1 is the second infusion component.
        var advanced = InfusionItemRecipes.all().stream().filter(r -> r.key().equals("NodeStabilizerAdv")).findFirst().orElseThrow();
        check(advanced.components().get(1).get() == Items.REDSTONE_BLOCK,
                "MCP verified advanced stabilizer redstone blocks");
    }

    /**
     * The counters are static fields that persist across ticks. ticks counts only ticks with a
     * loaded player and level, so the schedule starts after the world is joined.
     */
    @EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
    static class Client {
        /**
         * lastSeen starts at -1, so the first sample always counts as a change and can never count
         * as a rollback.
         */
        static int ticks, lastSeen = -1, samples, changes, rollbacks;
        @SubscribeEvent static void tick(ClientTickEvent.Post event) {
            if (!enabled()) return;
            var mc = Minecraft.getInstance();
            if (mc.player == null || mc.level == null) return;
            ticks++;
            var server = mc.getSingleplayerServer();
            var playerId = mc.player.getUUID();
            // At tick 20 this discards every mob and item entity within 80 blocks of the table, on
            // the server thread.
            if (ticks == 20) {
                mc.player.getInventory().selected = 2;
                server.execute(() -> {
                    var level = server.overworld();
                    for (var entity : level.getEntitiesOfClass(Mob.class, new AABB(TABLE).inflate(80))) entity.discard();
                    for (var item : level.getEntitiesOfClass(ItemEntity.class, new AABB(TABLE).inflate(80))) item.discard();
                });
            }
            // At tick 80, after the wand has charged naturally, this runs three manual relay
            // ticks. Before each of the first two, the source vis is refilled from visBase so that
            // earlier draining cannot limit the charge. First, each primal is set to 0, and one
            // tick must give exactly 5. Second, each primal is set to capacity − 2, where adding 5
            // would reach capacity + 3, so the result must clamp to capacity. Third, with the wand
            // full, the source's total vis must not change.
            if (ticks == 80) {
                server.execute(() -> {
                    var level = server.overworld();
                    var table = (ArcaneWorkbenchEntity) level.getBlockEntity(TABLE);
                    var relay = (VisChargeRelay.Entity) level.getBlockEntity(TABLE.above());
                    var source = (EnergizedNodeEntity) level.getBlockEntity(SOURCE);
                    check(relay.parent() != null, "native vis network connected");
                    var wand = table.inventory.getItem(9);
                    check(WandData.get(wand, Aspect.AIR) > 0, "native ticking charges workbench wand");
                    for (var a : Aspect.getPrimalAspects()) CustomData.update(DataComponents.CUSTOM_DATA, wand, t -> t.putInt(a.getTag(), 0));
                    // The copy is taken so that the later draining of vis leaves visBase
                    // untouched.
                    source.energy.vis = source.energy.visBase.copy();
                    VisChargeRelay.Entity.tick(level, TABLE.above(), relay.getBlockState(), relay);
                    for (var a : Aspect.getPrimalAspects()) check(WandData.get(wand, a) == 5, "exact five centivis per tick " + a.getTag());
                    for (var a : Aspect.getPrimalAspects()) CustomData.update(DataComponents.CUSTOM_DATA, wand, t -> t.putInt(a.getTag(), WandData.capacity(wand) - 2));
                    source.energy.vis = source.energy.visBase.copy();
                    VisChargeRelay.Entity.tick(level, TABLE.above(), relay.getBlockState(), relay);
                    for (var a : Aspect.getPrimalAspects()) check(WandData.get(wand, a) == WandData.capacity(wand), "capacity clamp " + a.getTag());
                    int before = source.energy.vis.visSize();
                    VisChargeRelay.Entity.tick(level, TABLE.above(), relay.getBlockState(), relay);
                    check(source.energy.vis.visSize() == before, "full wand does not drain source");
                    // A fresh, uncharged wand replaces the tested one, so the live sampling later
                    // starts from a low value.
                    table.inventory.setItem(9, WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood")));
                });
                shot(mc, "charger-connected.png");
            }
            // The client-side block entity must hold a wand in slot 9, which shows that the
            // server's inventory reached the client.
            if (ticks == 90) {
                tooltipWidth(mc);
                var table = (ArcaneWorkbenchEntity) mc.level.getBlockEntity(TABLE);
                check(table != null && WandData.isWand(table.inventory.getItem(9)), "workbench wand synchronized to client BER");
                shot(mc, "workbench-wand-visible.png");
            }
            // The menu is built on table.inventory itself, so the menu slots show the block
            // entity's live contents.
            if (ticks == 100) server.execute(() -> {
                var player = server.getPlayerList().getPlayer(playerId);
                var table = (ArcaneWorkbenchEntity) player.level().getBlockEntity(TABLE);
                player.openMenu(new SimpleMenuProvider((id, inv, p) -> new ArcaneWorkbenchMenu(id, inv,
                        ContainerLevelAccess.create(player.level(), TABLE), table.inventory),
                        Component.translatable("block.tc4modern.arcane_workbench")));
            });
            // Sample the first wand slot of the open menu to watch the client-side charge progress
            if (ticks >= 105 && ticks < 150 && mc.player.containerMenu instanceof ArcaneWorkbenchMenu menu) {
                for (var slot : menu.slots) if (WandData.isWand(slot.getItem())) {
                    int now = WandData.get(slot.getItem(), Aspect.AIR);
                    if (now < lastSeen) {
                        rollbacks++;
                        System.out.println("TC4_CHARGER_ROLLBACK tick=" + ticks + " " + lastSeen + "->" + now);
                    }
                    if (now != lastSeen) changes++;
                    lastSeen = now;
                    samples++;
                    break;
                }
            }
            if (ticks == 140) shot(mc, "charging-workbench.png");
            if (ticks == 150) {
                System.out.println("TC4_CHARGER_LIVE samples=" + samples + " changes=" + changes + " rollbacks=" + rollbacks + " last=" + lastSeen);
                // This needs at least 30 of the possible 45 samples and at least 10 distinct
                // consecutive values.
                check(samples >= 30 && changes >= 10, "open workbench shows the wand charging live");
                check(rollbacks == 0, "client wand amount never rolls back while charging");
                mc.player.closeContainer();
            }
            // The ticks are tested one by one, so the order of these ifs doesn't matter, and tick
            // 180 still fires after tick 160.
            if (ticks == 155) server.execute(() -> server.getPlayerList().getPlayer(playerId).connection.teleport(2.2, 122, 2.5, 45, 40));
            if (ticks == 180) shot(mc, "workbench-wand-close.png");
            // At tick 160, the attunement is saved and loaded into a fresh relay entity to test
            // NBT persistence. Then the source is removed, which leaves 50 ticks before the
            // disconnect check at tick 210.
            if (ticks == 160) {
                server.execute(() -> {
                    var level = server.overworld();
                    var relay = (VisChargeRelay.Entity) level.getBlockEntity(TABLE.above());
                    relay.setShardAttunement(1);
                    var saved = relay.saveWithoutMetadata(level.registryAccess());
                    var loaded = new VisChargeRelay.Entity(TABLE.above(), relay.getBlockState());
                    loaded.loadWithComponents(saved, level.registryAccess());
                    check(loaded.relay.color == 1, "attunement NBT persists");
                    level.removeBlock(SOURCE, false);
                });
            }
            if (ticks == 210) {
                server.execute(() -> {
                    var level = server.overworld();
                    var relay = (VisChargeRelay.Entity) level.getBlockEntity(TABLE.above());
                    // With the source gone, the relay must have no parent, and one manual tick
                    // must leave the wand's air amount unchanged.
                    check(relay.parent() == null, "source removal disconnects charger");
                    var table = (ArcaneWorkbenchEntity) level.getBlockEntity(TABLE);
                    int before = WandData.get(table.inventory.getItem(9), Aspect.AIR);
                    VisChargeRelay.Entity.tick(level, TABLE.above(), relay.getBlockState(), relay);
                    check(WandData.get(table.inventory.getItem(9), Aspect.AIR) == before,
                            "disconnected charger adds no vis");
                });
                shot(mc, "charger-disconnected.png");
            }
            // Ticks 220 and 230 empty the slot on the server and then check that the client copy
            // has become empty.
            if (ticks == 220) server.execute(() -> {
                var level = server.overworld();
                ((ArcaneWorkbenchEntity) level.getBlockEntity(TABLE)).inventory.setItem(9, ItemStack.EMPTY);
            });
            if (ticks == 230) {
                check(((ArcaneWorkbenchEntity) mc.level.getBlockEntity(TABLE)).inventory.getItem(9).isEmpty(),
                        "wand removal synchronized to client BER");
                shot(mc, "workbench-wand-removed.png");
            }
            // Tick 240 removes the relay and puts a fresh wand back, so the screenshot at tick 260
            // shows the workbench without a charger.
            if (ticks == 240) server.execute(() -> {
                var level = server.overworld();
                level.removeBlock(TABLE.above(), false);
                ((ArcaneWorkbenchEntity) level.getBlockEntity(TABLE)).inventory.setItem(9,
                        WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood")));
            });
            if (ticks == 260) shot(mc, "workbench-wand-without-charger.png");
            if (ticks == 270) mc.stop();
        }

        static void tooltipWidth(Minecraft mc) {
            var wand = WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood"));
            int min = Integer.MAX_VALUE, max = 0;
            for (int amount = 1000; amount < 1100; amount += 5) {
                // value is a per-iteration copy because the lambda needs an effectively final
                // variable.
                int value = amount;
                CustomData.update(DataComponents.CUSTOM_DATA, wand, t -> {
                    for (var a : Aspect.getPrimalAspects()) t.putInt(a.getTag(), value);
                });
                var lines = new ArrayList<Component>();
                wand.getItem().appendHoverText(wand, Item.TooltipContext.of(mc.level), lines, TooltipFlag.NORMAL);
                // This reads the second tooltip line, so the tooltip must have at least two lines.
                int width = mc.font.width(lines.get(1));
                min = Math.min(min, width);
                max = Math.max(max, width);
            }
            System.out.println("TC4_CHARGER_TOOLTIP_WIDTH min=" + min + " max=" + max);
            check(min == max, "charging tooltip numeric line width stable across whole/tenth/hundredth vis");
        }

        /**
         * Screenshots go to charger-audit under the working directory. createDirectories does
         * nothing if the directory already exists, and try-with-resources frees the native image.
         * The IOException is rethrown unchecked because the tick handler cannot declare it.
         */
        static void shot(Minecraft mc, String name) {
            try {
                Path path = Path.of("charger-audit");
                Files.createDirectories(path);
                try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                    image.writeToFile(path.resolve(name));
                }
            } catch (IOException exception) { throw new UncheckedIOException(exception); }
        }
    }
}

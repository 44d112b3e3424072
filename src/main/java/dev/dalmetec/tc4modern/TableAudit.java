/*
 * Runs a scripted, tick-driven smoke test of table placement, joining and breaking, active only
 * when the tc4modern.tableAuditOnly system property is true. Each client tick with a player and
 * level present increments ticks, and a chain of exact tick checks picks the single step to run.
 * World setup, inventory swaps and teleports run on the integrated server thread through
 * srv.execute, while placing and digging go through the client's game mode the way player input
 * would. check prints PASS or FAIL lines and counts failures. The server-side drop count reaches
 * the client through the volatile server string, which the final checks read before the summary
 * line and shutdown.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Smoke test: places tables, joins two into a research table, then breaks one half and checks the drops. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class TableAudit {
    /**
     * Anchor of the test area: the cleared box, the four table spots and every teleport are
     * offsets from it.
     */
    static final BlockPos BASE = new BlockPos(-60, 120, -60);
    /**
     * Counts only ticks that pass the property and player checks, and the steps key on exact
     * values, so each step fires once per run.
     */
    static int ticks;
    static int failures;
    static int digTicks;

    /**
     * Failing checks do not stop the run; the total is reported in the final ALL PASS or FAILURES
     * line.
     */
    static void check(boolean ok, String what) {
        if (!ok) failures++;
        System.out.println("TC4_TABLE " + (ok ? "PASS " : "FAIL ") + what);
    }

    /**
     * Simulates a right-click on the centre of the top face of on, so the held item either acts on
     * that block or places a new one directly above it. The yaw is set locally and also sent in a
     * rotation packet before the click, because the server reads the player's facing when it
     * orients the placed table.
     */
    static void place(Minecraft mc, BlockPos on, float yaw) {
        mc.player.setYRot(yaw);
        mc.player.setXRot(60);
        mc.player.yRotO = yaw;
        mc.player.connection.send(new ServerboundMovePlayerPacket.Rot(yaw, 60, true));
        mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(on).add(0, 0.5, 0), Direction.UP, on, false));
    }

    static void dig(Minecraft mc, BlockPos pos) {
        mc.gameMode.startDestroyBlock(pos, Direction.UP);
        for (int i = 0; i < 1; i++) mc.gameMode.continueDestroyBlock(pos, Direction.UP);
    }

    /**
     * Written on the server thread at tick 240 and read on the client thread at tick 250, so it is
     * volatile. It stays empty until that task runs, and an empty string fails both final checks.
     */
    static volatile String server = "";

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.tableAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        // The later steps also assume an integrated server, because srv comes from
        // getSingleplayerServer and is used without a null check.
        if (mc.player == null || mc.level == null) return;
        ticks++;
        IntegratedServer srv = mc.getSingleplayerServer();
        java.util.UUID id = mc.player.getUUID();
        // A and B are neighbours along x so they can be joined into one research table; C and D
        // are single tables used only for the orientation checks.
        BlockPos spotA = BASE.offset(0, 0, 2);
        BlockPos spotB = BASE.offset(1, 0, 2);
        BlockPos spotC = BASE.offset(-2, 0, 2);
        BlockPos spotD = BASE.offset(-3, 0, 2);

        if (ticks == 40) {
            check(!BuiltInRegistries.ITEM.containsKey(AlchemyContent.id("research_table")),
                "no separate research table item");
            srv.execute(() -> {
                ServerPlayer p = srv.getPlayerList().getPlayer(id);
                net.minecraft.server.level.ServerLevel level = p.serverLevel();
                level.setDayTime(6000L);
                // Clears x -6..6 and z -3..6 around BASE: the layer just below BASE becomes a
                // stone floor and the four layers from BASE upward become air. Flag 2 sends the
                // change to clients without neighbour updates.
                for (int x = -6; x <= 6; x++)
                    for (int z = -3; z <= 6; z++)
                        for (int y = -1; y < 4; y++)
                            level.setBlock(BASE.offset(x, y, z),
                                y < 0 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
                // Removes leftover item entities within 12 blocks, so the drop count at tick 240
                // sees only drops from this run.
                for (net.minecraft.world.entity.item.ItemEntity e : level.getEntitiesOfClass(
                    net.minecraft.world.entity.item.ItemEntity.class,
                    new net.minecraft.world.phys.AABB(BASE).inflate(12)))
                    e.discard();
                p.setGameMode(GameType.SURVIVAL);
                p.getInventory().clearContent();
                // Eight tables cover the four placements; the spare tables are lost when slot 0 is
                // overwritten at tick 110.
                p.getInventory().setItem(0, new ItemStack(TC4Modern.TABLE_ITEM.get(), 8));
                p.getInventory().selected = 0;
                // Stands the player at the centre of BASE with pitch 60, matching the pitch that
                // place sends, so all four spots are within reach.
                p.connection.teleport(BASE.getX() + 0.5, BASE.getY(), BASE.getZ() + 0.5, 0, 60);
            });
        } else if (ticks == 60) place(mc, spotA.below(), 0);     // facing south
        else if (ticks == 66) place(mc, spotB.below(), 0);       // facing south
        else if (ticks == 72) place(mc, spotC.below(), -90);     // facing east
        else if (ticks == 78) place(mc, spotD.below(), 90);      // facing west
        else if (ticks == 95) {
            // A south-facing placement (yaw 0) must give AXIS Z, and the east and west placements
            // (yaw -90 and 90) must give AXIS X.
            check(mc.level.getBlockState(spotA).is(TC4Modern.TABLE.get())
                    && mc.level.getBlockState(spotA).getValue(TableBlock.AXIS) == Direction.Axis.Z,
                "table placed facing south keeps metadata 0 orientation");
            check(mc.level.getBlockState(spotC).is(TC4Modern.TABLE.get())
                    && mc.level.getBlockState(spotC).getValue(TableBlock.AXIS) == Direction.Axis.X,
                "table placed facing east turns 90 degrees (metadata 1)");
            check(mc.level.getBlockState(spotD).is(TC4Modern.TABLE.get())
                    && mc.level.getBlockState(spotD).getValue(TableBlock.AXIS) == Direction.Axis.X,
                "table placed facing west turns 90 degrees (metadata 1)");
            // Moves the camera back and up so the shot at tick 105 frames the placed tables.
            srv.execute(() -> srv.getPlayerList().getPlayer(id).connection.teleport(
                BASE.getX() - 0.8, BASE.getY() + 1.2, BASE.getZ() - 1.6, 0, 35));
        } else if (ticks == 105) {
            LiquidDeathAudit.shot(mc, "tables-orientation.png");
        } else if (ticks == 110) {
            // Replaces the tables in slot 0 with scribing tools and returns the player to BASE for
            // the join at tick 125.
            srv.execute(() -> {
                ServerPlayer p = srv.getPlayerList().getPlayer(id);
                p.getInventory().setItem(0, new ItemStack(
                    BuiltInRegistries.ITEM.get(AlchemyContent.id("scribing_tools"))));
                p.connection.teleport(BASE.getX() + 0.5, BASE.getY(), BASE.getZ() + 0.5, 0, 60);
            });
        } else if (ticks == 125) place(mc, spotA, 0);            // use scribing tools on a table to join the pair
        else if (ticks == 140) {
            // Both spots must now be research tables. A, the block the tools were used on, must
            // have SECOND false and its neighbour B must have SECOND true.
            BlockState a = mc.level.getBlockState(spotA);
            BlockState b = mc.level.getBlockState(spotB);
            check(a.is(TC4Modern.RESEARCH_TABLE.get()) && b.is(TC4Modern.RESEARCH_TABLE.get())
                    && !a.getValue(ResearchTableBlock.SECOND) && b.getValue(ResearchTableBlock.SECOND),
                "scribing tools join two tables into the research table");
            // The axe speeds up the break that starts at tick 160.
            srv.execute(() -> {
                ServerPlayer p = srv.getPlayerList().getPlayer(id);
                p.getInventory().setItem(0, new ItemStack(net.minecraft.world.item.Items.IRON_AXE));
                p.connection.teleport(BASE.getX() - 0.8, BASE.getY() + 1.2, BASE.getZ() - 1.6, 0, 35);
            });
        } else if (ticks == 150) {
            LiquidDeathAudit.shot(mc, "tables-research.png");
            srv.execute(() -> {
                ServerPlayer p = srv.getPlayerList().getPlayer(id);
                // Debug print of the research table's first two inventory slots and the held item,
                // taken before the break.
                BlockEntity be = srv.overworld().getBlockEntity(spotA);
                System.out.println("TC4_TABLE before break inv " + (be instanceof ResearchTableEntity r
                    ? r.inventory.getItem(0) + "/" + r.inventory.getItem(1) : "none")
                    + " hand " + p.getInventory().getItem(0));
            });
        } else if (ticks == 155) {
            srv.execute(() -> srv.getPlayerList().getPlayer(id).connection.teleport(
                BASE.getX() + 0.5, BASE.getY(), BASE.getZ() + 0.5, 0, 60));
        } else if (ticks == 160) {
            mc.gameMode.startDestroyBlock(spotB, Direction.UP);   // start breaking the second half
            digTicks = 0;
        } else if (ticks > 160 && ticks < 230 && !mc.level.getBlockState(spotB).isAir()
                && mc.level.getBlockState(spotB).is(TC4Modern.RESEARCH_TABLE.get())) {
            // Runs on each tick from 161 to 229, but only while B is still a research table, so
            // digging stops as soon as the half breaks. Ticks 230 to 239 leave time for the drops
            // to settle before they are counted.
            mc.gameMode.continueDestroyBlock(spotB, Direction.UP);
        } else if (ticks == 240) {
            srv.execute(() -> {
                net.minecraft.server.level.ServerLevel level = srv.overworld();
                ServerPlayer p = srv.getPlayerList().getPlayer(id);
                // Counts both loose item entities and the player's inventory, because the player
                // stands beside B and may already have picked the drops up.
                int tables = 0, tools = 0;
                for (net.minecraft.world.entity.item.ItemEntity e : level.getEntitiesOfClass(
                    net.minecraft.world.entity.item.ItemEntity.class,
                    new net.minecraft.world.phys.AABB(spotA).inflate(4))) {
                    if (e.getItem().is(TC4Modern.TABLE_ITEM.get())) tables += e.getItem().getCount();
                    if (e.getItem().is(BuiltInRegistries.ITEM.get(AlchemyContent.id("scribing_tools"))))
                        tools++;
                }
                for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                    ItemStack st = p.getInventory().getItem(i);
                    if (st.is(TC4Modern.TABLE_ITEM.get())) tables += st.getCount() - (i == 0 ? 0 : 0);
                    if (st.is(BuiltInRegistries.ITEM.get(AlchemyContent.id("scribing_tools")))) tools++;
                }
                // A second pass over the same entities and slots that only builds a printable list
                // of what was found.
                StringBuilder detail = new StringBuilder();
                for (net.minecraft.world.entity.item.ItemEntity e : level.getEntitiesOfClass(
                    net.minecraft.world.entity.item.ItemEntity.class,
                    new net.minecraft.world.phys.AABB(spotA).inflate(4)))
                    detail.append(" entity:").append(e.getItem());
                for (int i = 0; i < p.getInventory().getContainerSize(); i++)
                    if (!p.getInventory().getItem(i).isEmpty())
                        detail.append(" inv").append(i).append(':').append(p.getInventory().getItem(i));
                System.out.println("TC4_TABLE detail" + detail);
                // BlockState text starts like Block{minecraft:air}, possibly followed by bracketed
                // properties, which is why the tick-250 checks use contains rather than equality.
                server = "brokenHalf=" + level.getBlockState(spotB) + " survivor="
                    + level.getBlockState(spotA) + " droppedTables=" + tables + " tools=" + tools;
            });
        } else if (ticks == 250) {
            System.out.println("TC4_TABLE " + server);
            check(server.contains("brokenHalf=Block{minecraft:air}")
                    && server.contains("survivor=Block{tc4modern:table}"),
                "breaking one half leaves the other as a plain table");
            // Needs exactly one table item and one scribing tools stack, counting loose items and
            // the inventory together.
            check(server.contains("droppedTables=1") && server.contains("tools=1"),
                "broken half drops a table and the scribing tools come back");
            LiquidDeathAudit.shot(mc, "tables-after-break.png");
            System.out.println("TC4_TABLE " + (failures == 0 ? "ALL PASS" : "FAILURES " + failures));
            // Ends the client after the summary line, so the run is one pass from start to stop.
            mc.stop();
        }
    }
}

/*
 * Client-side test run, active only when the system property tc4modern.oreDepthAuditOnly is true,
 * that checks ore placement by depth in a single-player world. Forty ticks after the player and
 * level exist, tick schedules server work that generates a 12 by 12 block of distant chunks,
 * counts cinnabar and shard ores by variant, form and side of y 0, prints PASS or FAIL lines, then
 * builds a row of every ore and parks the player in spectator mode. Shot waits for the ready flag,
 * holds the player there 60 more frames, saves a screenshot and stops the client.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Audit that deepslate ore variants generate below y=0. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class OreDepthAudit {
    /**
     * Counts only ticks where player and level exist; the audit fires at the 40th.
     */
    static int ticks;
    /**
     * Sticky, so one failed check marks the whole run as failed.
     */
    static boolean failed;

    static void check(boolean b, String s) {
        System.out.println((b ? "TC4_ORES PASS " : "TC4_ORES FAIL ") + s);
        if (!b) failed = true;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        if (!Boolean.getBoolean("tc4modern.oreDepthAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // Equality holds once, so the audit never repeats as ticks keeps climbing.
        if (++ticks != 40) return;
        IntegratedServer server = mc.getSingleplayerServer();
        // Runs on the server thread because it reads and edits the server level; the client keeps
        // ticking meanwhile.
        server.execute(() -> {
            ServerLevel l = server.overworld();
            String[] names = TC4Modern.SHARD_NAMES;
            // Band row 0 counts each variant below y 0, row 1 at y 0 and above.
            int[][] band = new int[2][6];
            int[] deepslate = new int[6];
            int[] stone = new int[6];
            int cinStone = 0, cinDeep = 0, cinBelow0 = 0, infBelow0 = 0;
            // Fresh, fully generated chunks far from the player's starting area.
            int cx0 = 12000 + (int) (System.nanoTime() % 400) * 16, cz0 = 12000, chunks = 0;
            for (int cx = 0; cx < 12; cx++) for (int cz = 0; cz < 12; cz++) {
                // FULL status with create set forces generation; all 144 chunks are generated and
                // scanned within this one task.
                ChunkAccess chunk = l.getChunk(cx0 + cx, cz0 + cz, ChunkStatus.FULL, true);
                chunks++;
                ChunkPos base = chunk.getPos();
                for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                    for (int y = l.getMinBuildHeight(); y < l.getMaxBuildHeight(); y++) {
                        BlockState st = chunk.getBlockState(new BlockPos(
                                base.getMinBlockX() + x, y, base.getMinBlockZ() + z));
                        Block b = st.getBlock();
                        if (b == AlchemyContent.CINNABAR_ORE.get()) { cinStone++; if (y < 0) cinBelow0++; }
                        else if (b == AlchemyContent.DEEPSLATE_CINNABAR_ORE.get()) {
                            cinDeep++; if (y < 0) cinBelow0++; }
                        else if (b instanceof ShardOreBlock ore) {
                            // A shard ore counts as deepslate only when it is exactly its
                            // variant's entry in the deepslate list.
                            boolean deep = TC4Modern.DEEPSLATE_SHARD_ORES.get(ore.variant).get() == b;
                            if (deep) deepslate[ore.variant]++; else stone[ore.variant]++;
                            band[y < 0 ? 0 : 1][ore.variant]++;
                            if (y < 0) infBelow0++;
                        }
                    }
                }
            }
            System.out.println("TC4_ORES chunks=" + chunks + " cinnabar stone=" + cinStone
                    + " deepslate=" + cinDeep + " below0=" + cinBelow0);
            for (int v = 0; v < 6; v++)
                System.out.println("TC4_ORES " + names[v] + ": stone=" + stone[v]
                        + " deepslate=" + deepslate[v] + " below0=" + band[0][v] + " above0=" + band[1][v]);
            check(cinDeep > 0 && cinBelow0 > 0, "deepslate cinnabar generates below y=0");
            check(infBelow0 > 0 && Arrays.stream(deepslate).sum() > 0, "deepslate infused stones generate below y=0");
            // Variants 1, 3 and 5 are summed as fire, earth and entropy and 0, 2 and 4 as air,
            // water and order, as the messages label them.
            int deepLow = band[0][1] + band[0][3] + band[0][5];
            int highLow = band[0][0] + band[0][2] + band[0][4];
            int deepHigh = band[1][1] + band[1][3] + band[1][5];
            int highHigh = band[1][0] + band[1][2] + band[1][4];
            check(deepLow > highLow, "below y=0 fire+earth+entropy (" + deepLow
                    + ") outnumber air+water+order (" + highLow + ")");
            check(highHigh > deepHigh, "above y=0 air+water+order (" + highHigh
                    + ") outnumber fire+earth+entropy (" + deepHigh + ")");
            // Clear a pocket above the player, line up every ore block in it and view them in spectator mode.
            ServerPlayer p = server.getPlayerList().getPlayers().get(0);
            // Written on the server thread and read by shot on the client; the volatile ready
            // write afterwards is what publishes it.
            eye = p.blockPosition().above(40);
            for (int x = -6; x <= 6; x++) for (int y = -2; y <= 4; y++) for (int z = -1; z <= 6; z++)
                l.setBlock(eye.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
            ArrayList<Block> row = new ArrayList<>();
            row.add(AlchemyContent.CINNABAR_ORE.get());
            row.add(AlchemyContent.DEEPSLATE_CINNABAR_ORE.get());
            for (int v = 0; v < 6; v++) {
                row.add(TC4Modern.SHARD_ORES.get(v).get());
                row.add(TC4Modern.DEEPSLATE_SHARD_ORES.get(v).get());
            }
            for (int i = 0; i < row.size(); i++)
                l.setBlock(eye.offset(-7 + i, (i % 2 == 0) ? 1 : 0, 4), row.get(i).defaultBlockState(), 2);
            p.setGameMode(GameType.SPECTATOR);
            // Yaw 0 faces positive z, so the player looks at the row about ten blocks ahead,
            // tilted 10 degrees down.
            p.teleportTo(l, eye.getX() + 0.5, eye.getY() + 1, eye.getZ() - 5.5, 0, 10);
            System.out.println(failed ? "TC4_ORES DONE WITH FAILURES" : "TC4_ORES ALL PASS");
            ready = true;
        });
        return;
    }

    static int shotAt = -1;
    static BlockPos eye;
    static volatile boolean ready;
    static int frame;

    @SubscribeEvent
    static void shot(ClientTickEvent.Post e) {
        if (!Boolean.getBoolean("tc4modern.oreDepthAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Closes any screen opening after the audit tick so the capture shows the world.
        if (mc.screen != null && ticks > 40) mc.setScreen(null);
        frame++;
        if (ready && shotAt < 0) shotAt = frame + 60; // let chunks around the stacks arrive
        if (eye != null && shotAt > 0 && frame < shotAt) {
            // Keep the spectator in front of the ore row until the screenshot is taken.
            IntegratedServer srv = mc.getSingleplayerServer();
            UUID id = mc.player.getUUID();
            srv.execute(() -> {
                ServerPlayer pl = srv.getPlayerList().getPlayer(id);
                if (pl != null) pl.teleportTo(srv.overworld(), eye.getX() + 0.5,
                        eye.getY() + 1, eye.getZ() - 5.5, 0, 10);
            });
        }
        // While shotAt is -1 this never matches, since frame is at least 1 here.
        if (frame != shotAt) return;
        LiquidDeathAudit.shot(mc, "deepslate-ores.png");
        // Stopping the client right after the capture ends the run.
        mc.stop();
    }

    static void unused() {}
}

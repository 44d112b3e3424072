/*
 * Pages through every tc4modern block that is not a liquid when the tc4modern.blockGalleryShowOnly
 * system property is set, building ten at a time in front of a spectator camera and screenshotting
 * each page. The client tick handler does one-time setup at tick 60. From tick 100, every 60
 * ticks, it shoots the page built last time and queues build for the next page on the server
 * thread. build wipes the area, places that page's blocks at the slots given by at, and moves the
 * camera. After the last page the saved field of view is restored and the client stops.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Gallery grid of the mod's blocks: 5x2 blocks per page facing the camera,
 * 10 blocks per page. Each page is screenshot as blocks-N.png and its block
 * names are written to stdout. -Dtc4modern.blockGalleryShowOnly.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class BlockGalleryShow {

    /**
     * The camera sits 3.8 blocks toward -Z from here and 3.6 up, facing +Z toward the slots.
     */
    static final BlockPos BASE = new BlockPos(720, 121, -200);
    static final int PER = 10;

    /**
     * page is the last page built (-1 before any); fov keeps the player's setting so it can be
     * restored at the end.
     */
    static int ticks, page = -1, fov = 70;
    static List<net.minecraft.world.level.block.Block> blocks;

    /**
     * Built once and cached in registry iteration order, so within a run a page number always maps
     * to the same blocks.
     */
    static List<net.minecraft.world.level.block.Block> blocks() {
        if (blocks == null) {
            blocks = new java.util.ArrayList<>();
            for (var b : net.minecraft.core.registries.BuiltInRegistries.BLOCK)
                if (net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(b).getNamespace()
                        .equals("tc4modern")
                        && !(b instanceof net.minecraft.world.level.block.LiquidBlock))
                    blocks.add(b);
        }
        return blocks;
    }

    /** Slot positions: 5 columns x 2 rows facing the camera (+Z side). */
    static BlockPos at(int i) {
        // Columns run from x +6 down to -6 in steps of 3, and rows sit at z +2 and +5; e.g. slot 7
        // is column 2, row 1, giving offset (0, 0, 5).
        return BASE.offset(6 - (i % 5) * 3, 0, 2 + (i / 5) * 3);
    }

    static void build(net.minecraft.server.level.ServerPlayer p, int pg) {
        ServerLevel level = p.serverLevel();
        level.setDayTime(6000);
        // clear previous page
        level.getEntitiesOfClass(net.minecraft.world.entity.Entity.class,
                new net.minecraft.world.phys.AABB(BASE).inflate(16))
                .stream().filter(e -> !(e instanceof net.minecraft.world.entity.player.Player))
                .forEach(net.minecraft.world.entity.Entity::discard);
        // Relays a 23 by 12 smooth-stone floor with five blocks of air above it. The flags leave
        // out UPDATE_NEIGHBORS, so neighbouring blocks are not notified.
        for (int x = -11; x <= 11; x++)
            for (int z = -3; z <= 8; z++) {
                for (int y = -1; y < 5; y++)
                    level.setBlock(BASE.offset(x, y, z),
                            (y == -1 ? net.minecraft.world.level.block.Blocks.SMOOTH_STONE
                                    : net.minecraft.world.level.block.Blocks.AIR).defaultBlockState(),
                            net.minecraft.world.level.block.Block.UPDATE_CLIENTS
                                    | net.minecraft.world.level.block.Block.UPDATE_INVISIBLE);
            }
        StringBuilder names = new StringBuilder();
        // Stops at PER slots or at the end of the list, so the last page may be partial.
        for (int i = 0; i < PER && pg * PER + i < blocks().size(); i++) {
            var b = blocks().get(pg * PER + i);
            var st = b.defaultBlockState();
            BlockPos pos = at(i);
            names.append(i).append(':')
                    .append(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(b).getPath())
                    .append(' ');
            // Two-tall blocks also get their upper half placed in the block above.
            if (st.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF)) {
                level.setBlock(pos, st, net.minecraft.world.level.block.Block.UPDATE_CLIENTS
                        | net.minecraft.world.level.block.Block.UPDATE_INVISIBLE);
                level.setBlock(pos.above(), st.setValue(
                        net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF,
                        net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER),
                        net.minecraft.world.level.block.Block.UPDATE_CLIENTS
                                | net.minecraft.world.level.block.Block.UPDATE_INVISIBLE);
            } else {
                // A block that throws while being placed is reported, and the rest of the page is
                // still built.
                try {
                    level.setBlock(pos, st, net.minecraft.world.level.block.Block.UPDATE_CLIENTS
                            | net.minecraft.world.level.block.Block.UPDATE_INVISIBLE);
                } catch (RuntimeException e) {
                    System.out.println("TC4_BLOCK_GALLERY place failed " + b + " " + e);
                }
            }
        }
        System.out.println("TC4_BLOCK_GALLERY page " + pg + " " + names);
        p.connection.teleport(BASE.getX() + 0.5, BASE.getY() + 3.6, BASE.getZ() - 3.8, 0, 30);
    }

    @SubscribeEvent
    static void tick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.blockGalleryShowOnly")) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return;
        ticks++;
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        // One-time setup: hide the GUI, save the current fov and widen it to 90, and make the
        // player a spectator in the overworld.
        if (ticks == 60) {
            mc.options.hideGui = true;
            fov = mc.options.fov().get();
            mc.options.fov().set(90);
            server.execute(() -> {
                var p = server.getPlayerList().getPlayer(id);
                if (p.level() != server.overworld())
                    p.teleportTo(server.overworld(), BASE.getX(), BASE.getY(), BASE.getZ(), 0, 0);
                p.setGameMode(net.minecraft.world.level.GameType.SPECTATOR);
            });
        }
        if (ticks < 100) return;
        // one page every 60 ticks; the previous page is screenshot before the next is built
        if ((ticks - 100) % 60 != 0) return;
        // No shot is taken before the first page exists.
        if (page >= 0)
            LiquidDeathAudit.shot(mc, "blocks-" + page + ".png");
        int next = page + 1;
        // Finishes when the next page would start past the list; e.g. 23 blocks gives pages 0 to 2
        // and ends at next 3, since 30 >= 23.
        if (next * PER >= blocks().size()) {
            System.out.println("TC4_BLOCK_GALLERY DONE pages " + next + " blocks " + blocks().size());
            mc.options.fov().set(fov);
            mc.options.save();
            mc.stop();
            return;
        }
        page = next;
        server.execute(() -> build(server.getPlayerList().getPlayer(id), next));
    }
}

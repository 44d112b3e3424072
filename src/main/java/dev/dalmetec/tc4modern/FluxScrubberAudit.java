/*
 * Runs a scripted check of the flux scrubber in a single-player world, and only when the system
 * property tc4modern.scrubberAuditOnly is true. The client tick handler counts ticks and, at fixed
 * tick numbers, hands work to the integrated server thread. First, prepare builds an arena and
 * calls the scrubber entity directly to test flux removal, the scan limit, essentia faces, save
 * and load, conversion rolls, vis drain and the recipe gate. Later steps check what natural
 * ticking and a tube did with the setup it left. The static tile and flag fields carry state
 * between server tasks and client ticks, and each check prints a pass line or throws.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class FluxScrubberAudit {
    /**
     * FLUX sits three blocks east, on the side the scrubber faces, inside the cleared arena.
     */
    static final BlockPos POS = FocalAudit.BASE.offset(44, 1, 64);
    static final BlockPos FLUX = POS.east(3);
    static int ticks;
    /**
     * These flags are written inside server.execute tasks and read on the client thread, so
     * volatile makes the writes visible across the two threads.
     */
    static volatile boolean prepared, cleaned, transported;
    static FluxScrubber.ScrubberEntity tile;

    static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("TC4_SCRUBBER FAIL " + message);
        System.out.println("TC4_SCRUBBER PASS " + message);
    }

    /**
     * Replaces the scan list and rewinds the cursor, so the next checkFlux starts at the first
     * given position; this lets a test aim a scan at exact blocks.
     */
    static void queue(BlockPos... positions) {
        tile.checklist.clear();
        tile.checklist.addAll(List.of(positions));
        tile.cursor = 0;
    }

    static void prepare(ServerPlayer player) {
        var level = player.serverLevel();
        player.setGameMode(GameType.CREATIVE);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        player.removeAllEffects();
        player.getInventory().clearContent();
        for (var cat : ResearchCategories.researchCategories.values())
            for (var r : cat.research.values()) DevCommands.grant(player.getPersistentData(), r.key, new HashSet<>());
        ThaumometerItem.sync(player, "");
        // Clears an 11 by 9 area, putting a stone floor at y-1 and air from y to y+4; flag 2
        // updates clients without neighbour updates, while the scrubber itself uses flag 3.
        for (int x = -5; x <= 5; x++) for (int z = -4; z <= 4; z++) for (int y = -1; y <= 4; y++)
            level.setBlock(POS.offset(x, y, z), y == -1 ? net.minecraft.world.level.block.Blocks.STONE.defaultBlockState()
                    : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
        level.setBlock(POS, FluxScrubber.BLOCK.get().defaultBlockState()
                .setValue(BlockStateProperties.FACING, Direction.EAST), 3);
        // The block entity comes from the setBlock above; power 20 funds the removals tested next.
        tile = (FluxScrubber.ScrubberEntity) level.getBlockEntity(POS);
        tile.power = 20;
        level.setBlock(FLUX, TC4Modern.FLUX_GOO.get().defaultBlockState().setValue(FluxBlock.AMOUNT, 3), 2);
        queue(FLUX);
        tile.checkFlux();
        // A worked case: power goes from 20 to 15 and goo amount from 3 to 2, so one removal
        // spends 5 power and adds one charge.
        check(level.getBlockState(FLUX).getValue(FluxBlock.AMOUNT) == 2 && tile.power == 15 && tile.charges == 1,
                "five aer removes exactly one goo unit");

        level.setBlock(FLUX, TC4Modern.FLUX_GAS.get().defaultBlockState(), 2);
        queue(FLUX);
        tile.checkFlux();
        // Default gas is removed outright instead of lowered, and charges reach 2; power is now
        // 10.
        check(level.isEmptyBlock(FLUX) && tile.charges == 2, "last gas unit becomes air");

        BlockPos edge = POS.east(16);
        level.setBlock(edge, TC4Modern.FLUX_GOO.get().defaultBlockState(), 2);
        queue(edge);
        tile.checkFlux();
        // The edge is exactly 16 blocks away; power still at 10 shows nothing was spent on it.
        check(!level.isEmptyBlock(edge) && tile.power == 10, "strict radius16 excludes boundary");
        level.removeBlock(edge, false);

        var slots = new ArrayList<BlockPos>();
        // Sixteen filler positions in the empty air above come before FLUX, so FLUX is the
        // seventeenth entry and needs a second pass.
        for (int i = 0; i < 16; i++) slots.add(POS.offset(i, 4, 0));
        slots.add(FLUX);
        level.setBlock(FLUX, TC4Modern.FLUX_GAS.get().defaultBlockState(), 2);
        tile.checklist.clear();
        tile.checklist.addAll(slots);
        tile.cursor = 0;
        tile.checkFlux();
        check(tile.cursor == 16 && !level.isEmptyBlock(FLUX), "scan examines at most16candidates per tick");
        tile.checkFlux();
        check(level.isEmptyBlock(FLUX) && tile.charges == 3, "next scan processes seventeenth candidate");

        tile.essentia = 4;
        // Across all six directions, only EAST connects and outputs, and no face accepts input.
        for (Direction d : Direction.values()) check(tile.isConnectable(d) == (d == Direction.EAST)
                && tile.canOutputTo(d) == (d == Direction.EAST) && !tile.canInputFrom(d), "only facing output " + d);
        // takeEssentia is given FIRE and WEST yet still returns 2, taking essentia from 4 down to
        // 2.
        check(tile.getEssentiaType(Direction.EAST) == Aspect.MAGIC && tile.takeEssentia(Aspect.FIRE, 2, Direction.WEST) == 2
                && tile.essentia == 2, "original take ignores wrong aspect and face");
        check(tile.addEssentia(Aspect.MAGIC, 4, Direction.EAST) == 0, "never accepts essentia");

        tile.charges = 4;
        tile.power = 0;
        // Round-trips the entity through its saved tag into a fresh instance at the same position.
        CompoundTag saved = tile.saveWithFullMetadata(level.registryAccess());
        var copy = new FluxScrubber.ScrubberEntity(POS, tile.getBlockState());
        copy.loadWithComponents(saved, level.registryAccess());
        check(copy.charges == 4 && copy.essentia == 2 && copy.power == 0 && copy.facing() == Direction.EAST
                && copy.checklist.isEmpty(), "power charges essentia facing persist, scan list resets");

        int produced = 0;
        // Each of the 128 ticks starts with 4 charges and empty essentia, must use all four, and
        // adds whatever essentia results; the total must fall strictly between 10 and 60.
        for (int i = 0; i < 128; i++) {
            tile.charges = 4;
            tile.essentia = 0;
            FluxScrubber.ScrubberEntity.tick(level, POS, tile.getBlockState(), tile);
            check(tile.charges == 0, "four charges consumed roll " + i);
            produced += tile.essentia;
        }
        check(produced > 10 && produced < 60, "original25percent conversion observed over128rolls");

        tile.charges = 0;
        tile.essentia = 0;
        // A node holding 10 air vis is placed and registered with VisNetwork, which is invalidated
        // before the scrubber's next tick.
        BlockPos nodePos = POS.west(3).above();
        level.setBlock(nodePos, TC4Modern.ENERGIZED_NODE.get().defaultBlockState(), 3);
        var node = (EnergizedNodeEntity) level.getBlockEntity(nodePos);
        node.auraBase.add(Aspect.AIR, 100);
        node.energy.visBase.add(Aspect.AIR, 10);
        node.energy.vis.add(Aspect.AIR, 10);
        VisNetwork.register(level, node);
        VisNetwork.invalidate();
        level.setBlock(FLUX, TC4Modern.FLUX_GOO.get().defaultBlockState().setValue(FluxBlock.AMOUNT, 3), 2);
        tile.power = 0;
        queue(FLUX);
        FluxScrubber.ScrubberEntity.tick(level, POS, tile.getBlockState(), tile);
        // Starting from 0 power, ending at 5 with goo lowered from 3 to 2 means 10 came in and 5
        // was spent.
        check(tile.power == 5 && level.getBlockState(FLUX).getValue(FluxBlock.AMOUNT) == 2,
                "actual vis network drains10aer then spends5 to clean flux");
        level.removeBlock(nodePos, false);

        // Glass on all six sides boxes in the gas; FLUX is queued three times with 15 power, which
        // the tick-120 check expects natural ticks to turn into three removals at 5 each.
        for (Direction d : Direction.values()) level.setBlock(FLUX.relative(d),
                net.minecraft.world.level.block.Blocks.GLASS.defaultBlockState(), 2);
        level.setBlock(FLUX, TC4Modern.FLUX_GAS.get().defaultBlockState().setValue(FluxBlock.AMOUNT, 3), 2);
        queue(FLUX, FLUX, FLUX);
        tile.power = 15;
        tile.charges = 0;
        var r = ArcaneRecipes.entries().stream().filter(e -> e.key().equals("FluxScrubber")).findFirst().orElseThrow();
        // The grid takes the first item of each ingredient and turns empty ingredients into empty
        // stacks.
        var grid = r.ingredients().stream().map(ingredient -> ingredient.isEmpty() ? ItemStack.EMPTY
                : ingredient.getItems()[0].copy()).toList();
        // The grid must match with FLUXSCRUB research known and fail with none.
        check(r.matches(grid, Set.of("FLUXSCRUB")) && !r.matches(grid, Set.of()),
                "real arcane scrubber recipe research gate");

        // Places the player for the screenshots, with the scrubber item in hotbar slot 0 and slot
        // 8 selected.
        player.connection.teleport(POS.getX() + 5, POS.getY() + 3, POS.getZ() - 6, 40, 20);
        player.getInventory().setItem(0, new ItemStack(FluxScrubber.BLOCK.get()));
        player.getInventory().selected = 8;
        prepared = true;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        if (!Boolean.getBoolean("tc4modern.scrubberAuditOnly")) return;
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // Ticks count only once the client player and level exist.
        ticks++;
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        // prepare runs on the server thread, and the server-side player is found by the client's
        // UUID.
        if (ticks == 80) server.execute(() -> prepare(server.getPlayerList().getPlayer(id)));
        // Thirty ticks later the server task must have set prepared.
        if (ticks == 110) {
            check(prepared, "server setup complete");
            LiquidDeathAudit.shot(mc, "flux-scrubber.png");
        }
        if (ticks == 120) server.execute(() -> {
            check(server.overworld().isEmptyBlock(FLUX) && tile.charges == 3 && tile.power == 0,
                    "natural ticks remove3gasunits with15aer");
            cleaned = true;
        });
        // A tube on the facing side and a jar below it, filtered and set to MAGIC, give the 4
        // essentia somewhere to go.
        if (ticks == 125) server.execute(() -> {
            var l = server.overworld();
            tile.essentia = 4;
            l.setBlock(POS.east(), EssentiaTubes.TUBE.get().defaultBlockState(), 3);
            l.setBlock(POS.east().below(), EssentiaDevices.JAR.get().defaultBlockState(), 3);
            var jar = (WardedJarEntity) l.getBlockEntity(POS.east().below());
            jar.state.aspect = Aspect.MAGIC;
            jar.state.aspectFilter = Aspect.MAGIC;
            jar.changed();
        });
        // After 100 ticks, all 4 units must have left the scrubber and be in the jar.
        if (ticks == 225) server.execute(() -> {
            var jar = (WardedJarEntity) server.overworld().getBlockEntity(POS.east().below());
            check(tile.essentia == 0 && jar.state.amount == 4 && jar.state.aspect == Aspect.MAGIC,
                    "actual tube transports all4Praecantatio into warded jar");
            transported = true;
        });
        if (ticks == 230) {
            check(transported, "native tube transfer completed");
            LiquidDeathAudit.shot(mc, "flux-scrubber-tube.png");
            check(cleaned, "natural cleaning completed");
            var inv = mc.player.getInventory();
            // Opens the research book straight at the FLUXSCRUB entry for the final screenshot.
            var book = new ThaumonomiconScreen(new ThaumonomiconMenu(0, inv), inv, net.minecraft.network.chat.Component.empty());
            book.auditOpen(ResearchCategories.getResearch("FLUXSCRUB"), 0);
            mc.setScreen(book);
        }
        if (ticks == 240) LiquidDeathAudit.shot(mc, "flux-scrubber-book.png");
        // Stops the client once every step has run.
        if (ticks == 250) mc.stop();
    }
}

/*
 * Runs a scripted client-side check of the Arcane Ear block, the mirror glass arcane recipe and
 * their research pages, but only when the system property tc4modern.earAuditOnly is true. A client
 * tick counter drives a fixed schedule. At tick 80, prepare runs on the integrated server thread
 * to build a test area and check tone selection, hearing range, pitch filtering, pulse length,
 * right-click, saving and recipes. Later ticks fire a real note block event, confirm the pulse
 * starts and ends, take screenshots, open Thaumonomicon pages and stop the client. Each failed
 * check throws IllegalStateException, and each passed check prints a line.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class ArcaneEarAudit {
    /**
     * The test area sits at a fixed offset from FocalAudit.BASE, and the note block goes five
     * blocks east of the ear, inside the cleared box.
     */
    static final BlockPos POS = FocalAudit.BASE.offset(20, 1, 64);
    static final BlockPos NOTE = POS.east(5);
    /**
     * Counts only ticks after the property is set and a player and level exist, because each
     * scheduled step fires on one exact value.
     */
    static int ticks;
    /**
     * These flags are written inside server.execute lambdas on the server thread and read by the
     * client tick thread, which is why they are volatile.
     */
    static volatile boolean prepared, heard, ended;
    /**
     * Set in prepare; the later server-thread lambdas read its redstoneSignal.
     */
    static ArcaneEar.EarEntity ear;

    /**
     * A failure throws and ends the run, so a later check never runs after an earlier one fails.
     */
    static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("TC4_EAR FAIL " + message);
        System.out.println("TC4_EAR PASS " + message);
    }

    /**
     * Puts exactly one pending note in the level's list and ticks the ear once by hand so it
     * handles that note. The list is cleared afterwards so the manual ticks later in prepare do
     * not see the same note again.
     */
    static void send(Level level, BlockPos pos, int tone, int note) {
        ArcaneEar.NOTES.put(level, new ArrayList<>(List.of(new ArcaneEar.Note(pos, tone, note))));
        ArcaneEar.EarEntity.tick(level, POS, level.getBlockState(POS), ear);
        ArcaneEar.NOTES.get(level).clear();
    }

    /**
     * Must run on the server thread, since it changes the world and the player and calls block
     * entity methods directly.
     */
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

        // Clears a box 12 blocks wide in x (from -3 to 8), 7 in z and 5 in y. The bottom layer at
        // y -1 becomes stone and the rest air, so the floor is known and the note block at x 5
        // fits inside.
        for (int x = -3; x <= 8; x++) for (int z = -3; z <= 3; z++) for (int y = -1; y <= 3; y++)
            level.setBlock(POS.offset(x, y, z), y == -1 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
        // Flag 3 sends a block update as well as the client sync, and the block entity it creates
        // is read straight back.
        level.setBlock(POS, ArcaneEar.BLOCK.get().defaultBlockState(), 3);
        ear = (ArcaneEar.EarEntity) level.getBlockEntity(POS);
        // Select the tone from the floor right away.
        ear.updateTone();
        check(ear.tone == 1, "stone floor selects original bass drum tone");
        List<Block> floors = List.of(Blocks.DIRT, Blocks.STONE, Blocks.SAND, Blocks.GLASS, Blocks.OAK_PLANKS);
        // The list order gives the expected tone, for example sand at index 2 must give tone 2.
        for (int i = 0; i < 5; i++) check(ArcaneEar.floorTone(floors.get(i).defaultBlockState()) == i, "original floor instrument " + i);

        // The ear has tone 1 and pitch 0. These four notes change one thing at a time: the
        // instrument (0), the pitch (1) and the distance (65). Only the last one, 64 blocks east
        // with tone 1 and pitch 0, matches, which shows that 64 blocks is still in range.
        send(level, POS.east(64), 0, 0);
        check(ear.redstoneSignal == 0, "wrong instrument ignored");
        send(level, POS.east(64), 1, 1);
        check(ear.redstoneSignal == 0, "wrong pitch ignored");
        send(level, POS.east(65), 1, 0);
        check(ear.redstoneSignal == 0, "beyond64 blocks ignored");
        send(level, POS.east(64), 1, 0);
        check(ear.redstoneSignal == 10, "inclusive64-block range starts10tick pulse");
        for (var d : Direction.values()) check(level.getBlockState(POS).getSignal(level, POS, d) == 15 && level.getBlockState(POS).getDirectSignal(level, POS, d) == 15, "weak and strong15 output " + d);
        // The signal starts at 10 and drops to 1 after nine manual ticks, so each tick removes
        // one. The tenth tick must reach 0 and clear the ACTIVE state.
        for (int i = 0; i < 9; i++) ArcaneEar.EarEntity.tick(level, POS, level.getBlockState(POS), ear);
        check(ear.redstoneSignal == 1, "pulse remains after9ticks");
        ArcaneEar.EarEntity.tick(level, POS, level.getBlockState(POS), ear);
        check(ear.redstoneSignal == 0 && !level.getBlockState(POS).getValue(ArcaneEar.EarBlock.ACTIVE), "pulse ends exactly at10ticks");
        // Pitch 24 is the top value, so one real right-click through useWithoutItem must wrap it
        // to 0.
        ear.note = 24;
        ArcaneEar.BLOCK.get().useWithoutItem(level.getBlockState(POS), level, POS, player, new BlockHitResult(POS.getCenter(), Direction.UP, POS, false));
        check(ear.note == 0, "actual right click wraps pitch24 to0");
        // A live pulse is set before saving so the check can show that redstoneSignal is not
        // restored on load while note and tone are.
        ear.redstoneSignal = 10;
        var saved = ear.saveWithFullMetadata(level.registryAccess());
        var copy = new ArcaneEar.EarEntity(POS, level.getBlockState(POS));
        copy.loadWithComponents(saved, level.registryAccess());
        check(copy.note == 0 && copy.tone == 1 && copy.redstoneSignal == 0, "note tone persist, active pulse does not persist");
        // A saved pitch of 100 must load as 24, not wrap.
        saved.putByte("note", (byte) 100);
        copy.loadWithComponents(saved, level.registryAccess());
        check(copy.note == 24, "NBTpitch clamped24");
        ear.redstoneSignal = 0;
        // Resets the pulse and updates the block's output so that the live note block test starts
        // from zero.
        ear.notifySignal();
        var recipe = ArcaneRecipes.entries().stream().filter(e -> e.key().equals("ArcaneEar")).findFirst().orElseThrow();
        // Builds the grid from the first listed item of each ingredient. It must match with
        // ARCANEEAR researched and fail with no research.
        List<ItemStack> grid = recipe.ingredients().stream().map(i -> i.getItems()[0].copy()).toList();
        check(recipe.matches(grid, Set.of("ARCANEEAR")) && !recipe.matches(grid, Set.of()), "original arcane recipe research gate");
        checkMirror(player);

        // A bass drum note block at pitch 0 matches the ear's stone-floor tone 1 and pitch 0, so a
        // real event from it should trigger the ear.
        level.setBlock(NOTE, Blocks.NOTE_BLOCK.defaultBlockState().setValue(NoteBlock.INSTRUMENT, NoteBlockInstrument.BASEDRUM).setValue(NoteBlock.NOTE, 0), 3);
        player.connection.teleport(POS.getX() + 4, POS.getY() + 3, POS.getZ() - 5, 35, 25);
        player.getInventory().setItem(0, new ItemStack(ArcaneEar.BLOCK.get()));
        player.getInventory().selected = 8;
        // The client reads this at tick 115, which shows the scheduled setup finished.
        prepared = true;
    }

    /**
     * Quicksilver in slot 0 and glass in slot 8 sit in opposite corners, in reverse order. A
     * shapeless match must accept them, then reject an extra dirt item and reject the grid once
     * the glass is removed.
     */
    static void checkMirror(ServerPlayer player) {
        var recipe = ArcaneRecipes.entries().stream()
                .filter(e -> e.key().equals("MirrorGlass")).findFirst().orElseThrow();
        var grid = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        grid.set(8, new ItemStack(Items.GLASS));
        grid.set(0, new ItemStack(AlchemyContent.QUICKSILVER.get()));
        check(recipe.matches(grid, Set.of("BASICARTIFACE"))
                && !recipe.matches(grid, Set.of()), "mirror glass shapeless recipe accepts dispersed reverse-order ingredients with research gate");
        grid.set(4, new ItemStack(Items.DIRT));
        check(!recipe.matches(grid, Set.of("BASICARTIFACE")), "shapeless recipe rejects extra ingredient");
        grid.set(4, ItemStack.EMPTY); grid.set(8, ItemStack.EMPTY);
        check(!recipe.matches(grid, Set.of("BASICARTIFACE")), "shapeless recipe rejects missing glass");

        // The craft runs in survival mode, and the check below expects vis to drop. Creative mode
        // is restored at the end.
        player.setGameMode(GameType.SURVIVAL);
        var wand = WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood"));
        for (var aspect : Aspect.getPrimalAspects()) WandData.add(wand, aspect, 50, true);
        // Ten slots are used: slots 0 to 8 are the grid and slot 9 holds the wand charged with 50
        // of each primal aspect.
        var table = new SimpleContainer(10);
        table.setItem(9, wand);
        table.setItem(8, new ItemStack(Items.GLASS));
        table.setItem(0, new ItemStack(AlchemyContent.QUICKSILVER.get()));
        var menu = new ArcaneWorkbenchMenu(17, player.getInventory(), ContainerLevelAccess.NULL, table);
        check(menu.getSlot(0).getItem().is(ArtificeDevices.MIRROR_GLASS.get())
                && menu.getSlot(0).mayPickup(player), "actual workbench produces mirror glass");
        // Vis is read before the take so that consumption shows up as a strict decrease.
        int fire = WandData.get(wand, Aspect.FIRE);
        int earth = WandData.get(wand, Aspect.EARTH);
        // Taking the result through remove and then onTake is what uses up the ingredients and the
        // vis, so the checks after it run against the changed table and wand.
        var output = menu.getSlot(0).remove(1);
        menu.getSlot(0).onTake(player, output);
        check(output.is(ArtificeDevices.MIRROR_GLASS.get())
                && table.getItem(0).isEmpty() && table.getItem(8).isEmpty()
                && WandData.get(wand, Aspect.FIRE) < fire
                && WandData.get(wand, Aspect.EARTH) < earth, "actual shapeless arcane craft consumes both ingredients and vis");
        menu.removed(player);
        player.setGameMode(GameType.CREATIVE);
    }

    /**
     * Server-side results are checked by setting a flag inside server.execute and reading it a
     * couple of ticks later on the client. At tick 140, twenty ticks after the note event at 120,
     * the 10-tick pulse must have ended.
     */
    @SubscribeEvent static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.earAuditOnly")) return;
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        if (ticks == 80) server.execute(() -> prepare(server.getPlayerList().getPlayer(id)));
        if (ticks == 115) {
            check(prepared, "server setup complete");
            // 60 quads is ten boxes with six faces each. No face may use the missingno sprite.
            var quads = mc.getBlockRenderer().getBlockModel(mc.level.getBlockState(POS)).getQuads(mc.level.getBlockState(POS), null, RandomSource.create());
            check(quads.size() == 60 && quads.stream().noneMatch(q -> q.getSprite().contents().name().getPath().equals("missingno")), "all ten original renderer boxes have real textures");
            LiquidDeathAudit.shot(mc, "arcane-ear-off.png");
        }
        // Sends the vanilla note block's block event with id and param 0 to the placed note block,
        // as a natural play would.
        if (ticks == 120) server.execute(() -> server.overworld().blockEvent(NOTE, Blocks.NOTE_BLOCK, 0, 0));
        if (ticks == 125) server.execute(() -> { check(ear.redstoneSignal > 0, "actual vanilla note block event triggers ear"); heard = true; });
        if (ticks == 127) {
            check(heard, "vanilla note received");
            LiquidDeathAudit.shot(mc, "arcane-ear-on.png");
        }
        if (ticks == 140) server.execute(() -> { check(ear.redstoneSignal == 0, "actual natural pulse expired"); ended = true; });
        if (ticks == 150) {
            check(ended, "server pulse complete");
            var inv = mc.player.getInventory();
            var book = new ThaumonomiconScreen(new ThaumonomiconMenu(0, inv), inv,
                    Component.empty());
            book.auditOpen(ResearchCategories.getResearch("ARCANEEAR"), 0);
            mc.setScreen(book);
        }
        if (ticks == 160) LiquidDeathAudit.shot(mc, "arcane-ear-book.png");
        if (ticks >= 170 && ticks <= 220 && ticks % 10 == 0) {
            // n runs from 0 to 5 for ticks 170 to 220. BASICARTIFACE comes up three times and
            // opens on pages 0, 2 and 4 (n times 2); the other keys open on page 0.
            List<String> keys = List.of("BASICARTIFACE", "BASICARTIFACE", "BASICARTIFACE", "ARCTABLE", "RESTABLE", "TABLE");
            int n = (ticks - 170) / 10;
            var research = ResearchCategories.getResearch(keys.get(n));
            check(BasicsBookRecipes.researchIcon(research.key) != null, "actual research icon " + research.key);
            ((ThaumonomiconScreen) mc.screen).auditOpen(research, n < 3 ? n * 2 : 0);
        }
        // Each screenshot comes five ticks after its page opens, and numbering (ticks - 175) / 10
        // gives files 0 to 5, matching n.
        if (ticks >= 175 && ticks <= 225 && ticks % 10 == 5) {
            LiquidDeathAudit.shot(mc, "artifice-base-book-" + ((ticks - 175) / 10) + ".png");
        }
        if (ticks == 230) mc.stop();
    }
}

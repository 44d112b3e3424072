/*
 * Scripted in-game check that runs only when the system property
 * tc4modern.deconstructorFixAuditOnly is true, driven by a count of client ticks. At fixed tick
 * numbers it posts work to the integrated server with server.execute (fixture building, registry
 * and recipe checks, a wand-on-bookshelf test) and does client-side work directly (inspecting the
 * client block entity, opening the thaumonomicon, sampling the pulse, measuring tooltip
 * brightness). The two threads share static fields: ready and study are written on the server
 * thread and read later on the client thread, and the gaps between tick numbers give each step
 * time to finish. Every check prints a PASS line or throws with a FAIL prefix, and after the last
 * step the client stops.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.common.config.ConfigResearchData;
import thaumcraft.common.entities.EntitySpecialItem;
import thaumcraft.common.lib.research.PlayerKnowledge;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class DeconstructorFixAudit {
    /**
     * Origin of the test area; SINGLE is three blocks east and SHELF one block east and one north.
     */
    static final BlockPos BASE = new BlockPos(520, 121, -90);
    static final BlockPos SINGLE = BASE.offset(3, 0, 0);
    static final BlockPos SHELF = BASE.offset(1, 0, -1);
    /**
     * Counts only ticks where a player and level exist, so every step's tick number is measured
     * from the world being joined.
     */
    static int ticks;
    static int consumedBefore;
    static int poolBefore;
    /**
     * Volatile because the server thread sets it inside server.execute and the client thread reads
     * it at tick 60.
     */
    static volatile boolean ready;
    static Aspect richest;
    /**
     * A value of -1 means not yet captured; each sampling loop records only the first value past
     * its threshold.
     */
    static float bright = -1;
    static float dim = -1;
    static float missingBright;
    static float missingDim;
    static float enoughBright;
    static float enoughDim;
    /**
     * Set on the server thread during fixture setup and read by Tooltip on the render thread; both
     * threads run in the same JVM with an integrated server.
     */
    static ResearchItem study;

    /**
     * Prints a PASS marker or throws IllegalStateException with a FAIL marker, so a log can be
     * scanned for either prefix.
     */
    static void check(boolean ok, String description) {
        if (!ok) {
            throw new IllegalStateException("TC4_DECONFIX FAIL " + description);
        }
        System.out.println("TC4_DECONFIX PASS " + description);
    }

    static PlayerKnowledge knowledge(ServerPlayer player) {
        return ResearchKnowledge.load(player.getPersistentData());
    }

    /**
     * Sums the "current" pool over every registered aspect.
     */
    static int pool(ServerPlayer player) {
        int total = 0;
        var knowledge = knowledge(player);
        for (var aspect : Aspect.aspects.values()) {
            total += knowledge.getAspectPoolFor("current", aspect);
        }
        return total;
    }

    /**
     * Casts without checking, so the block at that position must be a deconstructor.
     */
    static DeconstructorEntity table(Level level, BlockPos at) {
        return (DeconstructorEntity) level.getBlockEntity(at);
    }

    /**
     * Row-major 3x3 grid: thaumometer top middle (index 1), axe middle left (3), table center (4),
     * pickaxe middle right (5), all other cells empty.
     */
    static List<ItemStack> grid(Item axe, Item pick) {
        var stacks = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        stacks.set(1, new ItemStack(TC4Modern.THAUMOMETER.get()));
        stacks.set(3, new ItemStack(axe));
        stacks.set(4, new ItemStack(TC4Modern.TABLE.get()));
        stacks.set(5, new ItemStack(pick));
        return stacks;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean is false unless the property is set to the string "true", so normal
        // play skips the whole audit.
        if (!Boolean.getBoolean("tc4modern.deconstructorFixAuditOnly")) {
            return;
        }
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        ticks++;
        if (ticks == 10 && mc.player.isDeadOrDying()) {
            mc.player.respawn();
        }
        // The audit assumes an integrated singleplayer server; all server-side steps use it.
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        if (ticks == 40) {
            server.execute(() -> {
                ConfigResearchData.init();
                var player = server.getPlayerList().getPlayer(id);
                var level = player.serverLevel();
                player.setGameMode(GameType.CREATIVE);
                player.getAbilities().flying = true;
                player.onUpdateAbilities();
                player.getInventory().clearContent();
                level.setDayTime(6000);
                // Removes every non-player entity within 16 blocks of BASE so leftover drops do
                // not disturb the entity counts and screenshots.
                level.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(16))
                        .stream().filter(entity -> !(entity instanceof Player)).forEach(Entity::discard);
                // Rebuilds a 17 by 13 block area (x -8..8, z -6..6) with a stone floor at y-1 and
                // seven layers of air above it.
                for (int x = -8; x <= 8; x++) {
                    for (int z = -6; z <= 6; z++) {
                        for (int y = -1; y < 7; y++) {
                            level.setBlock(BASE.offset(x, y, z),
                                    (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), Block.UPDATE_ALL);
                        }
                    }
                }
                for (BlockPos at : List.of(BASE, SINGLE)) {
                    level.setBlock(at, BasicsContent.DECONSTRUCTOR.get().defaultBlockState(), Block.UPDATE_ALL);
                }
                level.setBlock(BASE.offset(0, 0, 1), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(BASE.offset(0, 1, 1), HungryChest.BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
                // BASE gets a full stack of 64 so its table keeps working, while SINGLE gets one
                // log so one deconstruction empties it, which tick 200 checks on the client.
                table(level, BASE).setItem(0, new ItemStack(Items.COBBLESTONE, 64));
                table(level, SINGLE).setItem(0, new ItemStack(Items.OAK_LOG));
                var data = player.getPersistentData();
                ResearchKnowledge.discoverAll(data);
                DevCommands.grant(data, "DECONSTRUCTOR", new HashSet<>());
                study = ResearchCategories.getResearch("GOLEMWOOD");
                var puzzle = knowledge(player);
                // Every aspect pool is zeroed and only the first aspect of GOLEMWOOD's sorted list
                // gets 100, so the tooltip shows one affordable aspect and the rest unaffordable.
                var tags = study.tags.getAspectsSortedAmount();
                for (var aspect : Aspect.aspects.values()) {
                    puzzle.setAspectPool("current", aspect, (short) 0);
                }
                puzzle.setAspectPool("current", tags[0], (short) 100);
                ResearchKnowledge.save(data, puzzle);
                ThaumometerItem.sync(player, "");
                // Stands the player 2.6 blocks north of BASE at yaw 0 (facing south), pitched down
                // slightly towards the tables.
                player.connection.teleport(BASE.getX() + 0.5, BASE.getY(), BASE.getZ() - 2.6, 0, 14);
                // Set as the last statement, so a true value at tick 60 means the whole setup ran
                // without throwing.
                ready = true;
            });
        }
        if (ticks == 60) {
            check(ready, "fixture built");
            server.execute(() -> {
                var player = server.getPlayerList().getPlayer(id);
                var level = player.serverLevel();
                // The advanced_deconstructor id must resolve in both the block and the item
                // registry to the ordinary deconstructor.
                var old = AlchemyContent.id("advanced_deconstructor");
                check(BuiltInRegistries.BLOCK.get(old) == BasicsContent.DECONSTRUCTOR.get()
                        && BuiltInRegistries.ITEM.get(old) == BasicsContent.DECONSTRUCTOR.get().asItem(),
                        "removed advanced table id loads as the ordinary table");
                check(ResearchCategories.getResearch("ADVDECONSTRUCTOR") == null
                        && ArcaneRecipes.find(grid(Items.NETHERITE_AXE, Items.NETHERITE_PICKAXE), Set.of("DECONSTRUCTOR")) == null,
                        "advanced table research and recipe removed");
                // The golden-tool grid must still produce the ordinary table and cost exactly 20
                // entropy.
                var gold = ArcaneRecipes.find(grid(Items.GOLDEN_AXE, Items.GOLDEN_PICKAXE), Set.of("DECONSTRUCTOR"));
                check(gold != null && gold.output().is(BasicsContent.DECONSTRUCTOR.get().asItem())
                        && gold.cost().getAmount(Aspect.ENTROPY) == 20,
                        "golden tools still make the ordinary table for 20");
            });
        }
        if (ticks == 200) {
            // Reads the client level's copy, so an empty slot shows that the emptied inventory
            // reached the client through the update tag.
            var client = (DeconstructorEntity) mc.level.getBlockEntity(SINGLE);
            check(client != null && client.getItem(0).isEmpty(), "client copy of the table drops its last item (hologram gone)");
        }
        if (ticks == 210) {
            LiquidDeathAudit.shot(mc, "deconfix-hologram-hungry-chest.png");
        }
        if (ticks == 220) {
            server.execute(() -> {
                var player = server.getPlayerList().getPlayer(id);
                var level = player.serverLevel();
                player.setGameMode(GameType.SURVIVAL);
                level.setBlock(SHELF, Blocks.BOOKSHELF.defaultBlockState(), Block.UPDATE_ALL);
                var wand = new ItemStack(TC4Modern.BASIC_WAND.get());
                player.setItemInHand(InteractionHand.MAIN_HAND, wand);
                // Calls onItemUseFirst directly with a hit on the shelf's top face instead of
                // simulating a click.
                var result = wand.getItem().onItemUseFirst(wand, new UseOnContext(player, InteractionHand.MAIN_HAND,
                        new BlockHitResult(SHELF.getCenter(), Direction.UP, SHELF, false)));
                var books = level.getEntitiesOfClass(EntitySpecialItem.class, new AABB(SHELF).inflate(1),
                        item -> item.getItem().is(TC4Modern.THAUMONOMICON.get()));
                // Passes only if the use consumed the action, the shelf is gone and exactly one
                // special item holding a thaumonomicon lies within one block of it.
                check(result.consumesAction() && level.isEmptyBlock(SHELF) && books.size() == 1,
                        "wand on bookshelf: special thaumonomicon item replaces the shelf");
            });
        }
        if (ticks == 223) {
            LiquidDeathAudit.shot(mc, "deconfix-thaumonomicon-sparkles.png");
        }
        if (ticks == 240) {
            var inventory = mc.player.getInventory();
            // Built on the client only, with window id 0, since this book screen is never opened
            // through the server.
            var book = new ThaumonomiconScreen(new ThaumonomiconMenu(0, inventory), inventory, Component.empty());
            book.auditBrowser("BASICS", 6, 3);
            mc.setScreen(book);
        }
        // Samples the book's pulse on each tick from 250 to 299; the first value above 0.96 and
        // the first below 0.54 each take one screenshot.
        if (ticks >= 250 && ticks < 300 && mc.screen instanceof ThaumonomiconScreen) {
            float p = ThaumonomiconScreen.pulse();
            if (bright < 0 && p > 0.96f) {
                bright = p;
                LiquidDeathAudit.shot(mc, "deconfix-book-pulse-bright.png");
            }
            if (dim < 0 && p < 0.54f) {
                dim = p;
                LiquidDeathAudit.shot(mc, "deconfix-book-pulse-dim.png");
            }
        }
        if (ticks == 300) {
            // Both thresholds must have been crossed, which shows that the pulse reaches near both
            // ends of its 0.5 to 1.0 range.
            check(bright > 0.96f && dim < 0.54f, "available research pulses 0.5..1.0 like GuiResearchBrowser bright="
                    + bright + " dim=" + dim);
            var book = (ThaumonomiconScreen) mc.screen;
            book.auditOpen(ResearchCategories.getResearch("DECONSTRUCTOR"), 0);
        }
        if (ticks == 310) {
            LiquidDeathAudit.shot(mc, "deconfix-deconstructor-page.png");
        }
        if (ticks == 320) {
            // Resets the markers so the tooltip phase can capture its own extremes.
            dim = -1;
            bright = -1;
            mc.setScreen(new Tooltip());
        }
        if (ticks >= 330 && ticks < 400 && mc.screen instanceof Tooltip) {
            float p = ThaumonomiconScreen.pulse();
            // && binds tighter than ||, so this captures a still-missing bright sample when p is
            // high or a still-missing dim sample when p is low; the else branch below is reached
            // only through the low case.
            if (bright < 0 && p > 0.96f || dim < 0 && p < 0.54f) {
                // Reads the framebuffer at once and closes the native image after measuring so its
                // off-heap memory is freed.
                var image = Screenshot.takeScreenshot(mc.getMainRenderTarget());
                double scale = mc.getWindow().getGuiScale();
                // The tooltip is drawn at (40, 40); the sampling assumes the affordable aspect's
                // icon sits there and the next one 18 GUI pixels to the right, at 58.
                float enough = luma(image, 40, 40, scale);
                float missing = luma(image, 58, 40, scale);
                image.close();
                if (p > 0.96f) {
                    bright = p;
                    enoughBright = enough;
                    missingBright = missing;
                    LiquidDeathAudit.shot(mc, "deconfix-tooltip-bright.png");
                } else {
                    dim = p;
                    enoughDim = enough;
                    missingDim = missing;
                    LiquidDeathAudit.shot(mc, "deconfix-tooltip-dim.png");
                }
            }
        }
        if (ticks == 400) {
            System.out.println("TC4_DECONFIX tooltip enough " + enoughBright + "/" + enoughDim + " missing "
                    + missingBright + "/" + missingDim);
            check(bright > 0 && dim > 0, "tooltip captured at both pulse extremes");
            // The affordable icon may change by at most 3% between extremes; for example, with a
            // bright luma of 300 the dim one must lie within 291 to 309.
            check(Math.abs(enoughBright - enoughDim) <= enoughBright * 0.03f, "affordable aspect stays steady");
            // The unaffordable icon must be below 80% of its bright luma at the dim extreme, for
            // example under 240 if the bright value was 300.
            check(missingDim < missingBright * 0.8f, "unaffordable aspect blinks like the original");
            mc.setScreen(null);
        }
        if (ticks == 410) {
            System.out.println("TC4_DECONFIX ALL PASS");
            mc.stop();
        }
    }

    /**
     * Averages R+G+B (0 to 765) over a 16 by 16 GUI-pixel square converted to framebuffer pixels;
     * at scale 2, (40, 40) covers pixels 80 to 111 on both axes, 1024 samples. Summing all three
     * channels makes the byte order of getPixelRGBA irrelevant, and an empty range returns 0.
     */
    static float luma(NativeImage image, int x, int y, double scale) {
        long sum = 0;
        int count = 0;
        for (int px = (int) (x * scale); px < (int) ((x + 16) * scale); px++) {
            for (int py = (int) (y * scale); py < (int) ((y + 16) * scale); py++) {
                int pixel = image.getPixelRGBA(px, py);
                sum += (pixel & 0xff) + (pixel >> 8 & 0xff) + (pixel >> 16 & 0xff);
                count++;
            }
        }
        return count == 0 ? 0 : (float) sum / count;
    }

    /**
     * Bare screen that draws only a black fill and the study tooltip, so the measured brightness
     * comes from the tooltip icons alone.
     */
    static final class Tooltip extends Screen {
        static final int X = 40;
        static final int Y = 40;

        Tooltip() {
            super(Component.literal("study"));
        }

        @Override
        public boolean isPauseScreen() {
            // A pause screen would pause the integrated server in singleplayer; this keeps it
            // running while the tooltip is measured.
            return false;
        }

        @Override
        public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
            gui.fill(0, 0, width, height, 0xff000000);
            // Draws the tooltip image for study at (X, Y), the origin the luma samples depend on.
            ClientTooltipComponent.create(new ResearchBrowserTooltip.Study(study, Component.literal("study")))
                    .renderImage(font, X, Y, gui);
        }

        @Override
        public void renderBackground(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        }
    }
}

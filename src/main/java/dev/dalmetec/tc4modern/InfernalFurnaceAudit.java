/*
 * Drives a scripted end-to-end check of the infernal furnace from the client tick, and runs only
 * when the system property tc4modern.furnaceAuditOnly is true. At set client tick counts it runs
 * prepare and finish on the integrated server thread, checks their flags, takes screenshots
 * through LiquidDeathAudit and opens Thaumonomicon pages. prepare builds the 3x3x3 structure,
 * forms it with a real wand use and feeds the furnace; the natural smelting then runs between the
 * two server calls. finish tests the smelted output, the save round trip and the breaking of the
 * structure. Any failed check throws and ends the run.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.research.ResearchCategories;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class InfernalFurnaceAudit {
    /**
     * The test area is offset 80 blocks on both horizontal axes from FocalAudit's base, and the
     * core is the middle cell of the 3x3x3 shell.
     */
    static final BlockPos BASE = FocalAudit.BASE.offset(80, 0, 80);
    static final BlockPos CORE = BASE.offset(1, 1, 1);
    static int ticks;
    /**
     * Written on the server thread and read on the client thread, so both flags are volatile.
     */
    static volatile boolean ready;
    static volatile boolean done;
    /**
     * Set by prepare and read by finish, so finish only works after prepare has formed the
     * furnace.
     */
    static InfernalFurnaceEntity furnace;

    /**
     * Prints a PASS line for each passing label and throws IllegalStateException on the first
     * failure, which stops every later step.
     */
    static void check(boolean value, String label) {
        if (!value) {
            throw new IllegalStateException("TC4_INFERNAL FAIL " + label);
        }
        System.out.println("TC4_INFERNAL PASS " + label);
    }

    /**
     * Resets the player to survival with flight, an empty inventory and every research granted,
     * then clears the area and builds and forms the furnace.
     */
    static void prepare(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        player.getInventory().selected = 0;
        RunicAudit.clear(player);
        player.getInventory().clearContent();
        player.setGameMode(GameType.SURVIVAL);
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        for (var category : ResearchCategories.researchCategories.values()) {
            for (var research : category.research.values()) {
                DevCommands.grant(player.getPersistentData(), research.key, new java.util.HashSet<>());
            }
        }
        ThaumometerItem.sync(player, "");
        level.setDayTime(6000L);
        level.setWeatherParameters(10_000, 0, false, false);
        // Clears a 13-by-13 area from x and z -5 to 7, putting stone at y = -1 and air from 0 to
        // 7.
        for (int x = -5; x <= 7; x++) {
            for (int z = -5; z <= 7; z++) {
                for (int y = -1; y <= 7; y++) {
                    level.setBlock(BASE.offset(x, y, z), y == -1
                        ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
        // 3x3x3 shell: lava core with open top, nether brick corners, iron bars outlet on the east side
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                for (int z = 0; z < 3; z++) {
                    // Middle column: obsidian, lava, then open air on top; even x and even z give
                    // the four nether brick corner columns; iron bars sit at the middle of the
                    // east face; everything else is obsidian.
                    Block block = x == 1 && z == 1
                        ? (y == 2 ? Blocks.AIR : (y == 1 ? Blocks.LAVA : Blocks.OBSIDIAN))
                        : ((x % 2 == 0 && z % 2 == 0) ? Blocks.NETHER_BRICKS
                        : (y == 1 && x == 2 && z == 1 ? Blocks.IRON_BARS : Blocks.OBSIDIAN));
                    level.setBlock(BASE.offset(x, y, z), block.defaultBlockState(), 2);
                }
            }
        }
        var empty = WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood"));
        // A wand with no stored vis must fail to form the furnace before the funded attempt.
        check(!InfernalFurnaceCreation.create(level, BASE, player, empty), "insufficientvis rejectsformation");

        var wand = empty.copy();
        for (var aspect : Aspect.getPrimalAspects()) {
            WandData.add(wand, aspect, 50, true);
        }
        // expected is the same wand after charging 50 fire and 50 earth through consumeCrafting,
        // so the later comparison covers the cap's cost change for every primal.
        var expected = wand.copy();
        WandData.consumeCrafting(expected,
            new AspectList().add(Aspect.FIRE, 50).add(Aspect.EARTH, 50), true, player);
        player.setItemInHand(InteractionHand.MAIN_HAND, wand);
        // The click targets the top layer of the corner column above BASE, forming the structure
        // through the wand item's own use handler.
        BlockPos click = BASE.above(2);
        var result = ((BasicWandItem) wand.getItem()).onItemUseFirst(wand,
            new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(click.getCenter(), Direction.UP, click, false)));
        check(result.consumesAction()
            && level.getBlockEntity(CORE) instanceof InfernalFurnaceEntity, "real wand interaction forms original3x3x3");
        for (var aspect : Aspect.getPrimalAspects()) {
            check(WandData.get(wand, aspect) == WandData.get(expected, aspect),
                "exact50Ignis50Terra capdiscount " + aspect.getTag());
        }
        furnace = (InfernalFurnaceEntity) level.getBlockEntity(CORE);
        int converted = 0;
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                for (int z = 0; z < 3; z++) {
                    if (level.getBlockState(BASE.offset(x, y, z)).is(TC4Modern.INFERNAL_FURNACE.get())) {
                        converted++;
                    }
                }
            }
        }
        // 26 of the 27 cells convert, since the air above the core stays empty.
        check(converted == 26 && level.isEmptyBlock(CORE.above()), "26convertedcells open top intact");
        check(level.getBlockState(CORE.east()).getValue(InfernalFurnaceBlock.PART) == 10,
            "original east outlet");
        ItemStack fueless = new ItemStack(Items.IRON_ORE);
        check(furnace.accept(fueless), "accept smeltable withoutfuel");
        // A stick is accepted but must not remain in the contents, unlike the smeltable iron ore
        // added without fuel.
        check(furnace.accept(new ItemStack(Items.STICK))
            && furnace.contents.items.stream().noneMatch(stack -> stack.is(Items.STICK)), "unsmeltableitem destroyedoriginal");
        // The player is moved to the outer corner of the area and switched to slot 8 so the
        // screenshots frame the furnace.
        player.connection.teleport(BASE.getX() + 6.0, BASE.getY() + 3.0, BASE.getZ() + 6.0, 135f, 20f);
        player.getInventory().selected = 8;
        ready = true;
    }

    /**
     * Checks that the ore placed in prepare was smelted into an ingot dropped near the core, then
     * tests saving and breaking.
     */
    static void finish(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        check(furnace.contents.items.stream().allMatch(ItemStack::isEmpty),
            "natural nofuel smelting consumesinput");
        check(level.getEntitiesOfClass(ItemEntity.class, new AABB(CORE).inflate(5))
            .stream().anyMatch(entity -> entity.getItem().is(Items.IRON_INGOT)), "natural outlet ejects iron ingot");
        // Saving and reloading into a fresh entity checks that the stored queue comes back with 32
        // slots.
        var saved = furnace.saveWithFullMetadata(level.registryAccess());
        var copy = new InfernalFurnaceEntity(CORE, furnace.getBlockState());
        copy.loadWithComponents(saved, level.registryAccess());
        check(copy.contents.items.size() == 32, "original32slot savedqueue");
        // Removing the core must release a blaze with regeneration and fire resistance and put the
        // corner, core base and outlet blocks back.
        level.removeBlock(CORE, false);
        check(level.getEntitiesOfClass(Blaze.class, new AABB(CORE).inflate(5)).stream()
            .anyMatch(entity -> entity.hasEffect(MobEffects.REGENERATION)
                && entity.hasEffect(MobEffects.FIRE_RESISTANCE)), "breakingcore releases enhancedblaze");
        check(level.getBlockState(BASE).is(Blocks.NETHER_BRICKS)
            && level.getBlockState(BASE.offset(1, 0, 1)).is(Blocks.OBSIDIAN)
            && level.getBlockState(CORE.east()).is(Blocks.IRON_BARS), "breakingcore restoresoriginalmaterials");
        // Blazes within 10 blocks are discarded so they do not affect later screenshots.
        level.getEntitiesOfClass(Blaze.class, new AABB(CORE).inflate(10)).forEach(Entity::discard);
        done = true;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.furnaceAuditOnly")) {
            return;
        }
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        // ticks only counts ticks with a player and level present, so the schedule starts once the
        // world is loaded.
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        java.util.UUID id = mc.player.getUUID();
        // Schedule: 80 prepare, 140 check and screenshot, 250 screenshot, 280 finish, 300 check
        // and open the book, 310 to 330 book pages and screenshots, 340 stop; the gaps give the
        // server time to form and smelt.
        if (ticks == 80) {
            server.execute(() -> prepare(server.getPlayerList().getPlayer(id)));
        }
        if (ticks == 140) {
            check(ready, "server formationpassed");
            LiquidDeathAudit.shot(mc, "infernal-furnace-formed.png");
        }
        if (ticks == 250) {
            LiquidDeathAudit.shot(mc, "infernal-furnace-smelted.png");
        }
        if (ticks == 280) {
            server.execute(() -> finish(server.getPlayerList().getPlayer(id)));
        }
        if (ticks == 300) {
            check(done, "natural smelting/restoration passed");
            var inv = mc.player.getInventory();
            var book = new ThaumonomiconScreen(new ThaumonomiconMenu(0, inv), inv, Component.empty());
            book.auditOpen(ResearchCategories.getResearch("INFERNALFURNACE"), 0);
            mc.setScreen(book);
        }
        if (ticks == 310) {
            LiquidDeathAudit.shot(mc, "infernal-furnace-book-construct.png");
        }
        // Switches the already open book to page 2 of the infernal furnace research.
        if (ticks == 320) {
            ((ThaumonomiconScreen) mc.screen).auditOpen(ResearchCategories.getResearch("INFERNALFURNACE"), 2);
        }
        if (ticks == 330) {
            LiquidDeathAudit.shot(mc, "infernal-furnace-book-2.png");
        }
        if (ticks == 340) {
            mc.stop();
        }
    }
}

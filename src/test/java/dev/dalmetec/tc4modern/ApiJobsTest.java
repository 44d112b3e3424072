/*
 * Drives the addon API end to end, calling it as an addon would and then checking that the game
 * reacts. A static setup registers aspect tags, a per-stack aspect provider and an infusion recipe
 * before the game starts. Each test then registers its own hook, builds a small scene at its own
 * site and runs the game through Play and Launcher until the addon's effect shows. World changes
 * go through Launcher.onServerThread, and Play.tick advances time so crucibles boil, items fall
 * and bores dig. Nothing here unregisters a hook, so each registration stays in force for the
 * tests that run after it.
 */
package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import baubles.api.BaubleType;
import baubles.api.BaublesApi;
import baubles.api.IBauble;
import dev.dalmetec.tc4modern.api.AspectContainers;
import dev.dalmetec.tc4modern.api.AspectSource;
import dev.dalmetec.tc4modern.api.TC4Addons;
import standin.Jei;
import standin.Launcher;
import thaumcraft.api.IGoggles;
import thaumcraft.api.IRunicArmor;
import thaumcraft.api.IVisDiscountGear;
import thaumcraft.api.IWarpingGear;
import thaumcraft.api.ThaumcraftApiHelper;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.crafting.ArcanePattern;
import thaumcraft.api.crafting.CrucibleRecipe;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.common.lib.vis.VisGearDiscount;

/** The addon API jobs and the baubles and legacy ore name compat: the public API called as an addon does, then the game part that reads it. */
class ApiJobsTest {
    /** What an addon registers while the mod loads, before any world exists. */
    @BeforeAll
    static void start() {
        // Cobweb gets 6 MAGIC, the exact amount addonAspectsDissolveInCrucible expects both from
        // ThaumcraftApiHelper and in the crucible.
        TC4Addons.registerObjectTag(ResourceLocation.parse("minecraft:cobweb"), new AspectList().add(Aspect.MAGIC, 6));
        // Hay gets 3 VOID, which addonReadsPlayerKnowledge expects the player to discover by
        // scanning a hay block.
        TC4Addons.registerObjectTag(ResourceLocation.parse("minecraft:hay_block"), new AspectList().add(Aspect.VOID, 3));
        // The provider answers only for clocks and returns null for every other stack; the
        // crucible test expects one dropped clock to add 4 AURA.
        TC4Addons.registerAspectProvider((stack, level) -> stack.is(Items.CLOCK) ? new AspectList().add(Aspect.AURA, 4) : null);
        // Registered before the game starts, so the matrix and the JEI plugin both see it;
        // addonRecipesCraft looks it up by the key ADDON_STAR and the nether star output.
        TC4Addons.addInfusionRecipe(new InfusionItemRecipes.Recipe("ADDON_STAR", "", () -> Items.NETHER_STAR, 2,
                new AspectList().add(Aspect.MAGIC, 8), () -> Items.DIAMOND, List.of(() -> Items.GOLD_INGOT)));
        // Starts the game only after every load-time registration above is in place.
        Launcher.start(true);
    }

    /**
     * Sites are 40 blocks apart along x, so site(1) is at x -240 and site(12) at x -680, all at y
     * 64 and z 300. This spacing keeps the cleared scenes from overlapping, even site(7)'s clear
     * of radius 14.
     */
    static BlockPos site(int n) {
        return new BlockPos(-200 - 40 * n, 64, 300);
    }

    /** Open ground: air above y 63 around the position, stone below the floor. */
    static void clear(BlockPos pos, int r) {
        Launcher.onServerThread(() -> {
            // Covers r blocks each way in x and z, from one block below pos to six above it.
            for (BlockPos p : BlockPos.betweenClosed(pos.offset(-r, -1, -r), pos.offset(r, 6, r))) {
                // Only the layer under pos becomes stone, giving a one-block floor with air above.
                // Flag 2 sends the change to clients without notifying neighbouring blocks.
                Play.level().setBlock(p, p.getY() < pos.getY() ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
            }
        });
    }

    static ItemStack wand() {
        // The wand has gold caps on a greatwood rod.
        ItemStack wand = WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood"));
        for (Aspect aspect : Aspect.getPrimalAspects()) {
            // Adds 2000 of each primal aspect, so the wand uses in these tests have vis to draw
            // on.
            WandData.add(wand, aspect, 2000, true);
        }
        return wand;
    }

    /** A filled crucible on nitor, brought to the boil. */
    static CrucibleEntity boilingCrucible(BlockPos pos) {
        // Clears radius 2 and leaves a stone floor at pos.y-1; the next line replaces the floor
        // block under pos with nitor, the heat source.
        clear(pos, 2);
        Play.set(pos.below(), TC4Modern.NITOR_BLOCK.get().defaultBlockState());
        Play.set(pos, Blocks.CAULDRON.defaultBlockState());
        Play.hold(wand());
        // Using the wand on the cauldron must turn it into a crucible; the next line fails if it
        // did not.
        Play.useOn(pos, Direction.UP);
        CrucibleEntity crucible = assertInstanceOf(CrucibleEntity.class, Play.level().getBlockEntity(pos));
        Play.hold(new ItemStack(Items.WATER_BUCKET));
        Play.useOn(pos, Direction.UP);
        // 200 ticks for the water to heat. The boiling assert makes a test fail here, not later at
        // a confusing dissolve check.
        Play.tick(200);
        assertTrue(crucible.crucible.boiling());
        return crucible;
    }

    /** Throws a stack into the block space at pos, as the player drops it there. */
    static ItemEntity drop(BlockPos pos, ItemStack stack) {
        // Spawned at the block's centre, 0.9 up, inside the crucible's block space so it lands in
        // the liquid.
        ItemEntity item = new ItemEntity(Play.level(), pos.getX() + 0.5, pos.getY() + 0.9, pos.getZ() + 0.5, stack);
        // Zero motion, so the item falls straight in instead of scattering.
        item.setDeltaMovement(0, 0, 0);
        // The test player is set as the thrower, as when the player drops it by hand.
        item.setThrower(Play.player());
        Launcher.onServerThread(() -> Play.level().addFreshEntity(item));
        return item;
    }

    static List<ItemEntity> items(BlockPos pos, double range) {
        // The box is the block grown by range on every side, so range 2 covers a 5x5x5 cube
        // centred on pos.
        return Play.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(range));
    }

    /** An addon's aspect table for an item, and its per-stack provider, are what the crucible dissolves. */
    @Test
    void addonAspectsDissolveInCrucible() {
        // Checks the plain aspect lookup first, apart from any world state.
        assertEquals(6, ThaumcraftApiHelper.getObjectAspects(new ItemStack(Items.COBWEB)).getAmount(Aspect.MAGIC));

        BlockPos pos = site(1);
        CrucibleEntity crucible = boilingCrucible(pos);
        drop(pos, new ItemStack(Items.COBWEB));
        drop(pos, new ItemStack(Items.CLOCK));
        // Both items dissolve within these 20 ticks. The exact amounts below show that the cobweb
        // adds its whole table and the clock adds the provider's 4 AURA, with neither mixed into
        // the other.
        Play.tick(20);
        assertEquals(6, crucible.crucible.aspects.getAmount(Aspect.MAGIC), crucible.crucible.aspects.toString());
        assertEquals(4, crucible.crucible.aspects.getAmount(Aspect.AURA), crucible.crucible.aspects.toString());
    }

    /** An addon's crucible and arcane recipes craft in the crucible and on the worktable; its infusion shows in JEI. */
    @Test
    void addonRecipesCraft() {
        // Grants the test player ALUMENTUM, the research the new crucible recipe names.
        Launcher.command("tc4dev research ALUMENTUM");
        // Added at runtime, after the game has started: a feather plus 2 LIGHT gives 3 glowstone
        // dust.
        TC4Addons.addCrucibleRecipe("ADDON_GLOW", new CrucibleRecipe("ALUMENTUM", new ItemStack(Items.GLOWSTONE_DUST, 3),
                Ingredient.of(Items.FEATHER), new AspectList().add(Aspect.LIGHT, 2)));
        BlockPos pos = site(2);
        CrucibleEntity crucible = boilingCrucible(pos);
        // Two torches go in first to put LIGHT in the crucible. The assert checks that at least 2
        // is there before the feather is dropped.
        drop(pos, new ItemStack(Items.TORCH, 2));
        Play.tick(20);
        assertTrue(crucible.crucible.aspects.getAmount(Aspect.LIGHT) >= 2, crucible.crucible.aspects.toString());
        drop(pos, new ItemStack(Items.FEATHER));
        Play.tick(20);
        // Looks for a stack of exactly 3 glowstone dust within 2 blocks of the crucible.
        assertTrue(items(pos, 2).stream().anyMatch(e -> e.getItem().is(Items.GLOWSTONE_DUST) && e.getItem().getCount() == 3),
                items(pos, 2).toString());

        Launcher.command("tc4dev research ARCTABLE");
        Ingredient web = Ingredient.of(Items.COBWEB);
        // A 1x1 arcane recipe: one cobweb and 2 AIR give 9 string. Its pattern matches through the
        // ingredient's test method.
        TC4Addons.addArcaneRecipe(new ArcaneRecipes.Entry("ADDON_STRING", "ARCTABLE", 1, 1, List.of(web), new ItemStack(Items.STRING, 9),
                new AspectList().add(Aspect.AIR, 2), new ArcanePattern<ItemStack>("ARCTABLE", 1, 1,
                        List.of(web::test))));
        BlockPos table = site(2).east(6);
        Play.set(table, TC4Modern.ARCANE_WORKBENCH.get().defaultBlockState());
        var bench = (ArcaneWorkbenchEntity) Play.level().getBlockEntity(table);
        // The wand in bench slot 9 supplies the vis for the AIR cost.
        Launcher.onServerThread(() -> bench.inventory.setItem(9, wand()));
        // An empty hand, so using the bench opens its menu.
        Play.hold(ItemStack.EMPTY);
        Play.useOn(table, Direction.UP);
        var menu = assertInstanceOf(ArcaneWorkbenchMenu.class, Play.player().containerMenu);
        Play.player().getInventory().setItem(0, new ItemStack(Items.COBWEB));
        Launcher.onServerThread(() -> {
            // Menu slot 38 holds the cobweb just put in hotbar slot 0; the first click picks it up
            // and the second puts it in menu slot 2. The result then shows in slot 0.
            menu.clicked(38, 0, ClickType.PICKUP, Play.player());
            menu.clicked(2, 0, ClickType.PICKUP, Play.player());
        });
        assertTrue(menu.getSlot(0).getItem().is(Items.STRING), menu.getSlot(0).getItem().toString());
        assertEquals(9, menu.getSlot(0).getItem().getCount());
        // Closes the menu so later tests start with the player outside it.
        Launcher.onServerThread(() -> Play.player().closeContainer());

        // The load-time infusion must reach both the matrix's recipe list and JEI's infusion
        // category.
        assertTrue(InfusionItemRecipes.all().stream().anyMatch(r -> r.key().equals("ADDON_STAR")), "the matrix knows it");
        assertTrue(Jei.instance.recipes.get(TC4JeiPlugin.INFUSION).stream().anyMatch(r -> r instanceof TC4JeiPlugin.InfusionDisplay d
                && d.id().equals("ADDON_STAR") && d.output().is(Items.NETHER_STAR)), "JEI lists the addon infusion");
    }

    /** An addon's golem hook adds a goal to new golems, answers a right-click and hears of the golem's removal. */
    @Test
    void addonGolemHookRuns() {
        // Records hook calls in order, so the last assert also checks that interact came before
        // removed.
        List<String> seen = new ArrayList<>();
        // The goal can never start; it only marks that the hook's goal reached the golem's
        // selector.
        Goal goal = new Goal() {
            @Override
            public boolean canUse() {
                return false;
            }
        };
        TC4Addons.registerGolemHook(new TC4Addons.GolemHook() {
            @Override
            public void goals(StrawGolem golem, BiConsumer<Integer, Goal> add) {
                // Adds the goal at priority 9.
                add.accept(9, goal);
            }

            @Override
            public InteractionResult interact(StrawGolem golem, Player player,
                    InteractionHand hand) {
                // Anything but a stick returns PASS, so only stick clicks are recorded.
                if (!player.getItemInHand(hand).is(Items.STICK)) {
                    return InteractionResult.PASS;
                }
                seen.add("interact");
                return InteractionResult.SUCCESS;
            }

            @Override
            public void removed(StrawGolem golem, Player player, boolean dismantled) {
                // Records removal whether or not the golem was dismantled.
                seen.add("removed");
            }
        });
        BlockPos floor = site(3);
        // Clearing from floor.above() leaves the floor block itself as stone for the placer to
        // target.
        clear(floor.above(), 3);
        // Stands the player 2 blocks east of the spot, close enough to place and hit the golem.
        Launcher.onServerThread(() -> Play.player().teleportTo(floor.getX() + 2.5, floor.getY() + 1, floor.getZ() + 0.5));
        Play.hold(new ItemStack(Golemancy.placer(GolemMaterial.WOOD).get()));
        Play.useOn(floor, Direction.UP);
        // Takes the first golem near the spot; get(0) throws if none spawned.
        StrawGolem golem = Play.level().getEntitiesOfClass(StrawGolem.class, new AABB(floor.above()).inflate(1)).get(0);
        assertTrue(golem.goalSelector.getAvailableGoals().stream().anyMatch(g -> g.getGoal() == goal), "addon goal added");
        Play.hold(new ItemStack(Items.STICK));
        Launcher.onServerThread(() -> Play.player().interactOn(golem, InteractionHand.MAIN_HAND));
        assertEquals(List.of("interact"), seen);
        Play.hold(new ItemStack(Golemancy.BELL.get()));
        // Hitting the golem while holding the bell must remove it, and the hook hears of that.
        Launcher.onServerThread(() -> Play.player().attack(golem));
        assertTrue(golem.isRemoved());
        assertEquals(List.of("interact", "removed"), seen);
    }

    /** An addon's block-break hook takes over a break before the game (or an elemental tool) does it. */
    @Test
    void addonBlockBreakHookHandlesBreak() {
        List<BlockPos> seen = new ArrayList<>();
        TC4Addons.registerBlockBreakHook((stack, pos, player) -> {
            // Declining anything but a blaze rod lets the game break the block as usual.
            if (!stack.is(Items.BLAZE_ROD)) {
                return false;
            }
            seen.add(pos);
            return true;
        });
        BlockPos pos = site(4);
        clear(pos, 1);
        Play.set(pos, Blocks.STONE.defaultBlockState());
        Play.hold(new ItemStack(Items.BLAZE_ROD));
        // When the hook takes the break, breakBlock returns false and the stone stays.
        assertFalse(Play.breakBlock(pos));
        assertEquals(List.of(pos), seen);
        assertTrue(Play.level().getBlockState(pos).is(Blocks.STONE), "the hook handled it");
        Play.hold(ItemStack.EMPTY);
        // With an empty hand the hook declines, so the game breaks the block and seen stays at one
        // entry.
        assertTrue(Play.breakBlock(pos));
        assertTrue(Play.level().getBlockState(pos).isAir());
        assertEquals(1, seen.size());
    }

    /** An addon tool (shears here) works as the arcane bore's digging tool, spent as the addon says. */
    @Test
    void addonToolDrivesBore() {
        // A one-element array, so the anonymous tool can count consume calls.
        int[] used = new int[1];
        TC4Addons.registerBoreTool(new TC4Addons.BoreTool() {
            @Override
            public boolean accepts(ItemStack stack) {
                return stack.is(Items.SHEARS);
            }

            @Override
            public boolean canUse(ItemStack stack) {
                return true;
            }

            @Override
            public boolean consume(ItemStack stack, ServerLevel level, LivingEntity shooter) {
                used[0]++;
                return true;
            }
        });
        BlockPos base = site(5);
        clear(base, 6);
        BlockPos bore = base.above();
        var facing = BlockStateProperties.FACING;
        // The base faces south, toward the chest it fills; the bore on top faces east, into the
        // dirt.
        Play.set(base, ArcaneBore.BASE.get().defaultBlockState().setValue(facing, Direction.SOUTH));
        Play.set(bore, ArcaneBore.BORE.get().defaultBlockState().setValue(facing, Direction.EAST));
        Play.set(base.south(), Blocks.CHEST.defaultBlockState());
        Play.set(base.north(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        // Fills x +2..+4, y -1..+3 and z -2..+2 from the base with dirt: 3 by 5 by 5, or 75
        // blocks.
        for (BlockPos p : BlockPos.betweenClosed(base.offset(2, -1, -2), base.offset(4, 3, 2))) {
            Play.set(p.immutable(), Blocks.DIRT.defaultBlockState());
        }
        var entity = assertInstanceOf(ArcaneBore.BoreEntity.class, Play.level().getBlockEntity(bore));
        Launcher.onServerThread(() -> {
            // Slot 0 takes the excavation focus and slot 1 the addon's digging tool.
            entity.setItem(0, new ItemStack(FociWorld.EXCAVATION.get()));
            entity.setItem(1, new ItemStack(Items.SHEARS));
        });
        // Slot 1 must accept shears only because the registered tool accepts them.
        assertTrue(entity.canPlaceItem(1, new ItemStack(Items.SHEARS)));
        assertTrue(entity.validItems(), "focus and addon tool in the bore");
        // 400 ticks of digging; the test needs at least 3 blocks dug.
        Play.tick(400);
        var chest = assertInstanceOf(ChestBlockEntity.class, Play.level().getBlockEntity(base.south()));
        int dirt = 0;
        // Sums dirt over every chest slot, since mined blocks can fill more than one stack.
        for (int i = 0; i < chest.getContainerSize(); i++) {
            if (chest.getItem(i).is(Items.DIRT)) dirt += chest.getItem(i).getCount();
        }
        assertTrue(dirt >= 3, "dirt in the chest: " + dirt);
        // The dirt count must equal the consume calls, so each block that reached the chest spent
        // the tool exactly once.
        assertEquals(dirt, used[0], "the addon spent its tool once per block");
    }

    /** An addon's native cluster rule turns dowsed drops (here cobblestone into diamonds) under the elemental pick. */
    @Test
    void addonClusterDowses() {
        // The rule turns cobblestone into diamonds.
        TC4Addons.registerNativeCluster(new TC4Addons.NativeCluster(Ingredient.of(Items.COBBLESTONE), () -> Items.DIAMOND, 1.0F, true));
        BlockPos base = site(6);
        clear(base, 4);
        Play.hold(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("tc4modern:elemental_pickaxe"))));
        for (int i = 0; i < 40; i++) {
            // i % 8 - 4 runs x from -4 to 3 and i / 8 - 2 runs z from -2 to 2. This gives 40 spots
            // on an 8 by 5 grid, all inside the radius-4 clear.
            BlockPos pos = base.offset(i % 8 - 4, 0, i / 8 - 2);
            Play.set(pos, Blocks.COBBLESTONE.defaultBlockState());
            Play.breakBlock(pos);
        }
        var drops = items(base, 6);
        assertTrue(drops.stream().anyMatch(e -> e.getItem().is(Items.DIAMOND)), drops.toString());
        // Some cobblestone must still drop, so the rule does not turn every break.
        assertTrue(drops.stream().anyMatch(e -> e.getItem().is(Items.COBBLESTONE)), "not every drop turns");
    }

    /** An addon block holding a wand (here a chest, wand in its first slot) is charged by a vis charge relay above it. */
    @Test
    void addonWandHolderIsCharged() {
        // The holder returns the chest's first slot only when it holds a wand; for any other block
        // entity or item it returns null.
        TC4Addons.registerWandHolder(tile -> tile instanceof ChestBlockEntity chest && WandData.isWand(chest.getItem(0)) ? chest.getItem(0) : null);
        BlockPos base = site(7).above(2);
        // Clears radius 14 around the floor, wide enough for the chest 12 blocks east of the node.
        clear(site(7), 14);
        Play.set(base, TC4Modern.ENERGIZED_NODE.get().defaultBlockState());
        var node = (EnergizedNodeEntity) Play.level().getBlockEntity(base);
        // Gives the node 40 FIRE in its aura to pass on.
        Launcher.onServerThread(() -> node.auraBase.add(new AspectList().add(Aspect.FIRE, 40)));
        BlockPos relayAt = base.east(6);
        Play.set(relayAt.below(), Blocks.STONE.defaultBlockState());
        Play.hold(new ItemStack(TC4Modern.VIS_RELAY_ITEM.get()));
        // The relay goes 6 blocks east, halfway from the node to the chest.
        Play.useOn(relayAt.below(), Direction.UP);
        BlockPos chestAt = base.east(12);
        Play.set(chestAt, Blocks.CHEST.defaultBlockState());
        var chest = (ChestBlockEntity) Play.level().getBlockEntity(chestAt);
        // A fresh wand with no vis, so any FIRE found later came from the relay.
        Launcher.onServerThread(() -> chest.setItem(0, WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood"))));
        Play.set(chestAt.above(), VisChargeRelay.BLOCK.get().defaultBlockState());
        Play.tick(100);
        assertTrue(WandData.get(chest.getItem(0), Aspect.FIRE) > 0, "wand in the addon holder charged");
    }

    /** The items the book draws as a research's icon. */
    static List<Item> icon(ResearchItem item) {
        var gui = new GuiGraphics(Launcher.client(), Launcher.client().renderBuffers().bufferSource());
        ThaumonomiconScreen.drawResearchIcon(gui, item, 0, 0, false);
        // Maps every item stack drawn into that context to its item.
        return gui.drawnItems.stream().map(ItemStack::getItem).toList();
    }

    /** An addon's research icon alias makes the book draw another research's icon for a research. */
    @Test
    void addonIconAliasShowsInBook() {
        List<ResearchItem> all = new ArrayList<>();
        // Collects every research from every category into one list.
        ResearchCategories.researchCategories.values().forEach(category -> all.addAll(category.research.values()));
        ResearchItem a = all.stream().filter(r -> !icon(r).isEmpty()).findFirst().orElseThrow();
        // b must draw a different icon from a, so the final equality cannot hold without the
        // alias.
        ResearchItem b = all.stream().filter(r -> !icon(r).isEmpty() && !icon(r).equals(icon(a))).findFirst().orElseThrow();
        TC4Addons.registerResearchIconAlias(a.key, b.key);
        assertEquals(icon(b), icon(a));
    }

    /** After the player scans a block with the thaumometer, an addon reads that it is scanned and its aspect found. */
    @Test
    void addonReadsPlayerKnowledge() {
        var data = Play.player().getPersistentData();
        ItemStack hay = new ItemStack(Items.HAY_BLOCK);
        // Before scanning, the player's data must not yet mark hay as scanned.
        assertFalse(TC4Addons.scanned(data, hay));
        BlockPos floor = site(9).above(50);
        Play.set(floor, Blocks.HAY_BLOCK.defaultBlockState());
        // Stands the player on the hay block, 50 blocks up. With pitch 90 the player looks
        // straight down at it.
        Launcher.onServerThread(() -> Play.player().teleportTo(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() + 0.5));
        Play.player().setXRot(90);
        Play.hold(new ItemStack(TC4Modern.THAUMOMETER.get()));
        var key = Launcher.client().options.keyUse.getKey();
        // Holds the use key for 25 ticks of thaumometer scanning. The finally block releases it
        // even if ticking throws, so the key never stays held into later tests.
        KeyMapping.set(key, true);
        try {
            Play.tick(25);
        } finally {
            KeyMapping.set(key, false);
        }
        // Reads the player's data again after the scan.
        data = Play.player().getPersistentData();
        assertTrue(TC4Addons.scanned(data, hay), data.toString());
        // VOID is the aspect registered for hay at load time.
        assertTrue(TC4Addons.discovered(data, Aspect.VOID));
    }

    /** An addon's own block entity (a chest here) that hands out essentia. */
    static final class AddonTank extends ChestBlockEntity implements AspectSource {
        /**
         * Starts with 5 MAGIC; the matrix test expects one unit drawn, leaving 4.
         */
        int magic = 5;

        AddonTank(BlockPos pos, BlockState state) {
            super(pos, state);
        }

        @Override
        public boolean takeFromContainer(Aspect aspect, int amount) {
            // Gives only MAGIC, and only when the whole amount is there; it refuses partial takes.
            if (aspect != Aspect.MAGIC || magic < amount) {
                return false;
            }
            magic -= amount;
            return true;
        }
    }

    /** An addon reads and takes from a jar through the aspect containers; an addon source feeds the runic matrix. */
    @Test
    void addonAspectStorage() {
        BlockPos base = site(10);
        clear(base, 4);
        Play.set(base, EssentiaDevices.JAR.get().defaultBlockState());
        var jar = (WardedJarEntity) Play.level().getBlockEntity(base);
        // 12 FIRE goes into the jar through its top face.
        Launcher.onServerThread(() -> jar.addEssentia(Aspect.FIRE, 12, Direction.UP));
        var container = AspectContainers.find(Play.level(), base);
        assertNotNull(container);
        assertEquals(12, container.getAspects().getAmount(Aspect.FIRE));
        // Taking 5 through the container must leave 7 in the jar itself.
        assertTrue(Launcher.onServerThread(() -> container.take(Aspect.FIRE, 5)));
        assertEquals(7, jar.state.amount);

        BlockPos matrixAt = base.east(3);
        BlockPos tankAt = base.east(5);
        Play.set(matrixAt, InfusionContent.MATRIX.get().defaultBlockState());
        Play.set(tankAt, Blocks.CHEST.defaultBlockState());
        // The tank takes the chest's state, and the next line replaces the chest's block entity
        // with it.
        AddonTank tank = new AddonTank(tankAt, Play.level().getBlockState(tankAt));
        Launcher.onServerThread(() -> Play.level().setBlockEntity(tank));
        var matrix = (InfusionContent.MatrixEntity) Play.level().getBlockEntity(matrixAt);
        // The matrix, 2 blocks west of the tank, must draw MAGIC from the addon source.
        assertTrue(Launcher.onServerThread(() -> matrix.drainEssentia(Aspect.MAGIC)));
        assertEquals(4, tank.magic);
    }

    /** An addon's trinket: worn it shields, discounts vis and warps; on the head it shows aspects; it counts its wearing. */
    static final class AddonTrinket extends Item implements IBauble, IRunicArmor, IVisDiscountGear, IWarpingGear, IGoggles {
        /**
         * The bauble type decides which bauble slots the item fits.
         */
        final BaubleType type;
        /**
         * Counts onEquipped calls, while worn counts onWornTick calls.
         */
        int equipped;
        int worn;

        AddonTrinket(BaubleType type) {
            super(new Properties().stacksTo(1));
            this.type = type;
        }

        @Override
        public BaubleType getBaubleType(ItemStack stack) {
            return type;
        }

        @Override
        public void onEquipped(ItemStack stack, LivingEntity player) {
            equipped++;
        }

        @Override
        public void onWornTick(ItemStack stack, LivingEntity player) {
            worn++;
        }

        @Override
        public int getRunicCharge(ItemStack stack) {
            return 5;
        }

        @Override
        public int getVisDiscount(ItemStack stack, Player player, Aspect aspect) {
            // Read as a percentage: the test expects 10 to become a 0.10 discount.
            return 10;
        }

        @Override
        public int getWarp(ItemStack stack, Player player) {
            return 3;
        }

        @Override
        public boolean showIngamePopups(ItemStack stack, LivingEntity player) {
            return true;
        }
    }

    /** The gear marker interfaces on an addon item give runic shielding, vis discount, warp and goggles' popups. */
    @Test
    void addonGearMarkersTakeEffect() {
        // Registers the item at runtime under its own namespace.
        var charm = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse("tc4addon:charm"), new AddonTrinket(BaubleType.RING));
        var player = Play.player();
        var slots = BaublesApi.getBaubles(player);
        // Slot 1 is a ring slot; addonBaubleIsWorn shows that an amulet does not fit there.
        Launcher.onServerThread(() -> slots.setItem(1, new ItemStack(charm)));
        // Gives the worn charm time to take effect before the checks.
        Play.tick(41);
        assertEquals(5, player.getPersistentData().getInt("TC4RunicMax"), "runic shield capacity");
        assertEquals(0.10F, VisGearDiscount.armor(player, Aspect.FIRE), 1e-6);
        List<ItemStack> worn = new ArrayList<>();
        for (int i = 0; i < slots.getContainerSize(); i++) {
            worn.add(slots.getItem(i));
        }
        // Warp is summed over every bauble slot, and only the charm gives any.
        assertEquals(3, WarpGear.total(player, worn));
        // Removes the charm so later tests are not shielded, discounted or warped by it.
        Launcher.onServerThread(() -> slots.setItem(1, ItemStack.EMPTY));

        BlockPos jarAt = site(11).above(2);
        clear(site(11), 3);
        Play.set(jarAt, EssentiaDevices.JAR.get().defaultBlockState());
        var jar = (WardedJarEntity) Play.level().getBlockEntity(jarAt);
        Launcher.onServerThread(() -> {
            jar.addEssentia(Aspect.WATER, 9, Direction.UP);
            // Puts the player's feet one block under the jar and 2.5 blocks north of its centre.
            player.teleportTo(jarAt.getX() + 0.5, jarAt.getY() - 1, jarAt.getZ() - 2.5);
        });
        var d = Vec3.atCenterOf(jarAt).subtract(player.getEyePosition());
        // Aims at the jar's centre. Here d.x is 0 and d.z is 3, so yaw is atan2(3, 0) = 90
        // degrees, minus 90 gives 0, facing +z.
        player.setYRot((float) Math.toDegrees(Math.atan2(d.z, d.x)) - 90F);
        player.setYHeadRot(player.getYRot());
        // Pitch is minus the angle of d.y over the horizontal distance. With the eye about 0.12
        // above the jar's centre, that is about 2 degrees, looking slightly down.
        player.setXRot((float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
        // On the head the charm acts as goggles.
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(charm));
        Play.tick(5);
        // A tag scale above zero shows the jar's aspects popup has started to draw.
        assertTrue(GogglesAspectTags.tagscale > 0F, "the addon goggles show the jar's aspects");
        player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
    }

    /** An addon's amulet shift-clicked in the baubles menu is worn and ticked, seen by the client and the baubles API. */
    @Test
    void addonBaubleIsWorn() {
        var amulet = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse("tc4addon:amulet"), new AddonTrinket(BaubleType.AMULET));
        var player = Play.player();
        // Empties the amulet slot first, so the shift-click has room.
        Launcher.onServerThread(() -> BaublesApi.getBaubles(player).setItem(0, ItemStack.EMPTY));
        player.getInventory().setItem(9, new ItemStack(amulet));
        // Opens the baubles menu from the client; two ticks let the packet reach the server.
        PacketDistributor.sendToServer(BaublesNetwork.Open.INSTANCE);
        Play.tick(2);
        var menu = assertInstanceOf(BaublesMenu.class, player.containerMenu);
        // Menu slot 13 holds the amulet from inventory slot 9; shift-clicking it must move it into
        // the amulet slot.
        Launcher.onServerThread(() -> menu.quickMoveStack(player, 13));
        Launcher.onServerThread(player::closeContainer);
        var worn = BaublesApi.getBaubles(player).getItem(0);
        assertTrue(worn.is(amulet), "in the amulet slot: " + worn);
        assertTrue(player.getInventory().getItem(9).isEmpty());
        // Equipped exactly once, so the move did not fire onEquipped twice.
        assertEquals(1, amulet.equipped);
        Play.tick(5);
        // At least one worn tick per game tick over those 5 ticks.
        assertTrue(amulet.worn >= 5);
        // The client's copy of the baubles must show the amulet too.
        assertTrue(BaublesInventory.of(Launcher.client().player).getItem(0).is(amulet), "the client shows it");
        assertFalse(BaublesInventory.fits(1, new ItemStack(amulet), player), "an amulet is no ring");
        // Empties the slot so later tests start with no amulet worn.
        Launcher.onServerThread(() -> BaublesApi.getBaubles(player).setItem(0, ItemStack.EMPTY));
    }

    /** Copper ingots get the aspects of their legacy ore name (c:ingots/copper); a legacy variant item places its variant. */
    @Test
    void legacyNamesStillWork() {
        BlockPos pos = site(12);
        CrucibleEntity crucible = boilingCrucible(pos);
        drop(pos, new ItemStack(Items.COPPER_INGOT));
        Play.tick(20);
        // A copper ingot gives 3 METAL and 1 EXCHANGE, the aspects of its legacy ore name.
        assertEquals(3, crucible.crucible.aspects.getAmount(Aspect.METAL), crucible.crucible.aspects.toString());
        assertEquals(1, crucible.crucible.aspects.getAmount(Aspect.EXCHANGE), crucible.crucible.aspects.toString());

        BlockPos soil = pos.east(4);
        Play.set(soil.below(), Blocks.STONE.defaultBlockState());
        Play.hold(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("tc4modern:taint_soil"))));
        // Placing the legacy taint_soil item must put a taint block of variant 1 on the stone.
        Play.useOn(soil.below(), Direction.UP);
        assertTrue(Play.level().getBlockState(soil).is(TC4Modern.TAINT.get()));
        assertEquals(1, Play.level().getBlockState(soil).getValue(TaintBlock.VARIANT));
    }
}

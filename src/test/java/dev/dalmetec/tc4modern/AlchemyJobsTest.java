package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.common.entities.EntitySpecialItem;

/** The alchemy jobs (AL1–AL11), done as the single player of the started game. */
class AlchemyJobsTest {
    @BeforeAll
    static void start() {
        Launcher.start(false);
    }

    /** Drops a stack thrown by the player just above a position. */
    static ItemEntity drop(BlockPos pos, ItemStack stack) {
        ItemEntity item = new ItemEntity(Play.level(), pos.getX() + 0.5, pos.getY() + 0.9, pos.getZ() + 0.5, stack);
        item.setDeltaMovement(0, 0, 0);
        item.setThrower(Play.player());
        Launcher.onServerThread(() -> Play.level().addFreshEntity(item));
        return item;
    }

    /** AL1: a wand turns a cauldron into a crucible; filled and heated, it dissolves items and crafts a researched recipe. */
    @Test
    void crucibleDissolvesAndCraftsResearchedRecipe() {
        BlockPos pos = new BlockPos(20, 64, 0);
        Play.set(pos.below(), TC4Modern.NITOR_BLOCK.get().defaultBlockState());
        Play.set(pos, Blocks.CAULDRON.defaultBlockState());
        Play.hold(new ItemStack(TC4Modern.BASIC_WAND.get()));
        Play.useOn(pos, Direction.UP);
        CrucibleEntity crucible = assertInstanceOf(CrucibleEntity.class, Play.level().getBlockEntity(pos));
        forget("ALUMENTUM");
        Play.hold(new ItemStack(Items.WATER_BUCKET));
        Play.useOn(pos, Direction.UP);
        assertEquals(1000, crucible.crucible.water);
        assertTrue(Play.player().getMainHandItem().is(Items.BUCKET));
        Play.tick(200);
        assertTrue(crucible.crucible.boiling(), "heat " + crucible.crucible.heat);
        // Gunpowder (ignis 4, perditio 4) and two coal (potentia 2, ignis 2 each): alumentum's aspects, but the coal
        // dissolves, as the research is not known yet.
        drop(pos, new ItemStack(Items.GUNPOWDER));
        drop(pos, new ItemStack(Items.COAL, 2));
        Play.tick(20);
        assertEquals(16, crucible.crucible.tagAmount());
        assertEquals(0, outputs(pos).size());
        Launcher.command("tc4dev research ALUMENTUM");
        ItemEntity catalyst = drop(pos, new ItemStack(Items.COAL));
        Play.tick(20);
        assertTrue(catalyst.isRemoved());
        var made = outputs(pos);
        assertEquals(1, made.size());
        assertTrue(made.getFirst().getItem().is(TC4Modern.ALUMENTUM.get()));
        assertEquals(950, crucible.crucible.water);
        assertEquals(7, crucible.crucible.tagAmount());
        assertTrue(Play.level().getBlockState(pos).getAnalogOutputSignal(Play.level(), pos) > 0);
        // Sneak + wand empties it; its essentia spills out as flux.
        drop(pos, new ItemStack(Items.GUNPOWDER, 8));
        Play.tick(20);
        Play.hold(new ItemStack(TC4Modern.BASIC_WAND.get()));
        Play.player().setShiftKeyDown(true);
        Play.useOn(pos, Direction.UP);
        Play.player().setShiftKeyDown(false);
        assertEquals(0, crucible.crucible.water);
        assertEquals(0, crucible.crucible.tagAmount());
        assertTrue(BlockPos.betweenClosedStream(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))
                .anyMatch(p -> Play.level().getBlockState(p).getBlock() instanceof FluxBlock), "flux spilled");
    }

    /** AL2: items and fuel in the alchemical furnace melt into essentia, which rises into the alembics stacked on it. */
    @Test
    void furnaceDistilsIntoAlembics() {
        BlockPos pos = new BlockPos(3, 64, 3);
        place(pos, EssentiaDevices.FURNACE.get().asItem());
        place(pos.above(), EssentiaDevices.ALEMBIC.get().asItem());
        place(pos.above(2), EssentiaDevices.ALEMBIC.get().asItem());
        Play.hold(ItemStack.EMPTY);
        Play.useOn(pos, Direction.NORTH);
        var menu = assertInstanceOf(AlchemicalFurnaceMenu.class, Play.player().containerMenu);
        Play.player().getInventory().setItem(9, new ItemStack(Items.GUNPOWDER, 3));
        Play.player().getInventory().setItem(10, new ItemStack(Items.COAL));
        menu.clicked(2, 0, ClickType.QUICK_MOVE, Play.player());
        menu.clicked(3, 0, ClickType.QUICK_MOVE, Play.player());
        var furnace = assertInstanceOf(AlchemicalFurnaceEntity.class, Play.level().getBlockEntity(pos));
        assertTrue(furnace.getItem(0).is(Items.GUNPOWDER) && furnace.getItem(1).is(Items.COAL), furnace.getItem(0) + " " + furnace.getItem(1));
        Play.tick(20);
        assertTrue(Play.level().getBlockState(pos).getValue(AlchemicalFurnaceBlock.LIT));
        assertTrue(menu.burnTime() > 0);
        Play.player().closeContainer();
        Play.tick(400);
        assertTrue(furnace.getItem(0).isEmpty());
        var low = ((AlembicEntity) Play.level().getBlockEntity(pos.above())).state;
        var high = ((AlembicEntity) Play.level().getBlockEntity(pos.above(2))).state;
        // Gunpowder is ignis 4 and perditio 4: each alembic holds one of the two aspects.
        assertEquals(12, low.amount);
        assertEquals(12, high.amount);
        assertTrue(low.aspect != high.aspect);
        assertEquals(0, furnace.state.vis);
        // An empty phial draws eight from an alembic.
        Play.hold(new ItemStack(EssentiaDevices.PHIAL.get()));
        Play.useOn(pos.above(), Direction.NORTH);
        assertEquals(4, low.amount);
        var phial = Play.player().getInventory().items.stream().filter(st -> st.is(EssentiaDevices.ESSENTIA_PHIAL.get())).findFirst();
        assertTrue(phial.isPresent());
        assertEquals(8, EssentiaItems.getAspects(phial.get()).getAmount(low.aspect));
    }

    /** AL3: bellows blowing into an alchemical furnace melt faster, unless powered; on a vanilla furnace they double its speed. */
    @Test
    void bellowsSpeedFurnaces() {
        BlockPos pos = new BlockPos(3, 64, 8);
        place(pos, EssentiaDevices.FURNACE.get().asItem());
        var furnace = (AlchemicalFurnaceEntity) Play.level().getBlockEntity(pos);
        attachBellows(pos);
        furnace.setItem(0, new ItemStack(Items.GUNPOWDER, 3));
        furnace.setItem(1, new ItemStack(Items.COAL));
        Play.tick(2);
        assertEquals(35, furnace.state.smeltTime);
        Play.set(pos.east(2), Blocks.REDSTONE_BLOCK.defaultBlockState());
        Play.tick(2);
        assertEquals(40, furnace.state.smeltTime, "a powered bellows stops");

        BlockPos vanilla = new BlockPos(3, 64, 12);
        Play.set(vanilla, Blocks.FURNACE.defaultBlockState());
        var oven = assertInstanceOf(net.minecraft.world.level.block.entity.FurnaceBlockEntity.class, Play.level().getBlockEntity(vanilla));
        attachBellows(vanilla);
        oven.setItem(0, new ItemStack(AlchemyContent.CINNABAR_ORE.get()));
        oven.setItem(1, new ItemStack(Items.COAL));
        Play.tick(110);
        assertTrue(oven.getItem(2).is(AlchemyContent.QUICKSILVER.get()), "smelted in half the time: " + oven.getItem(2));
    }

    /** Places bellows against the east face of a block, blowing into it. */
    static void attachBellows(BlockPos target) {
        Play.hold(new ItemStack(TC4Modern.BELLOWS_ITEM.get()));
        Play.player().setShiftKeyDown(true);
        Play.useOn(target, Direction.EAST);
        Play.player().setShiftKeyDown(false);
        assertTrue(Play.level().getBlockState(target.east()).is(TC4Modern.BELLOWS.get()));
    }

    /** AL4: a centrifuge on a jar splits a compound aspect into a component; a crystallizer grows a crystal of its aspect. */
    @Test
    void centrifugeSplitsAndCrystallizerGrowsCrystals() {
        BlockPos spin = new BlockPos(8, 64, 3);
        jar(spin.below(), Aspect.MAGIC, 16);
        place(spin, AlchemyMachines.CENTRIFUGE.get().asItem());
        var centrifuge = (AlchemyMachineEntity) Play.level().getBlockEntity(spin);
        Play.tick(30);
        assertTrue(centrifuge.state.output == Aspect.VOID || centrifuge.state.output == Aspect.ENERGY, "split: " + centrifuge.state.output);
        assertEquals(15, ((WardedJarEntity) Play.level().getBlockEntity(spin.below())).state.amount);
        assertEquals(1, centrifuge.takeEssentia(centrifuge.state.output, 1, Direction.UP));

        BlockPos grow = new BlockPos(12, 64, 3);
        jar(grow.below(), Aspect.WATER, 16);
        place(grow, AlchemyMachines.CRYSTALIZER.get().asItem());
        Play.set(grow.above(), Blocks.CHEST.defaultBlockState());
        var crystallizer = (AlchemyMachineEntity) Play.level().getBlockEntity(grow);
        assertEquals(Direction.DOWN, crystallizer.state.facing);
        Play.tick(1010);
        var chest = (net.minecraft.world.level.block.entity.ChestBlockEntity) Play.level().getBlockEntity(grow.above());
        var crystal = chest.getItem(0);
        assertTrue(crystal.is(LiquidDeath.CRYSTAL.get()), "crystal: " + crystal);
        assertEquals(Aspect.WATER, EssentiaItems.getAspects(crystal).getAspects()[0]);
    }

    /** A warded jar holding some essentia. */
    static void jar(BlockPos pos, Aspect aspect, int amount) {
        Play.set(pos, EssentiaDevices.JAR.get().defaultBlockState());
        var jar = (WardedJarEntity) Play.level().getBlockEntity(pos);
        jar.state.aspect = aspect;
        jar.state.amount = amount;
        jar.changed();
    }

    /** AL5: a wand forms the thaumatorium over a heated crucible; a recipe picked in its menu is crafted from piped essentia. */
    @Test
    void thaumatoriumCraftsSelectedRecipe() {
        BlockPos base = new BlockPos(16, 66, 10);
        Play.set(base.below(2), TC4Modern.NITOR_BLOCK.get().defaultBlockState());
        Play.set(base.below(), TC4Modern.CRUCIBLE.get().defaultBlockState());
        Play.set(base, AlchemyMachines.CONSTRUCT.get().defaultBlockState());
        Play.set(base.above(), AlchemyMachines.CONSTRUCT.get().defaultBlockState());
        ItemStack wand = Play.hold(chargedWand());
        forget("THAUMATORIUM");
        Play.useOn(base, Direction.SOUTH);
        assertTrue(Play.level().getBlockState(base).is(AlchemyMachines.CONSTRUCT.get()), "needs the research");
        Launcher.command("tc4dev research THAUMATORIUM");
        Launcher.command("tc4dev research NITOR");
        int fire = WandData.get(wand, Aspect.FIRE);
        Play.useOn(base, Direction.SOUTH);
        assertTrue(Play.level().getBlockState(base).is(Thaumatorium.BODY.get()));
        assertTrue(Play.level().getBlockState(base.above()).getValue(Thaumatorium.TOP));
        assertTrue(WandData.get(wand, Aspect.FIRE) < fire, "vis spent");

        Play.set(base.south(), Blocks.CHEST.defaultBlockState());
        var needed = CrucibleRecipes.byKey().get("Nitor").aspects;
        Direction[] sides = {Direction.NORTH, Direction.WEST, Direction.EAST};
        for (int n = 0; n < needed.getAspects().length; n++) {
            BlockPos at = base.above().relative(sides[n]);
            Play.set(at, EssentiaTubes.BUFFER.get().defaultBlockState());
            var buffer = (EssentiaBufferEntity) Play.level().getBlockEntity(at);
            buffer.state.aspects.add(needed.getAspects()[n], needed.getAmount(needed.getAspects()[n]));
            buffer.sync();
        }
        Play.hold(ItemStack.EMPTY);
        Play.useOn(base, Direction.SOUTH);
        var menu = assertInstanceOf(ThaumatoriumMenu.class, Play.player().containerMenu);
        Play.player().getInventory().setItem(9, new ItemStack(Items.GLOWSTONE_DUST, 2));
        menu.clicked(1, 0, ClickType.QUICK_MOVE, Play.player());
        var machine = (ThaumatoriumEntity) Play.level().getBlockEntity(base);
        assertEquals(2, machine.getItem(0).getCount());
        int nitor = menu.recipes().indexOf("Nitor");
        assertTrue(nitor >= 0, menu.recipes().toString());
        assertTrue(menu.clickMenuButton(Play.player(), nitor));
        Play.player().closeContainer();
        Play.tick(200);
        var chest = (net.minecraft.world.level.block.entity.ChestBlockEntity) Play.level().getBlockEntity(base.south());
        assertTrue(chest.getItem(0).is(TC4Modern.NITOR.get()), "made: " + chest.getItem(0));
        assertEquals(1, machine.getItem(0).getCount());
    }

    /** AL6: a wand forms the advanced furnace; fed fire, entropy and water vis by a node, it melts dropped items into essentia for its nozzles. */
    @Test
    void advancedFurnaceMeltsDroppedItems() {
        BlockPos core = new BlockPos(24, 64, 20);
        int[][][] blueprint = AdvancedFurnace.BLUEPRINT;
        for (int x = -1; x <= 1; x++)
            for (int y = 0; y <= 1; y++)
                for (int z = -1; z <= 1; z++) {
                    var block = switch (blueprint[y][x + 1][z + 1]) {
                        case 1 -> EssentiaDevices.ALEMBIC.get();
                        case 2 -> AlchemyMachines.CONSTRUCT.get();
                        case 3 -> EssentiaDevices.FURNACE.get();
                        case 4 -> AdvancedFurnace.CONSTRUCT.get();
                        default -> Blocks.AIR;
                    };
                    Play.set(core.offset(x, y, z), block.defaultBlockState());
                }
        Launcher.command("tc4dev research ADVALCHEMYFURNACE");
        Play.hold(chargedWand());
        Play.useOn(core.east(), Direction.UP);
        long parts = BlockPos.betweenClosedStream(core.offset(-1, 0, -1), core.offset(1, 1, 1))
                .filter(p -> Play.level().getBlockState(p).is(AdvancedFurnace.BLOCK.get())).count();
        assertEquals(17, parts);
        var furnace = assertInstanceOf(AdvancedFurnace.CoreEntity.class, Play.level().getBlockEntity(core));

        BlockPos nodePos = core.west(4).above();
        Play.set(nodePos, TC4Modern.ENERGIZED_NODE.get().defaultBlockState());
        var node = (EnergizedNodeEntity) Play.level().getBlockEntity(nodePos);
        for (Aspect a : new Aspect[] {Aspect.FIRE, Aspect.WATER, Aspect.ENTROPY}) {
            node.auraBase.add(a, 100);
            node.energy.visBase.add(a, 50);
            node.energy.vis.add(a, 50);
        }
        Play.tick(100);
        assertTrue(furnace.heat > 100 && furnace.power1 > 100 && furnace.power2 > 100,
                furnace.heat + " / " + furnace.power1 + " / " + furnace.power2);
        ItemEntity coal = new ItemEntity(Play.level(), core.getX() + .5, core.getY() + 1.2, core.getZ() + .5, new ItemStack(Items.COAL));
        Launcher.onServerThread(() -> Play.level().addFreshEntity(coal));
        Play.tick(40);
        assertTrue(coal.isRemoved());
        assertEquals(4, furnace.vis);
        var nozzle = (AdvancedFurnace.NozzleEntity) Play.level().getBlockEntity(core.east());
        Aspect first = nozzle.getEssentiaType(Direction.EAST);
        assertEquals(1, nozzle.takeEssentia(first, 1, Direction.EAST));
        assertEquals(3, furnace.vis);
        assertTrue(Play.level().getBlockState(core.east()).getAnalogOutputSignal(Play.level(), core.east()) > 0);
        // Breaking a part gives back the blocks it was built from.
        Play.breakBlock(core.east());
        assertTrue(Play.level().getBlockState(core).is(EssentiaDevices.FURNACE.get()));
        assertTrue(Play.level().getBlockState(core.north()).is(AdvancedFurnace.CONSTRUCT.get()));
    }

    /** AL7: a wand turns a lava-cored shell into the infernal furnace; items thrown in come out smelted; breaking it restores the shell. */
    @Test
    void infernalFurnaceSmeltsThrownItems() {
        BlockPos base = new BlockPos(30, 64, 26);
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 3; x++)
                for (int z = 0; z < 3; z++) {
                    var block = x == 1 && z == 1 ? (y == 2 ? Blocks.AIR : y == 1 ? Blocks.LAVA : Blocks.OBSIDIAN)
                            : x % 2 == 0 && z % 2 == 0 ? Blocks.NETHER_BRICKS
                            : y == 1 && x == 2 && z == 1 ? Blocks.IRON_BARS : Blocks.OBSIDIAN;
                    Play.set(base.offset(x, y, z), block.defaultBlockState());
                }
        BlockPos core = base.offset(1, 1, 1);
        Launcher.command("tc4dev research INFERNALFURNACE");
        Play.hold(chargedWand());
        Play.useOn(core.east(), Direction.EAST);
        var furnace = assertInstanceOf(InfernalFurnaceEntity.class, Play.level().getBlockEntity(core));
        assertEquals(10, Play.level().getBlockState(core.east()).getValue(InfernalFurnaceBlock.PART));
        assertTrue(Play.level().isEmptyBlock(core.above()));

        ItemEntity ore = new ItemEntity(Play.level(), core.getX() + .5, core.getY() + 1.5, core.getZ() + .5,
                new ItemStack(AlchemyContent.CINNABAR_ORE.get()));
        Launcher.onServerThread(() -> Play.level().addFreshEntity(ore));
        // It sinks slowly through the core until it rests on it.
        Play.tick(60);
        assertTrue(ore.isRemoved(), "taken in");
        Play.tick(150);
        assertTrue(Play.level().getEntitiesOfClass(ItemEntity.class, new AABB(core).inflate(4))
                .stream().anyMatch(e -> e.getItem().is(AlchemyContent.QUICKSILVER.get())), "smelted out of the outlet");
        Play.breakBlock(core);
        assertTrue(Play.level().getBlockState(base).is(Blocks.NETHER_BRICKS));
        assertTrue(Play.level().getBlockState(core.east()).is(Blocks.IRON_BARS));
        assertTrue(Play.level().getBlockState(core.below()).is(Blocks.OBSIDIAN));
    }

    /** AL8: a brain in a jar draws in nearby experience orbs and stores them; using it lets some out again. */
    @Test
    void brainJarStoresAndReleasesExperience() {
        BlockPos pos = new BlockPos(40, 64, 40);
        place(pos, BrainJarContent.ITEM.get());
        var jar = (BrainJarEntity) Play.level().getBlockEntity(pos);
        Launcher.onServerThread(() -> {
            for (int n = 0; n < 4; n++)
                Play.level().addFreshEntity(new net.minecraft.world.entity.ExperienceOrb(Play.level(), pos.getX() + 2.5, pos.getY() + 0.5, pos.getZ() + 0.5 + n, 50));
        });
        // The orbs scatter as they spawn and are drawn back in.
        for (int t = 0; t < 30 && jar.storage.experience() < 200; t++) Play.tick(20);
        assertEquals(200, jar.storage.experience());
        assertTrue(Play.level().getBlockState(pos).getAnalogOutputSignal(Play.level(), pos) > 0);
        Play.hold(ItemStack.EMPTY);
        for (int n = 0; n < 5 && jar.storage.experience() == 200; n++) Play.useOn(pos, Direction.UP);
        int left = jar.storage.experience();
        assertTrue(left < 200 && left >= 200 - 5 * 63, "released some: " + left);
        int orbs = Play.level().getEntitiesOfClass(net.minecraft.world.entity.ExperienceOrb.class, new AABB(pos).inflate(1))
                .stream().mapToInt(net.minecraft.world.entity.ExperienceOrb::getValue).sum();
        assertEquals(200 - left, orbs);
    }

    /** AL9: a bucket of liquid death poured on a mob dissolves it into aspect crystals. */
    @Test
    void liquidDeathDissolvesMobsIntoCrystals() {
        BlockPos pos = new BlockPos(50, 64, 50);
        for (Direction side : Direction.Plane.HORIZONTAL) Play.set(pos.relative(side), Blocks.STONE.defaultBlockState());
        var player = Play.player();
        Vec3 home = player.position();
        Launcher.onServerThread(() -> player.moveTo(pos.getX() + 0.5, pos.getY() + 2, pos.getZ() + 0.5, 0, 90));
        Play.hold(new ItemStack(LiquidDeath.BUCKET.get()));
        Play.use();
        Launcher.onServerThread(() -> player.moveTo(home.x, home.y, home.z, 0, 0));
        assertTrue(Play.level().getBlockState(pos).is(LiquidDeath.BLOCK.get()), "poured: " + Play.level().getBlockState(pos));
        assertTrue(player.getMainHandItem().is(Items.BUCKET));
        for (int n = 0; n < 4; n++) {
            var pig = new net.minecraft.world.entity.animal.Pig(net.minecraft.world.entity.EntityType.PIG, Play.level());
            pig.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
            Launcher.onServerThread(() -> Play.level().addFreshEntity(pig));
        }
        Play.tick(100);
        assertTrue(Play.level().getEntitiesOfClass(net.minecraft.world.entity.animal.Pig.class, new AABB(pos).inflate(2)).isEmpty(), "dissolved");
        var crystals = Play.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(3),
                e -> e.getItem().is(LiquidDeath.CRYSTAL.get()));
        assertFalse(crystals.isEmpty(), "crystals dropped");
        assertTrue(EssentiaItems.getAspects(crystals.getFirst().getItem()).size() == 1);
    }

    /** AL10: nitor is a placed light; thrown alumentum blows up where it lands, and it burns long and fast as furnace fuel. */
    @Test
    void nitorLightsAndAlumentumExplodesAndBurns() {
        BlockPos light = new BlockPos(60, 64, 56);
        place(light, TC4Modern.NITOR.get());
        assertEquals(15, Play.level().getBlockState(light).getLightEmission(Play.level(), light));

        BlockPos wall = new BlockPos(60, 64, 64);
        for (int x = -1; x <= 1; x++)
            for (int y = 0; y <= 2; y++) Play.set(wall.offset(x, y, 0), Blocks.DIRT.defaultBlockState());
        var player = Play.player();
        Vec3 home = player.position();
        Launcher.onServerThread(() -> player.moveTo(60.5, 64, 60.5, 0, 0));
        Play.hold(new ItemStack(TC4Modern.ALUMENTUM.get(), 2));
        Play.use();
        Launcher.onServerThread(() -> player.moveTo(home.x, home.y, home.z, 0, 0));
        assertEquals(1, player.getMainHandItem().getCount());
        Play.tick(20);
        long left = BlockPos.betweenClosedStream(wall.offset(-1, 0, 0), wall.offset(1, 2, 0))
                .filter(p -> Play.level().getBlockState(p).is(Blocks.DIRT)).count();
        assertTrue(left < 9, "blown up: " + left + " of 9 left");

        BlockPos pos = new BlockPos(60, 64, 70);
        Play.set(pos, EssentiaDevices.FURNACE.get().defaultBlockState());
        var furnace = (AlchemicalFurnaceEntity) Play.level().getBlockEntity(pos);
        furnace.setItem(0, new ItemStack(Items.GUNPOWDER));
        furnace.setItem(1, new ItemStack(TC4Modern.ALUMENTUM.get()));
        Play.tick(2);
        assertEquals(thaumcraft.common.items.ItemAlumentum.BURN_TIME, furnace.state.currentItemBurnTime);
        assertEquals(20, furnace.state.smeltTime, "alumentum halves the melting time");
    }

    /** AL11: the base materials: a native cluster from the crucible smelts into two ingots, void metal ingot and nuggets craft
     * into each other, the balanced shard smelts into salis mundus, and the meat nuggets and treat are eaten. */
    @Test
    void alchemicalMaterialsAreMadeAndEaten() {
        BlockPos pos = new BlockPos(70, 64, 0);
        Play.set(pos.below(), TC4Modern.NITOR_BLOCK.get().defaultBlockState());
        Play.set(pos, TC4Modern.CRUCIBLE.get().defaultBlockState());
        Play.hold(new ItemStack(Items.WATER_BUCKET));
        Play.useOn(pos, Direction.UP);
        Play.tick(200);
        Launcher.command("tc4dev research PUREIRON");
        drop(pos, new ItemStack(item("order_shard")));
        drop(pos, new ItemStack(Items.IRON_NUGGET));
        Play.tick(20);
        drop(pos, new ItemStack(Items.RAW_IRON));
        Play.tick(20);
        var made = outputs(pos);
        assertEquals(1, made.size());
        ItemStack cluster = made.getFirst().getItem();
        assertTrue(cluster.is(item("iron_cluster")), "cluster: " + cluster);
        assertEquals(List.of(new ItemStack(Items.IRON_INGOT, 2).toString()), List.of(smelt(new BlockPos(70, 64, 6), cluster).toString()));
        assertTrue(smelt(new BlockPos(70, 64, 8), new ItemStack(TC4Modern.BALANCED_SHARD.get())).is(InfusionContent.SALIS.get()));

        var ingot = craft(List.of(new ItemStack(item("void_ingot"))), 1);
        assertTrue(ingot.is(WandParts.VOID_NUGGET.get()) && ingot.getCount() == 9, "nuggets: " + ingot);
        var back = craft(java.util.Collections.nCopies(9, new ItemStack(WandParts.VOID_NUGGET.get())), 3);
        assertTrue(back.is(item("void_ingot")), "ingot: " + back);

        var player = Play.player();
        player.getFoodData().setFoodLevel(10);
        Play.hold(new ItemStack(TC4Modern.CHICKEN_NUGGET.get()));
        Play.use();
        Play.tick(20);
        assertEquals(11, player.getFoodData().getFoodLevel());
        player.getFoodData().setFoodLevel(20);
        Play.hold(new ItemStack(TC4Modern.TRIPLE_MEAT_TREAT.get(), 2));
        Play.use();
        Play.tick(40);
        assertEquals(1, player.getMainHandItem().getCount(), "eaten even when full");
    }

    static net.minecraft.world.item.Item item(String name) {
        var item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(AlchemyContent.id(name));
        assertTrue(item != Items.AIR, name + " is registered");
        return item;
    }

    /** Smelts one item in a fresh vanilla furnace and returns what it made. */
    static ItemStack smelt(BlockPos pos, ItemStack input) {
        Play.set(pos, Blocks.FURNACE.defaultBlockState());
        var oven = (net.minecraft.world.level.block.entity.FurnaceBlockEntity) Play.level().getBlockEntity(pos);
        oven.setItem(0, input.copyWithCount(1));
        oven.setItem(1, new ItemStack(Items.COAL));
        Play.tick(210);
        return oven.getItem(2);
    }

    /** What the crafting grid of the given width makes of the stacks. */
    static ItemStack craft(List<ItemStack> grid, int width) {
        var input = net.minecraft.world.item.crafting.CraftingInput.of(width, grid.size() / width, grid);
        var level = Play.level();
        return level.getRecipeManager().getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, input, level)
                .map(r -> r.value().assemble(input, level.registryAccess())).orElse(ItemStack.EMPTY);
    }

    /** Takes a research back from the player (tests share one player). */
    static void forget(String key) {
        Play.player().getPersistentData().getCompound("tc4modern_knowledge").getList("Research", 8)
                .removeIf(tag -> tag.getAsString().equals(key));
        assertFalse(ResearchProgress.completed(Play.player().getPersistentData()).contains(key));
    }

    static ItemStack chargedWand() {
        ItemStack wand = WandParts.make(WandParts.CAPS.get("thaumium"), WandParts.RODDEFS.get("silverwood"));
        for (Aspect aspect : Aspect.getPrimalAspects()) WandData.add(wand, aspect, WandData.capacity(wand), true);
        return wand;
    }

    /** Places the block of an item as the player does, sneaking, on top of the block below. */
    static void place(BlockPos pos, net.minecraft.world.item.Item item) {
        Play.hold(new ItemStack(item));
        Play.player().setShiftKeyDown(true);
        Play.useOn(pos.below(), Direction.UP);
        Play.player().setShiftKeyDown(false);
        assertTrue(Play.level().getBlockState(pos).is(((net.minecraft.world.item.BlockItem) item).getBlock()), "placed " + item);
    }

    static List<EntitySpecialItem> outputs(BlockPos pos) {
        return Play.level().getEntitiesOfClass(EntitySpecialItem.class, new AABB(pos).inflate(3), e -> !e.isRemoved());
    }
}

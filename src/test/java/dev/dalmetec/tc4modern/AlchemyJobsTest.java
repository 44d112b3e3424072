package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.common.entities.EntitySpecialItem;

/** The alchemy jobs, done as the single player of the started game. */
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
        spawn(item);
        return item;
    }

    /** A wand turns a cauldron into a crucible; filled and heated, it dissolves items and crafts a researched recipe. */
    @Test
    void crucibleDissolvesAndCraftsResearchedRecipe() {
        BlockPos pos = new BlockPos(20, 64, 0);
        put(pos.below(), TC4Modern.NITOR_BLOCK.get());
        put(pos, Blocks.CAULDRON);
        Play.hold(new ItemStack(TC4Modern.BASIC_WAND.get()));
        Play.useOn(pos, Direction.UP);
        var crucible = at(pos, CrucibleEntity.class);
        forget("ALUMENTUM");
        Play.hold(new ItemStack(Items.WATER_BUCKET));
        Play.useOn(pos, Direction.UP);
        assertTrue(crucible.crucible.water == 1000 && Play.player().getMainHandItem().is(Items.BUCKET));
        Play.tick(200);
        assertTrue(crucible.crucible.boiling(), "heat " + crucible.crucible.heat);
        // Gunpowder and two coal give alumentum's aspects, but the coal dissolves: the research is not known yet.
        drop(pos, new ItemStack(Items.GUNPOWDER));
        drop(pos, new ItemStack(Items.COAL, 2));
        Play.tick(20);
        assertEquals(16, crucible.crucible.tagAmount());
        assertEquals(0, outputs(pos).size());
        research("ALUMENTUM");
        ItemEntity catalyst = drop(pos, new ItemStack(Items.COAL));
        Play.tick(20);
        assertTrue(catalyst.isRemoved());
        var made = outputs(pos);
        assertTrue(made.size() == 1 && made.getFirst().getItem().is(TC4Modern.ALUMENTUM.get()));
        assertTrue(crucible.crucible.water == 950 && crucible.crucible.tagAmount() == 7);
        assertTrue(block(pos).getAnalogOutputSignal(Play.level(), pos) > 0);
        // Sneak + wand empties it; its essentia spills out as flux.
        drop(pos, new ItemStack(Items.GUNPOWDER, 8));
        Play.tick(20);
        Play.hold(new ItemStack(TC4Modern.BASIC_WAND.get()));
        sneakUse(pos, Direction.UP);
        assertTrue(crucible.crucible.water == 0 && crucible.crucible.tagAmount() == 0);
        assertTrue(BlockPos.betweenClosedStream(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))
                .anyMatch(p -> block(p).getBlock() instanceof FluxBlock), "flux spilled");
    }

    /** Items and fuel in the alchemical furnace melt into essentia, which rises into the alembics stacked on it. */
    @Test
    void furnaceDistilsIntoAlembics() {
        BlockPos pos = new BlockPos(3, 64, 3);
        place(pos, EssentiaDevices.FURNACE.get().asItem());
        place(pos.above(), EssentiaDevices.ALEMBIC.get().asItem());
        place(pos.above(2), EssentiaDevices.ALEMBIC.get().asItem());
        Play.hold(ItemStack.EMPTY);
        Play.useOn(pos, Direction.NORTH);
        var menu = assertInstanceOf(AlchemicalFurnaceMenu.class, Play.player().containerMenu);
        var player = Play.player();
        player.getInventory().setItem(9, new ItemStack(Items.GUNPOWDER, 3));
        player.getInventory().setItem(10, new ItemStack(Items.COAL));
        menu.clicked(2, 0, ClickType.QUICK_MOVE, player);
        menu.clicked(3, 0, ClickType.QUICK_MOVE, player);
        var furnace = at(pos, AlchemicalFurnaceEntity.class);
        Play.tick(20);
        assertTrue(block(pos).getValue(AlchemicalFurnaceBlock.LIT) && menu.burnTime() > 0);
        player.closeContainer();
        Play.tick(400);
        assertTrue(furnace.getItem(0).isEmpty());
        var low = at(pos.above(), AlembicEntity.class).state;
        var high = at(pos.above(2), AlembicEntity.class).state;
        // Gunpowder is ignis 4 and perditio 4: each alembic holds one of the two aspects.
        assertTrue(low.amount == 12 && high.amount == 12 && low.aspect != high.aspect);
        assertEquals(0, furnace.state.vis);
        // An empty phial draws eight from an alembic.
        Play.hold(new ItemStack(EssentiaDevices.PHIAL.get()));
        Play.useOn(pos.above(), Direction.NORTH);
        assertEquals(4, low.amount);
        assertTrue(player.getInventory().items.stream().anyMatch(st -> st.is(EssentiaDevices.ESSENTIA_PHIAL.get())
                && EssentiaItems.getAspects(st).getAmount(low.aspect) == 8));
        // Sneaking with an empty hand pours out what is left.
        Play.hold(ItemStack.EMPTY);
        player.setShiftKeyDown(true);
        Play.useOn(pos.above(), Direction.NORTH);
        player.setShiftKeyDown(false);
        assertTrue(low.amount == 0 && low.aspect == null && high.amount == 12, "emptied: " + low.amount);
    }

    /** Bellows blowing into an alchemical furnace melt faster, unless powered; on a vanilla furnace they double its speed. */
    @Test
    void bellowsSpeedFurnaces() {
        BlockPos pos = new BlockPos(3, 64, 8);
        place(pos, EssentiaDevices.FURNACE.get().asItem());
        var furnace = at(pos, AlchemicalFurnaceEntity.class);
        attachBellows(pos);
        furnace.setItem(0, new ItemStack(Items.GUNPOWDER, 3));
        furnace.setItem(1, new ItemStack(Items.COAL));
        Play.tick(2);
        assertEquals(35, furnace.state.smeltTime);
        put(pos.east(2), Blocks.REDSTONE_BLOCK);
        Play.tick(2);
        assertEquals(40, furnace.state.smeltTime, "a powered bellows stops");

        BlockPos vanilla = new BlockPos(3, 64, 12);
        put(vanilla, Blocks.FURNACE);
        var oven = at(vanilla, FurnaceBlockEntity.class);
        attachBellows(vanilla);
        oven.setItem(0, new ItemStack(AlchemyContent.CINNABAR_ORE.get()));
        oven.setItem(1, new ItemStack(Items.COAL));
        Play.tick(110);
        assertTrue(oven.getItem(2).is(AlchemyContent.QUICKSILVER.get()), "smelted in half the time: " + oven.getItem(2));
    }

    /** Places bellows against the east face of a block, blowing into it. */
    static void attachBellows(BlockPos target) {
        Play.hold(new ItemStack(TC4Modern.BELLOWS_ITEM.get()));
        sneakUse(target, Direction.EAST);
        assertTrue(block(target.east()).is(TC4Modern.BELLOWS.get()));
    }

    /** A centrifuge on a jar splits a compound aspect into a component; a crystallizer grows a crystal of its aspect. */
    @Test
    void centrifugeSplitsAndCrystallizerGrowsCrystals() {
        BlockPos spin = new BlockPos(8, 64, 3);
        jar(spin.below(), Aspect.MAGIC, 16);
        place(spin, AlchemyMachines.CENTRIFUGE.get().asItem());
        var centrifuge = at(spin, AlchemyMachineEntity.class);
        Play.tick(30);
        assertTrue(centrifuge.state.output == Aspect.VOID || centrifuge.state.output == Aspect.ENERGY, "split: " + centrifuge.state.output);
        assertEquals(15, at(spin.below(), WardedJarEntity.class).state.amount);
        assertEquals(1, centrifuge.takeEssentia(centrifuge.state.output, 1, Direction.UP));

        BlockPos grow = new BlockPos(12, 64, 3);
        jar(grow.below(), Aspect.WATER, 16);
        place(grow, AlchemyMachines.CRYSTALIZER.get().asItem());
        put(grow.above(), Blocks.CHEST);
        Play.tick(1010);
        var crystal = at(grow.above(), ChestBlockEntity.class).getItem(0);
        assertTrue(crystal.is(LiquidDeath.CRYSTAL.get()), "crystal: " + crystal);
        assertEquals(Aspect.WATER, EssentiaItems.getAspects(crystal).getAspects()[0]);
    }

    /** A warded jar holding some essentia. */
    static void jar(BlockPos pos, Aspect aspect, int amount) {
        put(pos, EssentiaDevices.JAR.get());
        var jar = at(pos, WardedJarEntity.class);
        jar.state.aspect = aspect;
        jar.state.amount = amount;
        jar.changed();
    }

    /** A wand forms the thaumatorium over a heated crucible; a recipe picked in its menu is crafted from piped essentia. */
    @Test
    void thaumatoriumCraftsSelectedRecipe() {
        BlockPos base = new BlockPos(16, 66, 10);
        put(base.below(2), TC4Modern.NITOR_BLOCK.get());
        put(base.below(), TC4Modern.CRUCIBLE.get());
        put(base, AlchemyMachines.CONSTRUCT.get());
        put(base.above(), AlchemyMachines.CONSTRUCT.get());
        ItemStack wand = Play.hold(chargedWand());
        forget("THAUMATORIUM");
        Play.useOn(base, Direction.SOUTH);
        assertTrue(block(base).is(AlchemyMachines.CONSTRUCT.get()), "needs the research");
        research("THAUMATORIUM");
        research("NITOR");
        int fire = WandData.get(wand, Aspect.FIRE);
        Play.useOn(base, Direction.SOUTH);
        assertTrue(block(base).is(Thaumatorium.BODY.get()) && block(base.above()).getValue(Thaumatorium.TOP));
        assertTrue(WandData.get(wand, Aspect.FIRE) < fire, "vis spent");

        put(base.south(), Blocks.CHEST);
        var needed = CrucibleRecipes.byKey().get("Nitor").aspects;
        Direction[] sides = {Direction.NORTH, Direction.WEST, Direction.EAST};
        for (int n = 0; n < needed.getAspects().length; n++) {
            BlockPos at = base.above().relative(sides[n]);
            put(at, EssentiaTubes.BUFFER.get());
            var buffer = at(at, EssentiaBufferEntity.class);
            buffer.state.aspects.add(needed.getAspects()[n], needed.getAmount(needed.getAspects()[n]));
            buffer.sync();
        }
        Play.hold(ItemStack.EMPTY);
        Play.useOn(base, Direction.SOUTH);
        var menu = assertInstanceOf(ThaumatoriumMenu.class, Play.player().containerMenu);
        Play.player().getInventory().setItem(9, new ItemStack(Items.GLOWSTONE_DUST, 2));
        menu.clicked(1, 0, ClickType.QUICK_MOVE, Play.player());
        assertTrue(menu.clickMenuButton(Play.player(), menu.recipes().indexOf("Nitor")), menu.recipes().toString());
        Play.player().closeContainer();
        Play.tick(200);
        assertTrue(at(base.south(), ChestBlockEntity.class).getItem(0).is(TC4Modern.NITOR.get()));
        assertEquals(1, at(base, ThaumatoriumEntity.class).getItem(0).getCount(), "one catalyst used");
    }

    /** A wand forms the advanced furnace; fed fire, entropy and water vis by a node, it melts dropped items into essentia for its nozzles. */
    @Test
    void advancedFurnaceMeltsDroppedItems() {
        BlockPos core = new BlockPos(24, 64, 20);
        var kinds = List.of(Blocks.AIR, EssentiaDevices.ALEMBIC.get(), AlchemyMachines.CONSTRUCT.get(), EssentiaDevices.FURNACE.get(),
                AdvancedFurnace.CONSTRUCT.get());
        for (int x = -1; x <= 1; x++)
            for (int y = 0; y <= 1; y++)
                for (int z = -1; z <= 1; z++) put(core.offset(x, y, z), kinds.get(AdvancedFurnace.BLUEPRINT[y][x + 1][z + 1]));
        research("ADVALCHEMYFURNACE");
        Play.hold(chargedWand());
        Play.useOn(core.east(), Direction.UP);
        assertEquals(17, BlockPos.betweenClosedStream(core.offset(-1, 0, -1), core.offset(1, 1, 1))
                .filter(p -> block(p).is(AdvancedFurnace.BLOCK.get())).count());
        var furnace = at(core, AdvancedFurnace.CoreEntity.class);
        Play.tick(20);
        assertEquals(0, furnace.heat, "no fire vis leaves the heat at zero");

        BlockPos nodePos = core.west(4).above();
        put(nodePos, TC4Modern.ENERGIZED_NODE.get());
        var node = at(nodePos, EnergizedNodeEntity.class);
        for (Aspect a : new Aspect[] {Aspect.FIRE, Aspect.WATER, Aspect.ENTROPY}) {
            node.auraBase.add(a, 100);
            node.energy.visBase.add(a, 50);
            node.energy.vis.add(a, 50);
        }
        Play.tick(100);
        assertTrue(furnace.heat > 100 && furnace.power1 > 100 && furnace.power2 > 100,
                furnace.heat + " / " + furnace.power1 + " / " + furnace.power2);
        ItemEntity coal = drop(core.above(), new ItemStack(Items.COAL));
        Play.tick(40);
        assertTrue(coal.isRemoved());
        assertEquals(4, furnace.vis);
        var nozzle = at(core.east(), AdvancedFurnace.NozzleEntity.class);
        assertEquals(1, nozzle.takeEssentia(nozzle.getEssentiaType(Direction.EAST), 1, Direction.EAST));
        assertEquals(3, furnace.vis);
        assertTrue(block(core.east()).getAnalogOutputSignal(Play.level(), core.east()) > 0);
        // Breaking a part gives back the blocks it was built from.
        Play.breakBlock(core.east());
        assertTrue(block(core).is(EssentiaDevices.FURNACE.get()) && block(core.north()).is(AdvancedFurnace.CONSTRUCT.get()));
    }

    /** A wand turns a lava-cored shell into the infernal furnace; items thrown in come out smelted; breaking it restores the shell. */
    @Test
    void infernalFurnaceSmeltsThrownItems() {
        BlockPos base = new BlockPos(30, 64, 26);
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 3; x++)
                for (int z = 0; z < 3; z++) {
                    var block = x == 1 && z == 1 ? (y == 2 ? Blocks.AIR : y == 1 ? Blocks.LAVA : Blocks.OBSIDIAN)
                            : x % 2 == 0 && z % 2 == 0 ? Blocks.NETHER_BRICKS
                            : y == 1 && x == 2 && z == 1 ? Blocks.IRON_BARS : Blocks.OBSIDIAN;
                    put(base.offset(x, y, z), block);
                }
        BlockPos core = base.offset(1, 1, 1);
        research("INFERNALFURNACE");
        Play.hold(chargedWand());
        Play.useOn(core.east(), Direction.EAST);
        var furnace = at(core, InfernalFurnaceEntity.class);
        assertEquals(10, block(core.east()).getValue(InfernalFurnaceBlock.PART));
        assertTrue(Play.level().isEmptyBlock(core.above()));

        ItemEntity ore = drop(core.above(), new ItemStack(AlchemyContent.CINNABAR_ORE.get()));
        ItemEntity iron = drop(core.above(), new ItemStack(Items.IRON_ORE));
        // It sinks slowly through the core until it rests on it.
        Play.tick(60);
        assertTrue(ore.isRemoved() && iron.isRemoved(), "taken in");
        Play.tick(150);
        assertTrue(Play.level().getEntitiesOfClass(ItemEntity.class, new AABB(core).inflate(4))
                .stream().anyMatch(e -> e.getItem().is(AlchemyContent.QUICKSILVER.get())), "smelted out of the outlet");
        // One item smelts per 140-tick cycle, so the ore queued second comes out a cycle later.
        Play.tick(140);
        assertTrue(Play.level().getEntitiesOfClass(ItemEntity.class, new AABB(core).inflate(4))
                .stream().anyMatch(e -> e.getItem().is(Items.IRON_INGOT)), "iron ore comes out as an ingot");
        Play.breakBlock(core);
        assertTrue(block(base).is(Blocks.NETHER_BRICKS) && block(core.east()).is(Blocks.IRON_BARS) && block(core.below()).is(Blocks.OBSIDIAN));
    }

    /** A brain in a jar draws in nearby experience orbs and stores them; using it lets some out again. */
    @Test
    void brainJarStoresAndReleasesExperience() {
        BlockPos pos = new BlockPos(40, 64, 40);
        place(pos, BrainJarContent.ITEM.get());
        var jar = at(pos, BrainJarEntity.class);
        for (Direction side : Direction.Plane.HORIZONTAL) {
            var at = Vec3.atCenterOf(pos).relative(side, 2);
            spawn(new ExperienceOrb(Play.level(), at.x, at.y, at.z, 50));
        }
        // The orbs scatter as they spawn and are drawn back in.
        for (int t = 0; t < 60 && jar.storage.experience() < 200; t++) Play.tick(20);
        assertEquals(200, jar.storage.experience());
        assertTrue(block(pos).getAnalogOutputSignal(Play.level(), pos) > 0);
        Play.hold(ItemStack.EMPTY);
        for (int n = 0; n < 5 && jar.storage.experience() == 200; n++) Play.useOn(pos, Direction.UP);
        int left = jar.storage.experience();
        assertTrue(left < 200 && left >= 200 - 5 * 63, "released some: " + left);
        assertEquals(200 - left, Play.level().getEntitiesOfClass(ExperienceOrb.class, new AABB(pos).inflate(1))
                .stream().mapToInt(ExperienceOrb::getValue).sum());
    }

    /** A bucket of liquid death poured on a mob dissolves it into aspect crystals. */
    @Test
    void liquidDeathDissolvesMobsIntoCrystals() {
        BlockPos pos = new BlockPos(50, 64, 50);
        // Walls two high: a pig that floats up can't hop out.
        for (Direction side : Direction.Plane.HORIZONTAL) for (int y = 0; y < 2; y++) put(pos.relative(side).above(y), Blocks.STONE);
        Play.hold(new ItemStack(LiquidDeath.BUCKET.get()));
        standAt(pos.getX() + 0.5, pos.getY() + 2, pos.getZ() + 0.5, 90, Play::use);
        assertTrue(block(pos).is(LiquidDeath.BLOCK.get()), "poured: " + block(pos));
        assertTrue(Play.player().getMainHandItem().is(Items.BUCKET));
        // Each pig drops a crystal of each of its two aspects at even odds: eight make a crystal all but certain.
        for (int n = 0; n < 8; n++) {
            var pig = new Pig(EntityType.PIG, Play.level());
            pig.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
            spawn(pig);
        }
        Play.tick(100);
        assertTrue(Play.level().getEntitiesOfClass(Pig.class, new AABB(pos).inflate(2)).isEmpty(), "dissolved");
        assertTrue(Play.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(3)).stream().anyMatch(e ->
                e.getItem().is(LiquidDeath.CRYSTAL.get()) && EssentiaItems.getAspects(e.getItem()).size() == 1), "crystals dropped");

        // An empty bucket scoops a full cell back up; a partial cell gives nothing and stays.
        Play.hold(new ItemStack(Items.BUCKET));
        standAt(pos.getX() + 0.5, pos.getY() + 2, pos.getZ() + 0.5, 90, Play::use);
        assertTrue(Play.player().getMainHandItem().is(LiquidDeath.BUCKET.get()), "scooped: " + Play.player().getMainHandItem());
        assertTrue(block(pos).isAir(), "cell emptied: " + block(pos));
        Play.set(pos, LiquidDeath.BLOCK.get().defaultBlockState().setValue(LiquidDeath.AMOUNT, 2));
        Play.hold(new ItemStack(Items.BUCKET));
        standAt(pos.getX() + 0.5, pos.getY() + 2, pos.getZ() + 0.5, 90, Play::use);
        assertTrue(Play.player().getMainHandItem().is(Items.BUCKET), "partial cell not scooped");
        assertEquals(2, block(pos).getValue(LiquidDeath.AMOUNT), "partial cell stays");
    }

    /** Nitor is a placed light; thrown alumentum blows up where it lands, and it burns long and fast as furnace fuel. */
    @Test
    void nitorLightsAndAlumentumExplodesAndBurns() {
        BlockPos light = new BlockPos(60, 64, 56);
        place(light, TC4Modern.NITOR.get());
        assertEquals(15, block(light).getLightEmission(Play.level(), light));

        BlockPos wall = new BlockPos(60, 64, 64);
        for (int x = -1; x <= 1; x++)
            for (int y = 0; y <= 2; y++) put(wall.offset(x, y, 0), Blocks.DIRT);
        Play.hold(new ItemStack(TC4Modern.ALUMENTUM.get(), 2));
        standAt(60.5, 64, 60.5, 0, Play::use);
        assertEquals(1, Play.player().getMainHandItem().getCount());
        Play.tick(20);
        long left = BlockPos.betweenClosedStream(wall.offset(-1, 0, 0), wall.offset(1, 2, 0))
                .filter(p -> block(p).is(Blocks.DIRT)).count();
        assertTrue(left < 9, "blown up: " + left + " of 9 left");

        BlockPos pos = new BlockPos(60, 64, 70);
        put(pos, EssentiaDevices.FURNACE.get());
        var furnace = at(pos, AlchemicalFurnaceEntity.class);
        furnace.setItem(0, new ItemStack(Items.GUNPOWDER));
        furnace.setItem(1, new ItemStack(TC4Modern.ALUMENTUM.get()));
        Play.tick(2);
        assertEquals(thaumcraft.common.items.ItemAlumentum.BURN_TIME, furnace.state.currentItemBurnTime);
        assertEquals(20, furnace.state.smeltTime, "alumentum halves the melting time");
    }

    /** The base materials: a native cluster from the crucible smelts into two ingots, void metal, thaumium and copper
     * ingots and quicksilver craft into nuggets (drops) and back, a thaumium block into its ingots, the balanced shard smelts
     * into salis mundus, and the meat nuggets and treat are eaten. */
    @Test
    void alchemicalMaterialsAreMadeAndEaten() {
        BlockPos pos = new BlockPos(70, 64, 0);
        put(pos.below(), TC4Modern.NITOR_BLOCK.get());
        put(pos, TC4Modern.CRUCIBLE.get());
        Play.hold(new ItemStack(Items.WATER_BUCKET));
        Play.useOn(pos, Direction.UP);
        Play.tick(200);
        research("PUREIRON");
        drop(pos, new ItemStack(item("order_shard")));
        drop(pos, new ItemStack(Items.IRON_NUGGET));
        Play.tick(20);
        drop(pos, new ItemStack(Items.RAW_IRON));
        Play.tick(20);
        ItemStack cluster = outputs(pos).getFirst().getItem();
        assertTrue(cluster.is(item("iron_cluster")), "cluster: " + cluster);
        ItemStack ingots = smelt(new BlockPos(70, 64, 6), cluster);
        assertTrue(ingots.is(Items.IRON_INGOT) && ingots.getCount() == 2, "ingots: " + ingots);
        assertTrue(smelt(new BlockPos(70, 64, 8), new ItemStack(TC4Modern.BALANCED_SHARD.get())).is(InfusionContent.SALIS.get()));

        for (var pair : List.of(List.of(item("void_ingot"), item("void_nugget")), List.of(item("thaumium_ingot"), item("thaumium_nugget")),
                List.of(Items.COPPER_INGOT, item("copper_nugget")), List.of(item("quicksilver"), item("quicksilver_drop")))) {
            var small = craft(List.of(new ItemStack(pair.get(0))), 1);
            assertTrue(small.is(pair.get(1)) && small.getCount() == 9, "from " + pair.get(0) + ": " + small);
            assertTrue(craft(Collections.nCopies(9, new ItemStack(pair.get(1))), 3).is(pair.get(0)), "back to " + pair.get(0));
        }
        var unpacked = craft(List.of(new ItemStack(item("thaumium_block"))), 1);
        assertTrue(unpacked.is(item("thaumium_ingot")) && unpacked.getCount() == 9, "a thaumium block gives its ingots back: " + unpacked);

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

    static Item item(String name) {
        var item = BuiltInRegistries.ITEM.get(AlchemyContent.id(name));
        assertTrue(item != Items.AIR, name + " is registered");
        return item;
    }

    /** Smelts one item in a fresh vanilla furnace and returns what it made. */
    static ItemStack smelt(BlockPos pos, ItemStack input) {
        put(pos, Blocks.FURNACE);
        var oven = at(pos, FurnaceBlockEntity.class);
        oven.setItem(0, input.copyWithCount(1));
        oven.setItem(1, new ItemStack(Items.COAL));
        Play.tick(210);
        return oven.getItem(2);
    }

    /** What the crafting grid of the given width makes of the stacks. */
    static ItemStack craft(List<ItemStack> grid, int width) {
        var input = CraftingInput.of(width, grid.size() / width, grid);
        var level = Play.level();
        return level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level)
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
    static void place(BlockPos pos, Item item) {
        put(pos, Blocks.AIR); // generated plants may stand there
        Play.hold(new ItemStack(item));
        sneakUse(pos.below(), Direction.UP);
        assertTrue(block(pos).is(((BlockItem) item).getBlock()), "placed " + item);
    }

    static void put(BlockPos pos, Block block) {
        Play.set(pos, block.defaultBlockState());
    }

    static void research(String key) {
        Launcher.command("tc4dev research " + key);
    }

    static void sneakUse(BlockPos pos, Direction face) {
        Play.player().setShiftKeyDown(true);
        Play.useOn(pos, face);
        Play.player().setShiftKeyDown(false);
    }

    static <T> T at(BlockPos pos, Class<T> type) {
        return type.cast(Play.level().getBlockEntity(pos));
    }

    static net.minecraft.world.level.block.state.BlockState block(BlockPos pos) {
        return Play.level().getBlockState(pos);
    }

    static void spawn(net.minecraft.world.entity.Entity entity) {
        Launcher.onServerThread(() -> Play.level().addFreshEntity(entity));
    }

    /** Stands the player at a spot, looking along the pitch, for an action that aims. */
    static void standAt(double x, double y, double z, float pitch, Runnable act) {
        var player = Play.player();
        Vec3 home = player.position();
        Launcher.onServerThread(() -> player.moveTo(x, y, z, 0, pitch));
        act.run();
        Launcher.onServerThread(() -> player.moveTo(home.x, home.y, home.z, 0, 0));
    }

    static List<EntitySpecialItem> outputs(BlockPos pos) {
        return Play.level().getEntitiesOfClass(EntitySpecialItem.class, new AABB(pos).inflate(3), e -> !e.isRemoved());
    }
}

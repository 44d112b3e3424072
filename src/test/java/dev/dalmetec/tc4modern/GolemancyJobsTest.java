package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import thaumcraft.api.aspects.Aspect;

/** The golemancy jobs, done as the single player does them (with the client, for screens, keys and overlays). */
class GolemancyJobsTest {
    @BeforeAll
    static void start() {
        Launcher.start(true);
    }

    /** A stone floor at y = 63 with air above, 2r+1 wide around (x, z); returns its centre. */
    static BlockPos ground(int x, int z, int r) {
        for (int y = 67; y >= 63; y--) { // top down, so that no plant is left without ground and drops
            for (BlockPos p : BlockPos.betweenClosed(x - r, y, z - r, x + r, y, z + r)) {
                Play.set(p.immutable(), (y == 63 ? Blocks.STONE : Blocks.AIR).defaultBlockState());
            }
        }
        return new BlockPos(x, 63, z);
    }

    /** Clicks the face of the block with a placer; returns the golem standing in front of that face. */
    static StrawGolem place(GolemMaterial material, BlockPos on, Direction face) {
        Play.player().teleportTo(on.getX() + 2.5, on.getY() + 1, on.getZ() + 2.5);
        Play.hold(new ItemStack(Golemancy.placer(material).get()));
        Play.useOn(on, face);
        List<StrawGolem> found = Play.level().getEntitiesOfClass(StrawGolem.class, new AABB(on.relative(face)));
        assertEquals(1, found.size(), "one golem placed");
        return found.get(0);
    }

    /** A golem of the material placed on top of the block, given the core and the upgrades. */
    static StrawGolem golemOn(GolemMaterial material, BlockPos on, Item core, int... upgrades) {
        StrawGolem g = place(material, on, Direction.UP);
        give(g, new ItemStack(core));
        for (int u : upgrades) give(g, new ItemStack(Golemancy.upgrade(u)));
        return g;
    }

    /** A chest at pos with a wood golem of the core on top: the chest is its home inventory. */
    static StrawGolem golemOnChest(BlockPos chest, Item core) {
        Play.set(chest, Blocks.CHEST.defaultBlockState());
        return golemOn(GolemMaterial.WOOD, chest, core);
    }

    /** Right-clicks the entity holding the stack. */
    static void give(Entity e, ItemStack held) {
        Play.hold(held);
        Launcher.onServerThread(() -> Play.player().interactOn(e, InteractionHand.MAIN_HAND));
    }

    /** Binds a bell to the golem and marks the face of a block with it. */
    static void mark(StrawGolem g, BlockPos pos, Direction face) {
        give(g, new ItemStack(Golemancy.BELL.get()));
        Play.useOn(pos, face);
    }

    static Container chest(BlockPos pos) {
        return (Container) Play.level().getBlockEntity(pos);
    }

    static int count(BlockPos chest, Item item) {
        return chest(chest).countItem(item);
    }

    static WardedJarEntity jar(BlockPos pos) {
        return (WardedJarEntity) Play.level().getBlockEntity(pos);
    }

    static List<ItemEntity> items(AABB box) {
        return Play.level().getEntitiesOfClass(ItemEntity.class, box);
    }

    static ItemEntity drop(double x, double z, ItemStack stack) {
        return Launcher.onServerThread(() -> {
            ItemEntity e = new ItemEntity(Play.level(), x, 64, z, stack);
            e.setNoPickUpDelay();
            Play.level().addFreshEntity(e);
            return e;
        });
    }

    static <T extends LivingEntity> T spawn(EntityType<T> type, double x, double z) {
        return Launcher.onServerThread(() -> {
            T e = type.create(Play.level());
            e.moveTo(x, 64, z, 0, 0);
            if (e.getAttribute(Champions.MOD) != null) e.getAttribute(Champions.MOD).setBaseValue(-1); // a plain mob, no champion
            Play.level().addFreshEntity(e);
            return e;
        });
    }

    /** Ticks until the condition holds, at most max ticks (golems work on random scans). */
    static void until(BooleanSupplier done, int max) {
        for (int n = 0; n < max && !done.getAsBoolean(); n += 10) Play.tick(10);
    }

    /** Moves the player far off, out of item pickup reach and mob interest. */
    static void away() {
        Play.set(new BlockPos(150, 63, 90), Blocks.STONE.defaultBlockState());
        Play.player().teleportTo(150.5, 64, 90.5);
    }

    static void travel(net.minecraft.server.level.ServerLevel to, Vec3 at) {
        Launcher.onServerThread(() -> Play.player().changeDimension(
                new DimensionTransition(to, at, Vec3.ZERO, 0, 0, DimensionTransition.DO_NOTHING)));
    }

    /** Place a golem, slot a core, an upgrade and a decoration, set a filter in its screen; its item keeps all. */
    @Test
    void makeAndProgramGolem() {
        BlockPos floor = ground(40, 40, 3);
        StrawGolem g = place(GolemMaterial.WOOD, floor, Direction.UP);
        assertEquals(20, g.getHealth());
        assertEquals(floor.above(), g.home);
        assertTrue(Play.player().getMainHandItem().isEmpty(), "placer used up");
        give(g, new ItemStack(Golemancy.FILL.get()));
        give(g, new ItemStack(Golemancy.upgrade(4)));
        give(g, new ItemStack(Golemancy.decoration(0)));
        assertEquals(0, g.core());
        assertEquals(1, g.upgrades(4));
        assertEquals(25, g.getMaxHealth(), "the hat adds health");

        give(g, ItemStack.EMPTY);
        GolemMenu menu = (GolemMenu) Play.player().containerMenu;
        assertTrue(g.paused, "golem waits while its menu is open");
        var mc = Launcher.client();
        assertTrue(mc.screen instanceof GolemClient.Screen);
        menu.setCarried(new ItemStack(Items.COBBLESTONE, 5));
        menu.clicked(0, 0, ClickType.PICKUP, Play.player());
        menu.setCarried(ItemStack.EMPTY);
        // The screen's buttons: colour up on filter 0, then "any amount".
        mc.gameMode.handleInventoryButtonClick(mc.player.containerMenu.containerId, 110);
        mc.gameMode.handleInventoryButtonClick(mc.player.containerMenu.containerId, 0);
        assertEquals(5, mc.player.containerMenu.getSlot(0).getItem().getCount(), "the client sees the filter");
        assertEquals(0, g.colors[0]);
        assertTrue(g.fillAny);
        Play.player().closeContainer();
        assertFalse(g.paused);

        StrawGolem copy = new StrawGolem(Golemancy.ENTITY.get(), Play.level());
        copy.restoreItem(g.asItem());
        assertEquals(0, copy.core());
        assertEquals(1, copy.upgrades(4));
        assertTrue(copy.deco('H') && copy.fillAny && copy.filters.getItem(0).getCount() == 5);
    }

    /** The bell binds to a golem, marks faces (drawn by the client), clears them with F, and picks the golem up. */
    @Test
    void bellBindsMarksAndRetrieves() {
        BlockPos floor = ground(40, 60, 3);
        StrawGolem g = golemOn(GolemMaterial.STRAW, floor, Golemancy.EMPTY.get());
        BlockPos chest = floor.offset(-2, 1, 0);
        Play.set(chest, Blocks.CHEST.defaultBlockState());
        mark(g, chest, Direction.UP);
        assertEquals(g.getUUID(), NoteData.tag(Play.player().getMainHandItem()).getUUID("GolemUUID"));
        assertEquals(chest.asLong(), g.markers.getCompound(0).getLong("pos"));
        assertEquals(1, NoteData.tag(Play.player().getMainHandItem()).getList("markers", 10).size());
        Play.useOn(chest, Direction.UP);
        assertEquals(0, g.markers.size(), "a second click removes the marker");
        Play.useOn(chest, Direction.NORTH);
        assertEquals(1, g.markers.size());

        long homes = GolemBellClient.homes, marks = GolemBellClient.marks;
        Play.tick(2);
        var mc = Launcher.client();
        assertEquals(g.getId(), GolemBellClient.selected(mc.player.getMainHandItem(), mc).getId());
        assertTrue(GolemBellClient.homes > homes && GolemBellClient.marks > marks, "overlay drawn");

        var f = KeyMapping.ALL.get("key.tc4modern.change_focus").key;
        KeyMapping.set(f, true);
        Play.tick(2);
        KeyMapping.set(f, false);
        assertEquals(0, g.markers.size(), "F sends the reset");

        Launcher.onServerThread(() -> Play.player().attack(g));
        assertTrue(g.isRemoved());
        assertTrue(items(new AABB(floor).inflate(3)).stream().anyMatch(d -> d.getItem().is(Golemancy.placer(GolemMaterial.STRAW).get())
                && NoteData.tag(d.getItem()).getByte("core") == 1), "the golem as an item, with its core");
    }

    /** Gather brings a drop home (the chest lid opens and closes); fill fetches what its filter lacks; empty carries home items out. */
    @Test
    void itemCoresMoveItems() {
        ground(70, 40, 8);
        BlockPos home = new BlockPos(70, 64, 40), fillHome = new BlockPos(66, 64, 36), store = new BlockPos(66, 64, 31);
        BlockPos emptyHome = new BlockPos(74, 64, 36), out = new BlockPos(74, 64, 31);
        StrawGolem gather = golemOnChest(home, Golemancy.GATHER.get());
        drop(74.5, 43.5, new ItemStack(Items.APPLE, 3));
        StrawGolem fill = golemOnChest(fillHome, Golemancy.FILL.get());
        Play.set(store, Blocks.CHEST.defaultBlockState());
        chest(store).setItem(0, new ItemStack(Items.COBBLESTONE, 20));
        fill.filters.setItem(0, new ItemStack(Items.COBBLESTONE, 3));
        mark(fill, store, Direction.UP);
        StrawGolem empty = golemOnChest(emptyHome, Golemancy.EMPTY.get());
        chest(emptyHome).setItem(0, new ItemStack(Items.FLINT, 6));
        Play.set(out, Blocks.CHEST.defaultBlockState());
        mark(empty, out, Direction.UP);
        away();

        float maxOpen = 0;
        boolean closedAgain = false;
        for (int n = 0; n < 400; n++) {
            Play.tick(1);
            float open = ((ChestBlockEntity) Launcher.client().level.getBlockEntity(home)).getOpenNess(1);
            maxOpen = Math.max(maxOpen, open);
            closedAgain |= maxOpen >= 0.3F && open == 0;
        }
        assertTrue(maxOpen >= 0.3F && closedAgain, "the lid opened and closed again: " + maxOpen);
        assertEquals(3, count(home, Items.APPLE), "gathered");
        assertEquals(3, count(fillHome, Items.COBBLESTONE), "filled up to the filter count");
        assertEquals(17, count(store, Items.COBBLESTONE));
        assertEquals(6, count(out, Items.FLINT), "emptied");
        assertTrue(gather.carried().isEmpty() && fill.carried().isEmpty() && empty.carried().isEmpty());
    }

    /** Sorting takes home items to the marked chest that holds their kind; use plants saplings on marked dirt. */
    @Test
    void sortingAndUseCores() {
        ground(100, 40, 8);
        BlockPos home = new BlockPos(100, 64, 40), flints = new BlockPos(96, 64, 44), coals = new BlockPos(104, 64, 44);
        StrawGolem sorter = golemOnChest(home, Golemancy.SORTING.get());
        chest(home).setItem(0, new ItemStack(Items.FLINT, 4));
        chest(home).setItem(1, new ItemStack(Items.COAL, 2));
        Play.set(flints, Blocks.CHEST.defaultBlockState());
        Play.set(coals, Blocks.CHEST.defaultBlockState());
        chest(flints).setItem(0, new ItemStack(Items.FLINT));
        chest(coals).setItem(0, new ItemStack(Items.COAL));
        mark(sorter, flints, Direction.UP);
        mark(sorter, coals, Direction.UP);

        BlockPos useHome = new BlockPos(100, 64, 34), dirt = new BlockPos(103, 63, 32);
        StrawGolem user = golemOnChest(useHome, Golemancy.USE.get());
        chest(useHome).setItem(0, new ItemStack(Items.OAK_SAPLING, 5));
        user.filters.setItem(0, new ItemStack(Items.OAK_SAPLING));
        Play.set(dirt, Blocks.DIRT.defaultBlockState());
        mark(user, dirt, Direction.UP);
        away();

        Play.tick(400);
        assertEquals(5, count(flints, Items.FLINT));
        assertEquals(3, count(coals, Items.COAL));
        assertEquals(0, count(home, Items.FLINT) + count(home, Items.COAL));
        assertTrue(Play.level().getBlockState(dirt.above()).is(Blocks.OAK_SAPLING), "planted");
        assertEquals(4, count(useHome, Items.OAK_SAPLING), "the rest went back home");
    }

    /** Harvest with the order upgrade reaps ripe wheat and replants it; lumber fells a tree. */
    @Test
    void harvestAndLumberCores() {
        ground(130, 40, 8);
        golemOn(GolemMaterial.WOOD, new BlockPos(130, 63, 40), Golemancy.HARVEST.get(), 4);
        BlockPos crop = new BlockPos(132, 64, 42);
        Play.set(crop.below(), Blocks.FARMLAND.defaultBlockState());
        Play.set(crop, ((CropBlock) Blocks.WHEAT).getStateForAge(7));
        golemOn(GolemMaterial.WOOD, new BlockPos(130, 63, 32), Golemancy.LUMBER.get());
        BlockPos trunk = new BlockPos(133, 64, 31);
        for (int y = 0; y < 3; y++) Play.set(trunk.above(y), Blocks.OAK_LOG.defaultBlockState());
        away();

        TaintJobsTest.randomTickSpeed(0); // so that the replanted wheat cannot grow before it is looked at
        try {
            until(() -> Play.level().getBlockState(trunk).isAir() && Play.level().getBlockState(crop).getValue(CropBlock.AGE) < 7, 3000);
        } finally {
            TaintJobsTest.randomTickSpeed(3);
        }
        assertTrue(Play.level().getBlockState(crop).is(Blocks.WHEAT), "replanted");
        assertEquals(0, Play.level().getBlockState(crop).getValue(CropBlock.AGE));
        assertTrue(items(new AABB(crop).inflate(4)).stream().anyMatch(e -> e.getItem().is(Items.WHEAT)), "wheat dropped");
        for (int y = 0; y < 3; y++) assertTrue(Play.level().getBlockState(trunk.above(y)).isAir(), "log " + y + " felled");
        assertTrue(items(new AABB(trunk).inflate(4)).stream().anyMatch(e -> e.getItem().is(Items.OAK_LOG)), "logs dropped");

        // A stray cocoa bean lying near the next ripe wheat does not stop the wheat being replanted.
        Launcher.onServerThread(() -> items(new AABB(crop).inflate(8)).forEach(Entity::discard));
        drop(crop.getX() + 0.5, crop.getZ() + 1.5, new ItemStack(Items.COCOA_BEANS));
        Play.set(crop, ((CropBlock) Blocks.WHEAT).getStateForAge(7));
        until(() -> Play.level().getBlockState(crop).is(Blocks.WHEAT) && Play.level().getBlockState(crop).getValue(CropBlock.AGE) < 7, 3000);
        assertTrue(Play.level().getBlockState(crop).is(Blocks.WHEAT), "replanted beside a cocoa bean");
    }

    /** Liquid pumps a marked water source into the tank at home; fishing with the fire upgrade lands a cooked catch. */
    @Test
    void liquidAndFishingCores() {
        ground(160, 40, 8);
        BlockPos spa = new BlockPos(158, 64, 40), water = new BlockPos(163, 63, 43), fishHome = new BlockPos(160, 63, 33);
        Play.set(spa.below(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        Play.set(spa, Hygiene.SPA.get().defaultBlockState());
        StrawGolem liquid = place(GolemMaterial.WOOD, spa, Direction.EAST);
        give(liquid, new ItemStack(Golemancy.LIQUID.get()));
        Play.set(water.below(), Blocks.STONE.defaultBlockState());
        Play.set(water, Blocks.WATER.defaultBlockState());
        mark(liquid, water, Direction.UP);

        golemOn(GolemMaterial.THAUMIUM, fishHome, Golemancy.FISHING.get(), 3);
        for (BlockPos p : BlockPos.betweenClosed(162, 59, 29, 168, 63, 37)) { // a pond the golem finds soon
            boolean inside = p.getX() > 162 && p.getX() < 168 && p.getZ() > 29 && p.getZ() < 37 && p.getY() > 59;
            Play.set(p.immutable(), (inside ? Blocks.WATER : Blocks.STONE).defaultBlockState());
        }
        away();
        AABB fishArea = new AABB(fishHome).inflate(8);
        var tank = ((SpaEntity) Play.level().getBlockEntity(spa)).tank;
        until(() -> tank.getFluidAmount() > 0, 8000);
        assertTrue(Play.level().getBlockState(water).isAir());
        assertEquals(1000, tank.getFluidAmount(), "one bucket pumped home");
        assertTrue(tank.getFluid().is(Fluids.WATER) && liquid.fluidCarried().isEmpty());
        // Looked at as soon as it lands: a catch left lying despawns.
        int catches = GolemFishGoal.catches;
        until(() -> GolemFishGoal.catches > catches, 16000);
        var caught = items(fishArea);
        assertFalse(caught.isEmpty(), "a catch");
        assertTrue(caught.stream().noneMatch(e -> e.getItem().is(Items.COD) || e.getItem().is(Items.SALMON)), "cooked: " + caught);
    }

    /** An essentia golem draws from the jar under its home and fills the marked labelled jar before a plain one. */
    @Test
    void essentiaCoreFillsMarkedJars() {
        ground(190, 40, 6);
        BlockPos source = new BlockPos(190, 64, 40), labelled = new BlockPos(193, 64, 43), plain = new BlockPos(187, 64, 43);
        for (BlockPos p : List.of(source, labelled, plain)) Play.set(p, EssentiaDevices.JAR.get().defaultBlockState());
        jar(source).state.addToContainer(Aspect.FIRE, 12);
        jar(labelled).state.aspectFilter = Aspect.FIRE;
        StrawGolem g = golemOn(GolemMaterial.WOOD, source, Golemancy.ESSENTIA.get());
        mark(g, plain, Direction.UP);
        mark(g, labelled, Direction.UP);
        away();

        until(() -> jar(source).state.amount == 0 && g.essentiaAmount() == 0, 3000);
        assertEquals(12, jar(labelled).state.amount);
        assertEquals(0, jar(plain).state.amount, "a labelled jar comes first");
    }

    /** A guard with a dart launcher shoots and kills a zombie near home; a butcher culls one of three cows. */
    @Test
    void guardAndButcherCores() {
        ground(220, 40, 10);
        StrawGolem guard = golemOn(GolemMaterial.IRON, new BlockPos(220, 63, 44), Golemancy.GUARD.get());
        give(guard, new ItemStack(Golemancy.decoration(Golemancy.DECO.indexOf('R'))));
        StrawGolem butcher = golemOn(GolemMaterial.WOOD, new BlockPos(220, 63, 34), Golemancy.BUTCHER.get());
        away();
        var zombie = spawn(EntityType.ZOMBIE, 228.5, 49.5); // far enough for the dart to charge
        zombie.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.SKELETON_SKULL)); // no burning in the sun
        List<LivingEntity> cows = List.of(spawn(EntityType.COW, 223.5, 32.5), spawn(EntityType.COW, 224.5, 36.5),
                spawn(EntityType.COW, 217.5, 31.5));
        boolean[] dart = {false};
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> dart[0] |= e.getEntity() instanceof GolemDart d && d.getOwner() == guard);
        until(() -> !zombie.isAlive() && cows.stream().filter(c -> !c.isAlive()).count() == 1, 3000);
        assertTrue(!zombie.isAlive() && zombie.getLastHurtByMob() == guard, "the guard killed the zombie");
        assertTrue(dart[0], "a dart was shot");
        Play.tick(100);
        assertEquals(2, cows.stream().filter(LivingEntity::isAlive).count(), "the butcher keeps the last two");
        assertTrue(cows.stream().anyMatch(c -> !c.isAlive() && c.getLastHurtByMob() == butcher));
    }

    /** A golem standing on a powered fetter does not work; unpowered, it goes back to work. */
    @Test
    void poweredFetterHoldsGolem() {
        BlockPos floor = ground(250, 10, 6); // clear of the crimson ring at (237, 44), whose cultists could push the golem off
        Play.set(floor, Blocks.AIR.defaultBlockState());
        Play.player().teleportTo(252.5, 64, 10.5);
        Play.hold(new ItemStack(GolemFetter.BLOCK.get()));
        Play.useOn(floor.below(), Direction.UP);
        Play.set(floor.east(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertTrue(GolemFetter.active(Play.level().getBlockState(floor)), "placed and powered");
        StrawGolem g = golemOn(GolemMaterial.WOOD, floor, Golemancy.GATHER.get());
        away();
        ItemEntity apple = drop(253.5, 12.5, new ItemStack(Items.APPLE));
        Play.tick(200);
        assertTrue(!g.working() && apple.isAlive() && g.carried().isEmpty(), "held by the fetter");
        Play.set(floor.east(), Blocks.STONE.defaultBlockState());
        until(() -> !g.carried().isEmpty(), 600);
        assertTrue(g.carried().is(Items.APPLE), "working again");
    }

    /** The trunk spawner makes an owned trunk that stores items, follows its owner (also to another dimension) and is retrieved with the bell. */
    @Test
    void travelingTrunkFollowsOwner() {
        BlockPos floor = ground(280, 40, 12);
        Play.player().teleportTo(280.5, 64, 42.5);
        Play.hold(new ItemStack(TravelingTrunk.ITEM.get()));
        Play.useOn(floor, Direction.UP);
        TravelingTrunk trunk = Play.level().getEntitiesOfClass(TravelingTrunk.class, new AABB(floor.above())).get(0);
        assertTrue(trunk.isOwner(Play.player()));
        Play.player().getInventory().setItem(9, new ItemStack(Items.DIAMOND, 7));
        give(trunk, ItemStack.EMPTY);
        assertTrue(trunk.open());
        Play.player().containerMenu.quickMoveStack(Play.player(), 27);
        Play.player().closeContainer();
        assertEquals(7, trunk.inventory.getItem(0).getCount());

        Play.player().teleportTo(289.5, 64, 40.5);
        double before = trunk.distanceTo(Play.player());
        Play.tick(100);
        assertTrue(trunk.distanceTo(Play.player()) < before - 2, "hops after its owner");

        var outer = Launcher.server().getLevel(OuterDimension.KEY);
        travel(outer, new Vec3(0.5, 120, 0.5));
        TravelingTrunk moved = outer.getEntitiesOfClass(TravelingTrunk.class, new AABB(0, 100, 0, 1, 130, 1).inflate(4)).get(0);
        assertEquals(7, moved.inventory.getItem(0).getCount(), "followed with its contents");
        Play.hold(new ItemStack(Golemancy.BELL.get()));
        Launcher.onServerThread(() -> Play.player().attack(moved));
        assertTrue(moved.isRemoved());
        var drops = outer.getEntitiesOfClass(ItemEntity.class, moved.getBoundingBox().inflate(2));
        assertTrue(drops.stream().anyMatch(d -> d.getItem().is(TravelingTrunk.ITEM.get())), "spawner back");
        assertTrue(drops.stream().anyMatch(d -> d.getItem().is(Items.DIAMOND)), "contents dropped");
        travel(Launcher.server().overworld(), new Vec3(150.5, 64, 90.5));
    }
}

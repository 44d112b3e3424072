package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The golemancy jobs (GO1–GO8), done as the single player does them. */
class GolemancyJobsTest {
    @BeforeAll
    static void start() {
        Launcher.start(true);
    }

    /** A flat stone floor at y = 63 with air above, 2*r+1 wide around (x, z); returns the floor centre. */
    static BlockPos ground(int x, int z, int r) {
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                Play.set(new BlockPos(x + dx, 63, z + dz), Blocks.STONE.defaultBlockState());
                for (int y = 64; y < 68; y++) Play.set(new BlockPos(x + dx, y, z + dz), Blocks.AIR.defaultBlockState());
            }
        }
        return new BlockPos(x, 63, z);
    }

    /** Places a golem of the material by clicking the top of the floor block with its placer; returns it. */
    static StrawGolem place(GolemMaterial material, BlockPos floor) {
        Play.player().teleportTo(floor.getX() + 2.5, floor.getY() + 1, floor.getZ() + 0.5);
        Play.hold(new ItemStack(Golemancy.placer(material).get()));
        Play.useOn(floor, Direction.UP);
        List<StrawGolem> found = Play.level().getEntitiesOfClass(StrawGolem.class, new AABB(floor.above()).inflate(0.5));
        assertEquals(1, found.size(), "one golem placed");
        return found.get(0);
    }

    /** A chest at pos with a golem of the core placed on its top (the chest is the golem's home inventory). */
    static StrawGolem golemOnChest(BlockPos chest, net.minecraft.world.item.Item core) {
        Play.set(chest, Blocks.CHEST.defaultBlockState());
        Play.player().teleportTo(chest.getX() + 0.5, chest.getY() + 1, chest.getZ() + 2.5);
        Play.hold(new ItemStack(Golemancy.placer(GolemMaterial.WOOD).get()));
        Play.useOn(chest, Direction.UP);
        StrawGolem g = Play.level().getEntitiesOfClass(StrawGolem.class, new AABB(chest.above())).get(0);
        Play.hold(new ItemStack(core));
        interact(g);
        return g;
    }

    /** A golem of the core (and upgrades) placed on top of the floor block at pos. */
    static StrawGolem golemOn(BlockPos floor, net.minecraft.world.item.Item core, int... upgrades) {
        StrawGolem g = place(GolemMaterial.WOOD, floor);
        Play.hold(new ItemStack(core));
        interact(g);
        for (int u : upgrades) {
            Play.hold(new ItemStack(Golemancy.upgrade(u)));
            interact(g);
            assertEquals(1, g.upgrades(u));
        }
        return g;
    }

    static WardedJarEntity jar(BlockPos pos) {
        return (WardedJarEntity) Play.level().getBlockEntity(pos);
    }

    /** Marks the face of a block for the golem with a bell. */
    static void mark(StrawGolem g, BlockPos pos, Direction face) {
        Play.hold(new ItemStack(Golemancy.BELL.get()));
        interact(g);
        Play.useOn(pos, face);
    }

    static net.minecraft.world.Container chest(BlockPos pos) {
        return (net.minecraft.world.Container) Play.level().getBlockEntity(pos);
    }

    static int count(BlockPos chest, net.minecraft.world.item.Item item) {
        net.minecraft.world.Container c = chest(chest);
        int n = 0;
        for (int i = 0; i < c.getContainerSize(); i++) if (c.getItem(i).is(item)) n += c.getItem(i).getCount();
        return n;
    }

    /** Ticks until the condition holds, at most max ticks; returns the ticks it took. */
    static int until(java.util.function.BooleanSupplier done, int max) {
        int n = 0;
        while (n < max && !done.getAsBoolean()) {
            Play.tick(10);
            n += 10;
        }
        return n;
    }

    static <T extends net.minecraft.world.entity.LivingEntity> T spawn(net.minecraft.world.entity.EntityType<T> type, double x, double y, double z) {
        return Launcher.onServerThread(() -> {
            T e = type.create(Play.level());
            e.moveTo(x, y, z, 0, 0);
            Play.level().addFreshEntity(e);
            return e;
        });
    }

    /** Moves the player out of the way (and out of item pickup reach). */
    static void away() {
        Play.set(new BlockPos(150, 63, 90), Blocks.STONE.defaultBlockState());
        Play.player().teleportTo(150.5, 64, 90.5);
    }

    /** Right-clicks the entity with what the player holds. */
    static void interact(net.minecraft.world.entity.Entity e) {
        Launcher.onServerThread(() -> Play.player().interactOn(e, InteractionHand.MAIN_HAND));
    }

    /** GO1: place a golem, slot a core, an upgrade and a decoration, open its menu and set a filter. */
    @Test
    void makeAndProgramGolem() {
        BlockPos floor = ground(40, 40, 3);
        StrawGolem g = place(GolemMaterial.WOOD, floor);
        assertEquals(GolemMaterial.WOOD, g.material());
        assertEquals(20, g.getHealth());
        assertEquals(floor.above(), g.home);
        assertTrue(Play.player().getMainHandItem().isEmpty(), "placer used up");

        Play.hold(new ItemStack(Golemancy.FILL.get()));
        interact(g);
        assertEquals(0, g.core());
        Play.hold(new ItemStack(Golemancy.upgrade(4)));
        interact(g);
        assertEquals(1, g.upgrades(4));
        Play.hold(new ItemStack(Golemancy.decoration(0)));
        interact(g);
        assertTrue(g.deco('H'));
        assertEquals(25, g.getMaxHealth());

        Play.hold(ItemStack.EMPTY);
        interact(g);
        GolemMenu menu = (GolemMenu) Play.player().containerMenu;
        assertTrue(g.paused, "golem waits while its menu is open");
        menu.setCarried(new ItemStack(net.minecraft.world.item.Items.COBBLESTONE, 5));
        menu.clicked(0, 0, net.minecraft.world.inventory.ClickType.PICKUP, Play.player());
        assertTrue(menu.clickMenuButton(Play.player(), 110));
        assertTrue(menu.clickMenuButton(Play.player(), 0));
        assertEquals(5, g.filters.getItem(0).getCount());
        assertEquals(0, g.colors[0]);
        assertTrue(g.fillAny);
        menu.setCarried(ItemStack.EMPTY);
        Play.player().closeContainer();
        assertTrue(!g.paused);

        // The placer item of a golem keeps all it was given.
        ItemStack item = g.asItem();
        assertNotNull(item);
        StrawGolem copy = new StrawGolem(Golemancy.ENTITY.get(), Play.level());
        copy.restoreItem(item);
        assertEquals(0, copy.core());
        assertEquals(1, copy.upgrades(4));
        assertTrue(copy.deco('H'));
    }

    /** GO2: the bell binds to a golem, marks block faces, clears them with F, and picks the golem up with a left-click. */
    @Test
    void bellBindsMarksAndRetrieves() {
        BlockPos floor = ground(40, 60, 3);
        StrawGolem g = place(GolemMaterial.STRAW, floor);
        Play.hold(new ItemStack(Golemancy.EMPTY.get()));
        interact(g);
        ItemStack bell = Play.hold(new ItemStack(Golemancy.BELL.get()));
        interact(g);
        assertEquals(g.getUUID(), NoteData.tag(bell).getUUID("GolemUUID"));

        BlockPos chest = floor.offset(-2, 1, 0);
        Play.set(chest, Blocks.CHEST.defaultBlockState());
        Play.useOn(chest, Direction.UP);
        assertEquals(1, g.markers.size());
        assertEquals(chest.asLong(), g.markers.getCompound(0).getLong("pos"));
        assertEquals(1, NoteData.tag(Play.player().getMainHandItem()).getList("markers", 10).size());
        Play.useOn(chest, Direction.UP);
        assertEquals(0, g.markers.size(), "a second click removes the plain marker");
        Play.useOn(chest, Direction.NORTH);
        assertEquals(1, g.markers.size());

        // F with the bell in hand sends the reset payload from the client.
        var key = net.minecraft.client.KeyMapping.ALL.get("key.tc4modern.change_focus").key;
        net.minecraft.client.KeyMapping.set(key, true);
        Play.tick(2);
        net.minecraft.client.KeyMapping.set(key, false);
        assertEquals(0, g.markers.size(), "markers cleared");

        Launcher.onServerThread(() -> Play.player().attack(g));
        assertTrue(g.isRemoved());
        List<net.minecraft.world.entity.item.ItemEntity> drops = Play.level().getEntitiesOfClass(
                net.minecraft.world.entity.item.ItemEntity.class, new AABB(floor).inflate(3));
        assertTrue(drops.stream().anyMatch(d -> d.getItem().is(Golemancy.placer(GolemMaterial.STRAW).get())
                && NoteData.tag(d.getItem()).getByte("core") == 1), drops.toString());
    }

    /** GO3: a gather golem brings a dropped item home; a fill golem fetches what its filter asks for; an empty golem carries the home chest out. */
    @Test
    void itemCoresMoveItems() {
        ground(70, 40, 8);
        BlockPos home = new BlockPos(70, 64, 40);
        StrawGolem gather = golemOnChest(home, Golemancy.GATHER.get());
        Launcher.onServerThread(() -> {
            var drop = new net.minecraft.world.entity.item.ItemEntity(Play.level(), 74.5, 64, 43.5,
                    new ItemStack(net.minecraft.world.item.Items.APPLE, 3));
            drop.setNoPickUpDelay();
            Play.level().addFreshEntity(drop);
        });

        BlockPos fillHome = new BlockPos(66, 64, 36);
        BlockPos store = new BlockPos(66, 64, 31);
        StrawGolem fill = golemOnChest(fillHome, Golemancy.FILL.get());
        Play.set(store, Blocks.CHEST.defaultBlockState());
        chest(store).setItem(0, new ItemStack(net.minecraft.world.item.Items.COBBLESTONE, 20));
        fill.filters.setItem(0, new ItemStack(net.minecraft.world.item.Items.COBBLESTONE, 3));
        mark(fill, store, Direction.UP);

        BlockPos emptyHome = new BlockPos(74, 64, 36);
        BlockPos out = new BlockPos(74, 64, 31);
        StrawGolem empty = golemOnChest(emptyHome, Golemancy.EMPTY.get());
        chest(emptyHome).setItem(0, new ItemStack(net.minecraft.world.item.Items.FLINT, 6));
        Play.set(out, Blocks.CHEST.defaultBlockState());
        mark(empty, out, Direction.UP);
        away();

        Play.tick(400);
        assertEquals(3, count(home, net.minecraft.world.item.Items.APPLE), "gathered");
        assertEquals(3, count(fillHome, net.minecraft.world.item.Items.COBBLESTONE), "filled up to the filter count");
        assertEquals(17, count(store, net.minecraft.world.item.Items.COBBLESTONE));
        assertEquals(6, count(out, net.minecraft.world.item.Items.FLINT), "emptied");
        assertTrue(gather.carried().isEmpty() && fill.carried().isEmpty() && empty.carried().isEmpty());
    }

    /** GO3: a sorting golem takes home items to the marked chest that already holds their kind; a use golem plants saplings on marked dirt. */
    @Test
    void sortingAndUseCores() {
        ground(100, 40, 8);
        BlockPos home = new BlockPos(100, 64, 40);
        BlockPos flints = new BlockPos(96, 64, 44);
        BlockPos coals = new BlockPos(104, 64, 44);
        StrawGolem sorter = golemOnChest(home, Golemancy.SORTING.get());
        chest(home).setItem(0, new ItemStack(net.minecraft.world.item.Items.FLINT, 4));
        chest(home).setItem(1, new ItemStack(net.minecraft.world.item.Items.COAL, 2));
        Play.set(flints, Blocks.CHEST.defaultBlockState());
        Play.set(coals, Blocks.CHEST.defaultBlockState());
        chest(flints).setItem(0, new ItemStack(net.minecraft.world.item.Items.FLINT));
        chest(coals).setItem(0, new ItemStack(net.minecraft.world.item.Items.COAL));
        mark(sorter, flints, Direction.UP);
        mark(sorter, coals, Direction.UP);

        BlockPos useHome = new BlockPos(100, 64, 34);
        BlockPos dirt = new BlockPos(103, 63, 32);
        StrawGolem user = golemOnChest(useHome, Golemancy.USE.get());
        chest(useHome).setItem(0, new ItemStack(net.minecraft.world.item.Items.OAK_SAPLING, 5));
        user.filters.setItem(0, new ItemStack(net.minecraft.world.item.Items.OAK_SAPLING));
        Play.set(dirt, Blocks.DIRT.defaultBlockState());
        mark(user, dirt, Direction.UP);
        away();

        Play.tick(400);
        assertEquals(5, count(flints, net.minecraft.world.item.Items.FLINT));
        assertEquals(3, count(coals, net.minecraft.world.item.Items.COAL));
        assertEquals(0, count(home, net.minecraft.world.item.Items.FLINT) + count(home, net.minecraft.world.item.Items.COAL));
        assertTrue(Play.level().getBlockState(dirt.above()).is(Blocks.OAK_SAPLING), "planted");
        assertEquals(4, count(useHome, net.minecraft.world.item.Items.OAK_SAPLING), "the rest went back home");
    }

    /** GO4: a harvest golem with the order upgrade reaps ripe wheat and replants it; a lumber golem fells a tree. */
    @Test
    void harvestAndLumberCores() {
        ground(130, 40, 8);
        golemOn(new BlockPos(130, 63, 40), Golemancy.HARVEST.get(), 4);
        BlockPos crop = new BlockPos(132, 64, 42);
        Play.set(crop.below(), Blocks.FARMLAND.defaultBlockState());
        Play.set(crop, ((net.minecraft.world.level.block.CropBlock) Blocks.WHEAT).getStateForAge(7));

        golemOn(new BlockPos(130, 63, 32), Golemancy.LUMBER.get());
        BlockPos trunk = new BlockPos(133, 64, 31);
        for (int y = 0; y < 3; y++) Play.set(trunk.above(y), Blocks.OAK_LOG.defaultBlockState());
        away();

        until(() -> Play.level().getBlockState(trunk).isAir() && Play.level().getBlockState(crop).getValue(
                net.minecraft.world.level.block.CropBlock.AGE) < 7, 3000);
        var wheat = Play.level().getBlockState(crop);
        assertTrue(wheat.is(Blocks.WHEAT) && wheat.getValue(net.minecraft.world.level.block.CropBlock.AGE) < 7, "reaped and replanted: " + wheat);
        assertTrue(Play.level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, new AABB(crop).inflate(4))
                .stream().anyMatch(e -> e.getItem().is(net.minecraft.world.item.Items.WHEAT)), "wheat dropped");
        for (int y = 0; y < 3; y++) assertTrue(Play.level().getBlockState(trunk.above(y)).isAir(), "log " + y + " felled");
        assertTrue(Play.level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, new AABB(trunk).inflate(4))
                .stream().anyMatch(e -> e.getItem().is(net.minecraft.world.item.Items.OAK_LOG)), "logs dropped");
    }

    /** GO4: a liquid golem pumps a marked water source into the tank at its home; a fishing golem casts into a pond and lands a catch. */
    @Test
    void liquidAndFishingCores() {
        ground(160, 40, 8);
        BlockPos spa = new BlockPos(158, 64, 40);
        Play.set(spa.below(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        Play.set(spa, Hygiene.SPA.get().defaultBlockState());
        Play.player().teleportTo(spa.getX() + 2.5, 64, spa.getZ() + 2.5);
        Play.hold(new ItemStack(Golemancy.placer(GolemMaterial.WOOD).get()));
        Play.useOn(spa, Direction.EAST);
        StrawGolem liquid = Play.level().getEntitiesOfClass(StrawGolem.class, new AABB(spa.east())).get(0);
        Play.hold(new ItemStack(Golemancy.LIQUID.get()));
        interact(liquid);
        BlockPos water = new BlockPos(163, 63, 43);
        Play.set(water.below(), Blocks.STONE.defaultBlockState());
        Play.set(water, Blocks.WATER.defaultBlockState());
        mark(liquid, water, Direction.UP);

        BlockPos fishHome = new BlockPos(160, 63, 33);
        Play.player().teleportTo(fishHome.getX() + 0.5, 64, fishHome.getZ() + 2.5);
        Play.hold(new ItemStack(Golemancy.placer(GolemMaterial.THAUMIUM).get()));
        Play.useOn(fishHome, Direction.UP);
        StrawGolem fisher = Play.level().getEntitiesOfClass(StrawGolem.class, new AABB(fishHome.above())).get(0);
        Play.hold(new ItemStack(Golemancy.FISHING.get()));
        interact(fisher);
        for (int x = 163; x <= 167; x++) {
            for (int z = 31; z <= 35; z++) {
                for (int y = 59; y <= 63; y++) {
                    boolean inside = x > 163 && x < 167 && z > 31 && z < 35 && y > 59;
                    Play.set(new BlockPos(x, y, z), (inside ? Blocks.WATER : Blocks.STONE).defaultBlockState());
                }
            }
        }
        away();
        AABB fishArea = new AABB(fishHome).inflate(8);
        until(() -> !Play.level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, fishArea).isEmpty()
                && Play.level().getBlockState(water).isAir(), 8000);

        var tank = ((SpaEntity) Play.level().getBlockEntity(spa)).tank;
        assertEquals(1000, tank.getFluidAmount(), "one bucket pumped home");
        assertTrue(tank.getFluid().is(net.minecraft.world.level.material.Fluids.WATER));
        assertTrue(liquid.fluidCarried().isEmpty());
        assertTrue(!Play.level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, fishArea).isEmpty(), "a catch");
    }

    /** GO5: an essentia golem draws from the jar under its home and fills the marked labelled jar before a plain one. */
    @Test
    void essentiaCoreFillsMarkedJars() {
        ground(190, 40, 6);
        BlockPos source = new BlockPos(190, 64, 40);
        BlockPos labelled = new BlockPos(193, 64, 43);
        BlockPos plain = new BlockPos(187, 64, 43);
        for (BlockPos p : List.of(source, labelled, plain)) Play.set(p, EssentiaDevices.JAR.get().defaultBlockState());
        jar(source).state.addToContainer(thaumcraft.api.aspects.Aspect.FIRE, 12);
        jar(labelled).state.aspectFilter = thaumcraft.api.aspects.Aspect.FIRE;
        Play.player().teleportTo(190.5, 64, 42.5);
        Play.hold(new ItemStack(Golemancy.placer(GolemMaterial.WOOD).get()));
        Play.useOn(source, Direction.UP);
        StrawGolem g = Play.level().getEntitiesOfClass(StrawGolem.class, new AABB(source.above())).get(0);
        Play.hold(new ItemStack(Golemancy.ESSENTIA.get()));
        interact(g);
        mark(g, plain, Direction.UP);
        mark(g, labelled, Direction.UP);
        away();

        until(() -> jar(source).state.amount == 0 && g.essentiaAmount() == 0, 3000);
        assertEquals(12, jar(labelled).state.amount);
        assertEquals(thaumcraft.api.aspects.Aspect.FIRE, jar(labelled).state.aspect);
        assertEquals(0, jar(plain).state.amount, "a labelled jar comes first");
    }

    /** GO6: a guard golem with a dart launcher shoots and kills a zombie near home; a butcher culls one of three cows. */
    @Test
    void guardAndButcherCores() {
        ground(220, 40, 10);
        StrawGolem guard = golemOn(new BlockPos(220, 63, 44), Golemancy.GUARD.get());
        Play.hold(new ItemStack(Golemancy.decoration(Golemancy.DECO.indexOf('R'))));
        interact(guard);
        StrawGolem butcher = golemOn(new BlockPos(220, 63, 34), Golemancy.BUTCHER.get());
        away();
        var zombie = spawn(net.minecraft.world.entity.EntityType.ZOMBIE, 226.5, 64, 46.5);
        List<net.minecraft.world.entity.LivingEntity> cows = List.of(
                spawn(net.minecraft.world.entity.EntityType.COW, 223.5, 64, 32.5),
                spawn(net.minecraft.world.entity.EntityType.COW, 224.5, 64, 36.5),
                spawn(net.minecraft.world.entity.EntityType.COW, 217.5, 64, 31.5));
        boolean[] dart = {false};
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.event.entity.EntityJoinLevelEvent e) -> dart[0] |= e.getEntity() instanceof GolemDart d
                        && d.getOwner() == guard);
        until(() -> {
            return !zombie.isAlive() && cows.stream().filter(c -> !c.isAlive()).count() == 1;
        }, 3000);
        assertTrue(!zombie.isAlive() && zombie.getLastHurtByMob() == guard, "the guard killed the zombie");
        assertTrue(dart[0], "a dart was shot");
        assertEquals(2, cows.stream().filter(c -> c.isAlive()).count(), "two cows left");
        Play.tick(100);
        assertEquals(2, cows.stream().filter(c -> c.isAlive()).count(), "the butcher keeps the last two");
        assertTrue(cows.stream().anyMatch(c -> !c.isAlive() && c.getLastHurtByMob() == butcher));
    }

    /** GO7: a golem standing on a powered fetter does not work; unpowered, it goes back to work. */
    @Test
    void poweredFetterHoldsGolem() {
        BlockPos floor = ground(250, 40, 6);
        Play.set(floor, Blocks.AIR.defaultBlockState());
        Play.set(floor.below(), Blocks.STONE.defaultBlockState());
        Play.player().teleportTo(252.5, 64, 40.5);
        Play.hold(new ItemStack(GolemFetter.BLOCK.get()));
        Play.useOn(floor.below(), Direction.UP);
        assertTrue(Play.level().getBlockState(floor).is(GolemFetter.BLOCK.get()), "fetter placed");
        Play.set(floor.east(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertTrue(GolemFetter.active(Play.level().getBlockState(floor)), "powered");
        StrawGolem g = golemOn(floor, Golemancy.GATHER.get());
        away();
        var drop = Launcher.onServerThread(() -> {
            var e = new net.minecraft.world.entity.item.ItemEntity(Play.level(), 253.5, 64, 42.5,
                    new ItemStack(net.minecraft.world.item.Items.APPLE));
            e.setNoPickUpDelay();
            Play.level().addFreshEntity(e);
            return e;
        });
        Play.tick(200);
        assertTrue(!g.working() && drop.isAlive() && g.carried().isEmpty(), "held by the fetter");
        Play.set(floor.east(), Blocks.STONE.defaultBlockState());
        assertTrue(!GolemFetter.active(Play.level().getBlockState(floor)));
        until(() -> !g.carried().isEmpty(), 600);
        assertTrue(g.carried().is(net.minecraft.world.item.Items.APPLE), "working again");
    }

    /** GO8: the trunk spawner makes an owned trunk that stores items, follows its owner (also to another dimension) and is retrieved with the bell. */
    @Test
    void travelingTrunkFollowsOwner() {
        BlockPos floor = ground(280, 40, 12);
        Play.player().teleportTo(280.5, 64, 42.5);
        Play.hold(new ItemStack(TravelingTrunk.ITEM.get()));
        Play.useOn(floor, Direction.UP);
        TravelingTrunk trunk = Play.level().getEntitiesOfClass(TravelingTrunk.class, new AABB(floor.above())).get(0);
        assertTrue(trunk.isOwner(Play.player()));

        Play.player().getInventory().setItem(9, new ItemStack(net.minecraft.world.item.Items.DIAMOND, 7));
        Play.hold(ItemStack.EMPTY);
        interact(trunk);
        var menu = (TravelingTrunk.Menu) Play.player().containerMenu;
        assertTrue(trunk.open());
        menu.quickMoveStack(Play.player(), 27);
        Play.player().closeContainer();
        assertEquals(7, trunk.inventory.getItem(0).getCount());

        Play.player().teleportTo(289.5, 64, 40.5);
        double before = trunk.distanceTo(Play.player());
        Play.tick(100);
        assertTrue(trunk.distanceTo(Play.player()) < before - 2, "hops after its owner: " + before + " -> " + trunk.distanceTo(Play.player()));

        var outer = Launcher.server().getLevel(OuterDimension.KEY);
        Launcher.onServerThread(() -> Play.player().changeDimension(new net.minecraft.world.level.portal.DimensionTransition(outer,
                new net.minecraft.world.phys.Vec3(0.5, 120, 0.5), net.minecraft.world.phys.Vec3.ZERO, 0, 0,
                net.minecraft.world.level.portal.DimensionTransition.DO_NOTHING)));
        TravelingTrunk moved = outer.getEntitiesOfClass(TravelingTrunk.class, new AABB(0, 100, 0, 1, 130, 1).inflate(4)).get(0);
        assertEquals(7, moved.inventory.getItem(0).getCount(), "followed with its contents");

        Play.hold(new ItemStack(Golemancy.BELL.get()));
        Launcher.onServerThread(() -> Play.player().attack(moved));
        assertTrue(moved.isRemoved());
        var drops = outer.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, moved.getBoundingBox().inflate(2));
        assertTrue(drops.stream().anyMatch(d -> d.getItem().is(TravelingTrunk.ITEM.get())), "spawner back");
        assertTrue(drops.stream().anyMatch(d -> d.getItem().is(net.minecraft.world.item.Items.DIAMOND)), "contents dropped");
        Launcher.onServerThread(() -> Play.player().changeDimension(new net.minecraft.world.level.portal.DimensionTransition(
                Launcher.server().overworld(), new net.minecraft.world.phys.Vec3(150.5, 64, 90.5), net.minecraft.world.phys.Vec3.ZERO, 0, 0,
                net.minecraft.world.level.portal.DimensionTransition.DO_NOTHING)));
    }
}

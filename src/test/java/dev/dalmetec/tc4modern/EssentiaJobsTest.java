package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import thaumcraft.api.aspects.Aspect;

/** The essentia logistics jobs, done as the single player does them. */
class EssentiaJobsTest {
    @BeforeAll
    static void start() {
        Launcher.start(false);
    }

    /** Places the block item on top of the block below pos, as the player. */
    static void place(Item item, BlockPos pos) {
        Play.player().teleportTo(pos.getX() + 0.5, 64, pos.getZ() + 2.5);
        Play.hold(new ItemStack(item));
        Play.useOn(pos.below(), Direction.UP);
    }

    static WardedJarEntity jar(BlockPos pos) {
        return (WardedJarEntity) Play.level().getBlockEntity(pos);
    }

    static java.util.List<ItemEntity> jarDrops(BlockPos at) {
        return Play.level().getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(1), e -> e.getItem().is(EssentiaDevices.JAR.get().asItem()));
    }

    static int count(Item item) {
        return Play.player().getInventory().countItem(item);
    }

    /** Phials pour into and fill from a jar, a label fixes its aspect, a broken jar keeps all, a void jar swallows overflow. */
    @Test
    void jarsPhialsAndLabels() {
        GolemancyJobsTest.ground(40, 40, 4);
        BlockPos at = new BlockPos(40, 64, 40);
        place(EssentiaDevices.JAR.get().asItem(), at);
        assertTrue(jar(at) != null, "jar placed");

        Play.hold(EssentiaItems.phialOf(Aspect.FIRE, 8).copyWithCount(2));
        Play.useOn(at, Direction.UP);
        Play.useOn(at, Direction.UP);
        assertEquals(16, jar(at).state.amount);
        assertEquals(Aspect.FIRE, jar(at).state.aspect);
        assertEquals(2, count(EssentiaDevices.PHIAL.get()), "empty phials back");

        Play.hold(new ItemStack(EssentiaDevices.PHIAL.get()));
        Play.useOn(at, Direction.UP);
        assertEquals(8, jar(at).state.amount);
        assertEquals(1, count(EssentiaDevices.ESSENTIA_PHIAL.get()));

        // A blank label takes the aspect the jar holds; water no longer goes in.
        Play.hold(new ItemStack(EssentiaDevices.LABEL.get()));
        Play.useOn(at, Direction.NORTH);
        assertEquals(Aspect.FIRE, jar(at).state.aspectFilter);
        Play.hold(EssentiaItems.phialOf(Aspect.WATER, 8));
        Play.useOn(at, Direction.UP);
        assertEquals(8, jar(at).state.amount);

        Play.player().getInventory().clearContent();
        Play.breakBlock(at);
        ItemEntity drop = jarDrops(at).get(0);
        ItemStack jarItem = drop.getItem().copy();
        drop.discard();
        assertEquals(8, EssentiaItems.getAspects(jarItem).getAmount(Aspect.FIRE));
        Play.player().teleportTo(40.5, 64, 42.5);
        Play.hold(jarItem);
        Play.useOn(at.below(), Direction.UP);
        assertEquals(8, jar(at).state.amount, "contents back after placing");
        assertEquals(Aspect.FIRE, jar(at).state.aspectFilter);

        // Broken in creative, a jar with essentia still drops once, with its contents.
        Play.player().setGameMode(GameType.CREATIVE);
        Play.breakBlock(at);
        Play.player().setGameMode(GameType.SURVIVAL);
        var creativeDrops = jarDrops(at);
        assertEquals(1, creativeDrops.size(), creativeDrops.toString());
        assertEquals(8, EssentiaItems.getAspects(creativeDrops.get(0).getItem()).getAmount(Aspect.FIRE));

        BlockPos voidAt = at.east(2);
        place(AlchemyMachines.VOID_JAR.get().asItem(), voidAt);
        for (int i = 0; i < 9; i++) {
            Play.hold(EssentiaItems.phialOf(Aspect.FIRE, 8));
            Play.useOn(voidAt, Direction.UP);
        }
        assertEquals(64, jar(voidAt).state.amount);
        assertEquals(0, jar(voidAt).state.addToContainer(Aspect.FIRE, 8), "overflow destroyed");
    }

    /** A label crafted with a phial of eight carries that aspect; a labelled label crafted alone is cleared. */
    @Test
    void craftLabels() {
        var menu = Play.player().inventoryMenu;
        menu.craftSlots.setItem(0, new ItemStack(EssentiaDevices.LABEL.get()));
        menu.craftSlots.setItem(1, EssentiaItems.phialOf(Aspect.WATER, 8));
        ItemStack result = menu.getSlot(0).getItem().copy();
        assertTrue(result.is(EssentiaDevices.LABEL.get()), result.toString());
        assertEquals(Aspect.WATER, EssentiaItems.getAspects(result).getAspects()[0]);
        Play.player().getInventory().clearContent();
        menu.clicked(0, 0, ClickType.QUICK_MOVE, Play.player());
        assertTrue(menu.craftSlots.isEmpty(), "inputs used up");
        assertEquals(1, count(EssentiaDevices.LABEL.get()));
        menu.craftSlots.setItem(0, result.copy());
        ItemStack cleared = menu.getSlot(0).getItem();
        assertTrue(cleared.is(EssentiaDevices.LABEL.get()));
        assertNull(EssentiaItems.getAspects(cleared));
        menu.craftSlots.clearContent();
    }

    /** Tubes carry essentia from a jar to a labelled jar by suction; a valve closes on redstone; the wand closes a tube side; the resonator reads a tube. */
    @Test
    void tubesCarryEssentia() {
        GolemancyJobsTest.ground(80, 40, 6);
        BlockPos from = new BlockPos(78, 64, 40);
        BlockPos to = new BlockPos(81, 64, 40);
        place(EssentiaDevices.JAR.get().asItem(), from);
        place(EssentiaDevices.JAR.get().asItem(), to);
        jar(from).state.addToContainer(Aspect.FIRE, 20);
        jar(to).state.aspectFilter = Aspect.FIRE;
        for (int dx = 0; dx <= 3; dx++) Play.set(from.offset(dx, 1, 0), EssentiaTubes.TUBE.get().defaultBlockState());
        GolemancyJobsTest.until(() -> jar(to).state.amount == 20, 600);
        assertEquals(20, jar(to).state.amount, "all moved");
        assertEquals(0, jar(from).state.amount);

        // A powered valve in the line stops the flow.
        BlockPos valve = from.offset(1, 1, 0);
        Play.set(valve, EssentiaTubes.VALVE.get().defaultBlockState());
        Play.set(valve.above(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        jar(from).state.addToContainer(Aspect.FIRE, 10);
        Play.tick(200);
        assertEquals(20, jar(to).state.amount, "closed valve");
        Play.set(valve.above(), Blocks.AIR.defaultBlockState());
        GolemancyJobsTest.until(() -> jar(to).state.amount == 30, 600);
        assertEquals(30, jar(to).state.amount, "open valve");

        // The wand closes the east side of the tube above the source jar (the player looks down on that stub).
        BlockPos first = from.above();
        Play.hold(new ItemStack(TC4Modern.BASIC_WAND.get()));
        Play.player().teleportTo(first.getX() + 0.75, first.getY() + 1, first.getZ() + 0.5);
        Play.player().setXRot(90);
        Play.useOn(first, Direction.UP);
        EssentiaTubeEntity tube = (EssentiaTubeEntity) Play.level().getBlockEntity(first);
        assertTrue(!tube.state.openSides[Direction.EAST.get3DDataValue()], "side closed");
        jar(from).state.addToContainer(Aspect.FIRE, 10);
        Play.tick(200);
        assertEquals(30, jar(to).state.amount, "closed side");
        Play.player().setXRot(0);

        Play.hold(new ItemStack(TC4Modern.RESONATOR.get()));
        Play.player().standinChat.clear();
        Play.useOn(first, Direction.UP);
        assertTrue(Play.player().standinChat.size() >= 1, "the resonator reports");
        assertEquals("tc.resonator2", ((TranslatableContents)
                Play.player().standinChat.get(Play.player().standinChat.size() - 1).getContents()).getKey());
    }

    /** A reservoir placed on an alembic pulls its essentia; a comparator reads it; the wand turns it to feed a tube, or toward the clicked side when sneaking; broken, it spills flux. */
    @Test
    void reservoirStoresAndSpills() {
        GolemancyJobsTest.ground(120, 40, 6);
        BlockPos alembicAt = new BlockPos(120, 64, 40);
        Play.set(alembicAt, EssentiaDevices.ALEMBIC.get().defaultBlockState());
        AlembicEntity alembic = (AlembicEntity) Play.level().getBlockEntity(alembicAt);
        alembic.state.aspect = Aspect.WATER;
        alembic.state.amount = 30;
        BlockPos at = alembicAt.above();
        Play.player().teleportTo(120.5, 64, 42.5);
        Play.hold(new ItemStack(EssentiaReservoir.ITEM.get()));
        Play.useOn(alembicAt, Direction.UP);
        var reservoir = (EssentiaReservoir.ReservoirEntity) Play.level().getBlockEntity(at);
        assertEquals(Direction.DOWN, reservoir.facing);
        GolemancyJobsTest.until(() -> alembic.state.amount == 0, 400);
        assertEquals(30, reservoir.containerContains(Aspect.WATER), "pulled from the alembic");
        assertEquals(2, Play.level().getBlockState(at).getAnalogOutputSignal(Play.level(), at), "comparator");

        // Turned south with the wand (clicking the north face), it feeds a tube down into a labelled jar.
        BlockPos jarAt = at.south().below();
        place(EssentiaDevices.JAR.get().asItem(), jarAt);
        jar(jarAt).state.aspectFilter = Aspect.WATER;
        Play.set(at.south(), EssentiaTubes.TUBE.get().defaultBlockState());
        Play.hold(new ItemStack(TC4Modern.BASIC_WAND.get()));
        Play.useOn(at, Direction.NORTH);
        assertEquals(Direction.SOUTH, reservoir.facing);
        GolemancyJobsTest.until(() -> jar(jarAt).state.amount >= 10, 400);
        assertTrue(jar(jarAt).state.amount >= 10, "the jar draws from the reservoir: " + jar(jarAt).state.amount);
        Play.player().setShiftKeyDown(true);
        Play.useOn(at, Direction.WEST);
        Play.player().setShiftKeyDown(false);
        assertEquals(Direction.WEST, reservoir.facing, "sneaking, the wand turns it toward the clicked side");

        Play.hold(ItemStack.EMPTY);
        Play.breakBlock(at);
        int flux = 0;
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-2, -2, -2), at.offset(2, 2, 2))) {
            var b = Play.level().getBlockState(p);
            if (b.is(TC4Modern.FLUX_GOO.get()) || b.is(TC4Modern.FLUX_GAS.get())) flux++;
        }
        assertTrue(flux >= 1, "flux spilled");
    }
}

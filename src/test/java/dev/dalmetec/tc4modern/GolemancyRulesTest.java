package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.IEssentiaTransport;
import thaumcraft.common.tiles.essentia.JarState;
import thaumcraft.common.tiles.essentia.TubeBufferState;
import thaumcraft.common.tiles.essentia.TubeState;
import thaumcraft.common.tiles.essentia.TubeVariants;
import thaumcraft.common.tiles.essentia.VoidJarState;

/** The rules golems and essentia transport rest on: upgrades, decorations, filters, markers, jars, tubes and buffers. */
class GolemancyRulesTest {
    @BeforeAll
    static void start() {
        Launcher.start(false);
    }

    static StrawGolem golem(GolemMaterial material) {
        StrawGolem g = new StrawGolem(Golemancy.ENTITY.get(), Play.level());
        g.material(material, true);
        return g;
    }

    /** Upgrade slots come from the material (+1 advanced), two at most per kind; packed upgrades restore within those limits. */
    @Test
    void upgradeSlotsAndLimits() {
        StrawGolem straw = golem(GolemMaterial.STRAW);
        assertTrue(straw.installUpgrade(2));
        assertFalse(straw.installUpgrade(0), "straw has one slot");
        assertEquals(20, straw.range());

        StrawGolem thaumium = golem(GolemMaterial.THAUMIUM);
        assertTrue(thaumium.installUpgrade(1) && thaumium.installUpgrade(1));
        assertFalse(thaumium.installUpgrade(1), "two of a kind at most");
        assertEquals(64, thaumium.carryLimit());
        assertEquals(8000, thaumium.fluidCarryLimit());
        assertEquals(10, thaumium.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE));

        // Packed 3 air + 1 earth on a two-slot golem: air is capped at 2 and takes both slots.
        StrawGolem tallow = golem(GolemMaterial.TALLOW);
        tallow.restoreUpgrades(3 | 1 << 2);
        assertEquals(2, tallow.upgrades(0));
        assertEquals(0, tallow.upgrades(1));

        CompoundTag advanced = new CompoundTag();
        advanced.putByte("advanced", (byte) 1);
        advanced.putInt("Upgrades", 1 << 2 * 2 | 1 << 2 * 4);
        StrawGolem iron = golem(GolemMaterial.IRON);
        iron.restoreData(advanced);
        assertEquals(1, iron.upgrades(2));
        assertEquals(1, iron.upgrades(4), "the advanced slot holds the second upgrade");
        assertEquals(20 * 1.2F, iron.range(), 1e-4);
        assertEquals(6, iron.filterCount(), "cores other than liquid: six filters, no fire upgrade");
    }

    /** Hat/fez, glasses/visor and bowtie/plating exclude each other; decorations change health, armour (capped at 20) and speed. */
    @Test
    void decorationsExcludeTheirPair() {
        StrawGolem g = golem(GolemMaterial.IRON);
        assertTrue(g.addDecoration('F'));
        assertFalse(g.addDecoration('H'));
        assertFalse(g.addDecoration('F'), "no duplicate");
        assertTrue(g.addDecoration('V'));
        assertFalse(g.addDecoration('G'));
        assertTrue(g.addDecoration('P'));
        assertFalse(g.addDecoration('B'));
        assertEquals("FVP", g.decoration());
        assertEquals(20, g.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR));
        assertEquals(0.31 * 0.88, g.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED), 1e-4);
        assertEquals(35, g.getMaxHealth());
    }

    /** Filter colours: without filters every slot's colour counts; with filters only the matching ones; -1 allows any marker. */
    @Test
    void filterColoursGateMarkers() {
        StrawGolem g = golem(GolemMaterial.WOOD);
        net.minecraft.world.item.ItemStack flint = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.FLINT);
        assertTrue(g.colorAllows(flint, 7), "all filters empty and any colour");
        g.filters.setItem(1, flint.copy());
        g.colors[1] = 4;
        assertTrue(g.colorAllows(flint, 4));
        assertFalse(g.colorAllows(flint, 7));
        assertFalse(g.colorAllows(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.COAL), 4), "no filter matches coal");
        assertTrue(g.accepts(flint));
        assertFalse(g.accepts(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.COAL)));
    }

    /** Golem data from an item: unknown cores and out-of-range filter slots are dropped; essentia stays only with the essentia core. */
    @Test
    void restoredDataIsChecked() {
        StrawGolem g = golem(GolemMaterial.WOOD);
        CompoundTag t = new CompoundTag();
        t.putByte("core", (byte) 12);
        ListTag inv = new ListTag();
        for (int slot : new int[] {2, 18}) {
            CompoundTag n = new CompoundTag();
            n.putByte("Slot", (byte) slot);
            n.put("item", new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.FLINT).save(g.registryAccess()));
            inv.add(n);
        }
        t.put("Inventory", inv);
        t.putString("essentia", Aspect.FIRE.getTag());
        t.putInt("essentiaAmount", 3);
        g.restoreData(t);
        assertEquals(-1, g.core());
        assertTrue(g.filters.getItem(2).is(net.minecraft.world.item.Items.FLINT));
        assertNull(g.essentia(), "essentia only for core 6");
        t.putByte("core", (byte) 6);
        g.restoreData(t);
        assertEquals(6, g.core());
        assertEquals(Aspect.FIRE, g.essentia());
        assertEquals(3, g.essentiaAmount());
        for (int id = 0; id < 12; id++) {
            assertEquals(id, Golemancy.coreId(new net.minecraft.world.item.ItemStack(Golemancy.core(id))), "core " + id);
        }
    }

    /** A plain bell toggles an uncoloured marker; with the order upgrade a marker steps through 16 colours and is then erased; sneaking erases. */
    @Test
    void bellMarkers() {
        ListTag markers = new ListTag();
        BlockPos pos = new BlockPos(1, 2, 3);
        assertEquals(-2, Golemancy.Bell.changeMarkers(markers, pos, Direction.UP, false, false));
        assertEquals(1, markers.size());
        Golemancy.Bell.changeMarkers(markers, pos, Direction.UP, false, false);
        assertEquals(0, markers.size(), "toggled off");

        Golemancy.Bell.changeMarkers(markers, pos, Direction.UP, true, false);
        for (int colour = 0; colour <= 15; colour++) {
            assertEquals(colour, Golemancy.Bell.changeMarkers(markers, pos, Direction.UP, true, false));
        }
        assertEquals(15, markers.getCompound(0).getByte("color"));
        // A plain bell leaves the coloured marker alone and adds its own.
        Golemancy.Bell.changeMarkers(markers, pos, Direction.UP, false, false);
        assertEquals(2, markers.size());
        assertEquals(-2, Golemancy.Bell.changeMarkers(markers, pos, Direction.UP, true, false), "after 15 it is erased");
        Golemancy.Bell.changeMarkers(markers, pos, Direction.NORTH, true, false);
        Golemancy.Bell.changeMarkers(markers, pos, Direction.NORTH, true, false);
        assertEquals(-2, Golemancy.Bell.changeMarkers(markers, pos, Direction.NORTH, true, true), "sneaking erases");
        assertEquals(1, markers.size(), "only the plain marker is left");
        assertEquals(-1, markers.getCompound(0).getByte("color"));
    }

    /** The golem menu: colour buttons need an inventory core and the order upgrade and wrap around; pages stay in range. */
    @Test
    void golemMenuColoursAndPages() {
        StrawGolem g = golem(GolemMaterial.THAUMIUM);
        g.getEntityData().set(StrawGolem.CORE, (byte) 0);
        GolemMenu menu = new GolemMenu(1, Play.player().getInventory(), g);
        assertFalse(menu.clickMenuButton(Play.player(), 110), "no colours without the order upgrade");
        g.installUpgrade(4);
        g.installUpgrade(3);
        menu.broadcastChanges();
        assertEquals(2, menu.pages());
        assertTrue(menu.clickMenuButton(Play.player(), 100));
        assertEquals(15, g.colors[0], "-1 steps down to 15");
        assertTrue(menu.clickMenuButton(Play.player(), 110));
        assertEquals(-1, g.colors[0], "15 steps up to any");
        assertTrue(menu.clickMenuButton(Play.player(), 67));
        assertFalse(menu.clickMenuButton(Play.player(), 67), "no third page");
        assertTrue(menu.clickMenuButton(Play.player(), 111));
        assertEquals(0, g.colors[7], "page two steps filter 7");
        assertFalse(menu.clickMenuButton(Play.player(), 80), "attack toggles are for guards");
        menu.removed(Play.player());
    }

    /** Jars: a label limits the aspect and pulls harder; takes are all or nothing; a void jar swallows overflow and keeps pulling. */
    @Test
    void jarRules() {
        JarState jar = new JarState();
        assertEquals(JarState.UNLABELED_SUCTION, jar.getSuctionAmount());
        assertEquals(0, jar.addToContainer(Aspect.FIRE, 60));
        assertEquals(6, jar.addToContainer(Aspect.FIRE, 10), "the part over 64 is left");
        assertEquals(64, jar.amount);
        assertEquals(0, jar.getSuctionAmount(), "full");
        assertEquals(5, jar.addToContainer(Aspect.WATER, 5), "other aspect refused");
        assertFalse(jar.takeFromContainer(Aspect.FIRE, 65));
        assertTrue(jar.takeFromContainer(Aspect.FIRE, 64));
        assertNull(jar.aspect, "an emptied jar forgets its aspect");

        jar.aspectFilter = Aspect.WATER;
        assertFalse(jar.doesContainerAccept(Aspect.FIRE));
        assertEquals(JarState.LABELED_SUCTION, jar.getSuctionAmount());
        assertEquals(Aspect.WATER, jar.getSuctionType());

        VoidJarState voidJar = new VoidJarState();
        voidJar.addToContainer(Aspect.FIRE, 60);
        assertEquals(0, voidJar.addToContainer(Aspect.FIRE, 10), "overflow destroyed");
        assertEquals(64, voidJar.amount);
        assertEquals(JarState.UNLABELED_SUCTION, voidJar.getSuctionAmount(), "a full void jar still pulls");
        assertEquals(3, voidJar.addToContainer(Aspect.AIR, 3), "but not another aspect");

        // A jar draws one point a tick from a transport above that pulls less than it does.
        Fake above = new Fake(Aspect.FIRE, 2, 10, 0);
        JarState drawing = new JarState();
        assertTrue(drawing.tick(above));
        assertEquals(1, above.amount);
        above.suction = 40;
        assertFalse(drawing.tick(above), "the tube above pulls harder");
    }

    /** A line source - tube - tube - sink: suction runs back, essentia runs on; filter, one-way, restrict and valve change single rules. */
    @Test
    void tubeLineRules() {
        Line line = new Line(new TubeState(), new TubeState());
        line.run(40);
        assertEquals(63, line.tubes[1].suction);
        assertEquals(62, line.tubes[0].suction);
        assertTrue(line.sink.amount > 0 && line.sink.amount <= 8, "one point per five ticks reached the sink: " + line.sink.amount);

        TubeVariants.Filter water = new TubeVariants.Filter();
        water.aspectFilter = Aspect.WATER;
        line = new Line(water, new TubeState());
        line.run(40);
        assertEquals(0, line.sink.amount, "the water filter carries no fire");
        assertEquals(Aspect.WATER, water.suctionType);

        TubeVariants.Restrict restrict = new TubeVariants.Restrict();
        line = new Line(restrict, new TubeState());
        line.run(40);
        assertEquals(31, restrict.suction, "half of 63");

        TubeVariants.Oneway backwards = new TubeVariants.Oneway();
        backwards.facing = Direction.EAST;
        line = new Line(backwards, new TubeState());
        line.run(40);
        assertEquals(0, line.sink.amount, "a one-way tube facing the sink");
        TubeVariants.Oneway forwards = new TubeVariants.Oneway();
        forwards.facing = Direction.WEST;
        line = new Line(forwards, new TubeState());
        line.run(40);
        assertTrue(line.sink.amount > 0, "a one-way tube facing the source");

        TubeVariants.Valve valve = new TubeVariants.Valve();
        line = new Line(valve, new TubeState());
        line.powered = true;
        line.run(40);
        assertFalse(valve.allowFlow);
        assertEquals(0, valve.suction);
        assertEquals(0, line.sink.amount, "redstone shuts the valve");
        line.powered = false;
        line.run(40);
        assertTrue(valve.allowFlow && line.sink.amount > 0, "and opens it when it goes");

        // Essentia that the line no longer asks for is vented after a while.
        TubeState stuck = new TubeState();
        stuck.essentiaType = Aspect.FIRE;
        stuck.essentiaAmount = 1;
        line = new Line(new TubeState(), stuck);
        line.source.amount = 0;
        line.sink.type = Aspect.WATER;
        line.run(45);
        assertEquals(0, stuck.essentiaAmount);
        assertEquals(1, line.vents);
    }

    /** A buffer pulls weakly, harder with bellows; choke 1 keeps a side weak, choke 2 stops it; it holds eight at most. */
    @Test
    void bufferChokes() {
        TubeBufferState buffer = new TubeBufferState();
        Fake west = new Fake(Aspect.FIRE, 20, 0, 0);
        int[] bellows = {0};
        TubeBufferState.Host host = new TubeBufferState.Host() {
            public IEssentiaTransport connectable(Direction side) { return side == Direction.WEST ? west : null; }
            public Random random() { return new Random(1); }
            public int countBellows() { return bellows[0]; }
            public void changed() { }
        };
        assertEquals(1, buffer.getSuctionAmount(Direction.WEST));
        bellows[0] = 2;
        buffer.tick(host, true);
        assertEquals(65, buffer.getSuctionAmount(Direction.WEST));
        buffer.chokedSides[Direction.WEST.get3DDataValue()] = 1;
        assertEquals(1, buffer.getSuctionAmount(Direction.WEST));
        buffer.chokedSides[Direction.WEST.get3DDataValue()] = 2;
        assertEquals(0, buffer.getSuctionAmount(Direction.WEST));
        buffer.tick(host, true);
        assertEquals(1, buffer.aspects.visSize(), "a fully choked side draws nothing more");
        buffer.chokedSides[Direction.WEST.get3DDataValue()] = 0;
        for (int i = 0; i < 20; i++) buffer.tick(host, true);
        assertEquals(TubeBufferState.CAPACITY, buffer.aspects.visSize());
        assertEquals(3, buffer.takeEssentia(host, Aspect.FIRE, 3, Direction.EAST));
        assertEquals(3, buffer.addEssentia(host, Aspect.WATER, 5, Direction.UP));
    }

    /** Trunk: one upgrade only (earth gives a fourth row); items merge before filling free slots, within its rows; order keeps the contents in the spawner. */
    @Test
    void trunkUpgradesAndStorage() {
        TravelingTrunk trunk = new TravelingTrunk(TravelingTrunk.ENTITY.get(), Play.level());
        trunk.moveTo(300.5, 70, 300.5);
        Launcher.onServerThread(() -> Play.level().addFreshEntity(trunk));
        trunk.owner(Play.player());
        Play.hold(new net.minecraft.world.item.ItemStack(Golemancy.upgrade(1)));
        Launcher.onServerThread(() -> trunk.mobInteract(Play.player(), net.minecraft.world.InteractionHand.MAIN_HAND));
        assertEquals(1, trunk.upgrade());
        assertEquals(36, trunk.slots());
        Play.hold(new net.minecraft.world.item.ItemStack(Golemancy.upgrade(4)));
        Launcher.onServerThread(() -> trunk.mobInteract(Play.player(), net.minecraft.world.InteractionHand.MAIN_HAND));
        assertEquals(1, trunk.upgrade(), "a second upgrade is refused");
        assertEquals(1, Play.player().getMainHandItem().getCount());
        Play.player().closeContainer();

        trunk.inventory.setItem(5, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.FLINT, 60));
        var left = trunk.insert(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.FLINT, 40));
        assertTrue(left.isEmpty());
        assertEquals(64, trunk.inventory.getItem(5).getCount(), "topped up first");
        assertEquals(36, trunk.inventory.getItem(0).getCount(), "the rest in the first free slot");

        TravelingTrunk small = new TravelingTrunk(TravelingTrunk.ENTITY.get(), Play.level());
        for (int i = 0; i < 27; i++) small.inventory.setItem(i, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.COAL, 64));
        assertEquals(5, small.insert(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.FLINT, 5)).getCount(),
                "three rows: slots 27 to 35 stay unused");

        assertEquals(4, TravelingTrunk.ORIGINAL[TravelingTrunk.portIndex(4)]);
        trunk.upgrade(4);
        Play.hold(net.minecraft.world.item.ItemStack.EMPTY);
        Launcher.onServerThread(() -> trunk.retrieve(Play.player()));
        var drops = Play.level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, trunk.getBoundingBox().inflate(2));
        assertEquals(1, drops.size(), "order keeps the contents in the spawner: " + drops);
        assertTrue(NoteData.tag(drops.get(0).getItem()).contains("inventory"));
        drops.forEach(net.minecraft.world.entity.Entity::discard);
    }

    /** The essentia golem's choice of jar: a labelled jar of its aspect first, void jars only when nothing else takes it. */
    @Test
    void essentiaGolemJarChoice() {
        BlockPos base = new BlockPos(320, 80, 320);
        StrawGolem g = golem(GolemMaterial.WOOD);
        g.home = base;
        g.moveTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5);
        g.essentia(Aspect.FIRE, 4);
        BlockPos plain = base.east(2), labelled = base.west(4), voidJar = base.north(1), full = base.south(2);
        Play.set(plain, EssentiaDevices.JAR.get().defaultBlockState());
        Play.set(labelled, EssentiaDevices.JAR.get().defaultBlockState());
        Play.set(voidJar, AlchemyMachines.VOID_JAR.get().defaultBlockState());
        Play.set(full, EssentiaDevices.JAR.get().defaultBlockState());
        for (BlockPos p : java.util.List.of(plain, labelled, voidJar, full)) {
            CompoundTag m = new CompoundTag();
            m.putLong("pos", p.asLong());
            m.putByte("side", (byte) 1);
            m.putByte("color", (byte) -1);
            g.markers.add(m);
        }
        jarAt(labelled).state.aspectFilter = Aspect.FIRE;
        jarAt(full).state.aspectFilter = Aspect.FIRE;
        jarAt(full).state.addToContainer(Aspect.FIRE, 64);
        assertEquals(labelled, GolemEssentiaGoal.findJarWithRoom(g), "the labelled jar with room, though farther");
        jarAt(labelled).state.aspectFilter = Aspect.WATER;
        assertEquals(plain, GolemEssentiaGoal.findJarWithRoom(g), "then an empty plain jar");
        jarAt(plain).state.addToContainer(Aspect.WATER, 3);
        assertEquals(voidJar, GolemEssentiaGoal.findJarWithRoom(g), "a void jar only when no other jar takes it");
        g.discard();
    }

    static WardedJarEntity jarAt(BlockPos pos) {
        return (WardedJarEntity) Play.level().getBlockEntity(pos);
    }

    /** A transport stand-in for tests: holds one aspect, shows fixed suction. */
    static final class Fake implements IEssentiaTransport {
        Aspect type;
        int amount;
        int suction;
        int minimum;

        Fake(Aspect type, int amount, int suction, int minimum) {
            this.type = type;
            this.amount = amount;
            this.suction = suction;
            this.minimum = minimum;
        }

        public boolean isConnectable(Direction face) { return true; }
        public boolean canInputFrom(Direction face) { return true; }
        public boolean canOutputTo(Direction face) { return true; }
        public void setSuction(Aspect aspect, int amount) { }
        public Aspect getSuctionType(Direction face) { return suction > 0 ? type : null; }
        public int getSuctionAmount(Direction face) { return suction; }
        public int takeEssentia(Aspect aspect, int n, Direction face) {
            int taken = aspect == type ? Math.min(n, amount) : 0;
            amount -= taken;
            return taken;
        }
        public int addEssentia(Aspect aspect, int n, Direction face) {
            amount += n;
            return n;
        }
        public Aspect getEssentiaType(Direction face) { return amount > 0 ? type : null; }
        public int getEssentiaAmount(Direction face) { return amount; }
        public int getMinimumSuction() { return minimum; }
        public boolean renderExtendedTube() { return false; }
    }

    /** source (west) - tube 0 - tube 1 - sink (east, suction 64, takes what a tube holds each tick). */
    static final class Line {
        final Fake source = new Fake(Aspect.FIRE, 20, 0, 0);
        final Fake sink = new Fake(null, 0, 64, 64);
        final TubeState[] tubes;
        boolean powered;
        int vents;

        Line(TubeState a, TubeState b) {
            tubes = new TubeState[] {a, b};
        }

        IEssentiaTransport at(int i) {
            if (i < 0) return source;
            if (i >= tubes.length) return sink;
            TubeState t = tubes[i];
            return new IEssentiaTransport() {
                public boolean isConnectable(Direction face) { return t.isConnectable(face); }
                public boolean canInputFrom(Direction face) { return t.canInputFrom(face); }
                public boolean canOutputTo(Direction face) { return t.canOutputTo(face); }
                public void setSuction(Aspect aspect, int amount) { t.setSuction(aspect, amount); }
                public Aspect getSuctionType(Direction face) { return t.getSuctionType(face); }
                public int getSuctionAmount(Direction face) { return t.getSuctionAmount(face); }
                public int takeEssentia(Aspect aspect, int amount, Direction face) { return t.takeEssentia(aspect, amount, face); }
                public int addEssentia(Aspect aspect, int amount, Direction face) { return t.addEssentia(aspect, amount, face); }
                public Aspect getEssentiaType(Direction face) { return t.getEssentiaType(face); }
                public int getEssentiaAmount(Direction face) { return t.getEssentiaAmount(face); }
                public int getMinimumSuction() { return t.getMinimumSuction(); }
                public boolean renderExtendedTube() { return false; }
            };
        }

        TubeVariants.Valve.PowerHost host(int i) {
            Map<Direction, Integer> sides = new EnumMap<>(Direction.class);
            sides.put(Direction.WEST, i - 1);
            sides.put(Direction.EAST, i + 1);
            return new TubeVariants.Valve.PowerHost() {
                public IEssentiaTransport connectable(Direction side) {
                    return sides.containsKey(side) ? at(sides.get(side)) : null;
                }
                public Random random() { return new Random(i); }
                public void vent(int aspectIndex) { vents++; }
                public void creak() { }
                public void changed() { }
                public boolean powered() { return powered; }
                public void squeek() { }
                public void sync() { }
            };
        }

        void run(int ticks) {
            for (int n = 0; n < ticks; n++) {
                for (int i = 0; i < tubes.length; i++) {
                    if (tubes[i] instanceof TubeVariants.Valve v) v.serverTick(host(i));
                    else tubes[i].serverTick(host(i));
                }
                TubeState last = tubes[tubes.length - 1];
                if (sink.type == null || sink.type == last.essentiaType) {
                    sink.amount += last.takeEssentia(last.essentiaType, 1, Direction.EAST);
                }
            }
        }
    }
}

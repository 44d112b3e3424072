/*
 * Checks golem and essentia-transport rules by building real golems, trunks, menus, jars, tubes
 * and buffers against a started game and asserting the values they produce. Launcher.start in the
 * shared setup must run before any test, because each golem or trunk is created in Play.level().
 * Golem tests go through the golem helper, which attaches a material first. Transport tests use
 * Fake, a transport with fixed aspect, amount and suction. The tube tests also use Line, which
 * joins a source, two tube states and a sink through hosts, then ticks them in a fixed order.
 */
package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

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

/** The rules golems and essentia transport rest on: upgrades, decorations, filters, markers, menus, trunks, jars, tubes and buffers. */
class GolemancyRulesTest {
    /**
     * Runs once before every test in the class, so entity types, items and the level exist when
     * the tests build golems and trunks.
     */
    @BeforeAll
    static void start() {
        Launcher.start(false);
    }

    /**
     * Builds an unspawned golem in the test level and applies the material before returning it, so
     * slot counts, carry limits and attributes reflect that material.
     */
    static StrawGolem golem(GolemMaterial material) {
        StrawGolem g = new StrawGolem(Golemancy.ENTITY.get(), Play.level());
        g.material(material, true);
        return g;
    }

    /** Upgrade slots come from the material (+1 advanced), two at most per kind; packed upgrades restore within those limits. */
    @Test
    void upgradeSlotsAndLimits() {
        // Straw takes one upgrade (kind 2) and then refuses a second, so a single-slot material
        // stops after one install whatever the kind.
        StrawGolem straw = golem(GolemMaterial.STRAW);
        assertTrue(straw.installUpgrade(2));
        assertFalse(straw.installUpgrade(0), "straw has one slot");
        assertEquals(20, straw.range());
        StrawGolem thaumium = golem(GolemMaterial.THAUMIUM);
        // Both installs must succeed before the third same-kind install is tried, so the refusal
        // comes from the per-kind cap and not from a lack of slots.
        assertTrue(thaumium.installUpgrade(1) && thaumium.installUpgrade(1));
        assertFalse(thaumium.installUpgrade(1), "two of a kind at most");
        assertEquals(64, thaumium.carryLimit());
        assertEquals(8000, thaumium.fluidCarryLimit());
        assertEquals(10, thaumium.getAttributeValue(Attributes.ATTACK_DAMAGE));
        StrawGolem tallow = golem(GolemMaterial.TALLOW);
        // The packed value is 3 | 4 = 7. The test expects kind 0 to be clamped from 3 to 2, and
        // expects kind 1 to get nothing because those two upgrades fill tallow's slots.
        tallow.restoreUpgrades(3 | 1 << 2);
        assertEquals(2, tallow.upgrades(0), "a stored 3 becomes 2 and takes both slots");
        assertEquals(0, tallow.upgrades(1));
        // The data carries both the advanced flag and a packed upgrade value (16 | 256 = 272). The
        // flag's extra slot is what lets the second upgrade be restored.
        CompoundTag advanced = new CompoundTag();
        advanced.putByte("advanced", (byte) 1);
        advanced.putInt("Upgrades", 1 << 4 | 1 << 8);
        StrawGolem iron = golem(GolemMaterial.IRON);
        // Restoring runs on a fresh iron golem, so the range and carry-limit asserts measure only
        // the restored upgrades.
        iron.restoreData(advanced);
        assertEquals(1, iron.upgrades(4), "the advanced slot holds the second upgrade");
        assertEquals(24, iron.range(), 1e-4);
        assertEquals(32, iron.carryLimit());
    }

    /** Hat/fez, glasses/visor and bowtie/plating exclude each other; visor and plating armour is capped at 20. */
    @Test
    void decorationsExcludeTheirPair() {
        StrawGolem g = golem(GolemMaterial.IRON);
        // Fez, visor and plating each come from a different pair, so all three are accepted.
        assertTrue(g.addDecoration('F') && g.addDecoration('V') && g.addDecoration('P'));
        // The || chain stops at the first true, so the assert passes only if every partner of an
        // installed decoration is refused, and the repeated fez as well.
        assertFalse(g.addDecoration('H') || g.addDecoration('G') || g.addDecoration('B') || g.addDecoration('F'));
        assertEquals("FVP", g.decoration());
        assertEquals(20, g.getAttributeValue(Attributes.ARMOR));
        // The expected speed is the product 0.31 × 0.88 = 0.2728, checked to within 1e-4.
        assertEquals(0.31 * 0.88, g.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-4);
    }

    /** Without filters every marker colour passes; with filters only the matching filter's colour; other items are refused. */
    @Test
    void filterColoursGateMarkers() {
        StrawGolem g = golem(GolemMaterial.WOOD);
        ItemStack flint = new ItemStack(Items.FLINT);
        // With no filter items set, every colour passes, so colour 7 is allowed.
        assertTrue(g.colorAllows(flint, 7));
        // A filter item and its colour are stored at the same index (1). The colour check pairs
        // them by that index.
        g.filters.setItem(1, flint.copy());
        g.colors[1] = 4;
        assertTrue(g.colorAllows(flint, 4));
        assertFalse(g.colorAllows(flint, 7));
        // Coal matches no filter item, so it is refused even with the colour of filter 1.
        assertFalse(g.colorAllows(new ItemStack(Items.COAL), 4));
        assertFalse(g.accepts(new ItemStack(Items.COAL)));
    }

    /** Golem data from an item: unknown cores and out-of-range filter slots are dropped; essentia stays only with the essentia core. */
    @Test
    void restoredDataIsChecked() {
        StrawGolem g = golem(GolemMaterial.WOOD);
        CompoundTag t = new CompoundTag();
        // Core 12 is one past the ids 0–11 that round-trip at the end of this test, and restoring
        // it is expected to leave no core (-1).
        t.putByte("core", (byte) 12);
        ListTag inv = new ListTag();
        // Slot 2 is a valid filter slot; slot 18 is out of range and must be dropped without
        // breaking the restore.
        for (int slot : new int[] {2, 18}) {
            CompoundTag n = new CompoundTag();
            n.putByte("Slot", (byte) slot);
            // Items are saved with the golem's registry access, the same form restoreData reads
            // back.
            n.put("item", new ItemStack(Items.FLINT).save(g.registryAccess()));
            inv.add(n);
        }
        t.put("Inventory", inv);
        t.putString("essentia", Aspect.FIRE.getTag());
        t.putInt("essentiaAmount", 3);
        g.restoreData(t);
        assertEquals(-1, g.core());
        assertTrue(g.filters.getItem(2).is(Items.FLINT));
        assertNull(g.essentia(), "essentia only for core 6");
        // The tag is reused with only the core changed, so a second restore must now keep the
        // essentia it dropped for core 12.
        t.putByte("core", (byte) 6);
        g.restoreData(t);
        assertEquals(Aspect.FIRE, g.essentia());
        assertEquals(3, g.essentiaAmount());
        // Each core id turns into a core item and back to the same id, which covers 0–11 in both
        // directions.
        for (int id = 0; id < 12; id++) assertEquals(id, Golemancy.coreId(new ItemStack(Golemancy.core(id))), "core " + id);
    }

    /** A plain bell toggles an uncoloured marker; with the order upgrade a marker steps through 16 colours, then is erased; sneaking erases. */
    @Test
    void bellMarkers() {
        ListTag markers = new ListTag();
        BlockPos pos = new BlockPos(1, 2, 3);
        // A plain bell on an empty list adds an uncoloured marker. The return value for that case
        // is -2.
        assertEquals(-2, Golemancy.Bell.changeMarkers(markers, pos, Direction.UP, false, false));
        Golemancy.Bell.changeMarkers(markers, pos, Direction.UP, false, false);
        assertEquals(0, markers.size(), "toggled off");
        // With the order upgrade, the first call adds a marker at this position and face. The loop
        // then expects 16 more calls to return colours 0 to 15 in turn.
        Golemancy.Bell.changeMarkers(markers, pos, Direction.UP, true, false);
        for (int colour = 0; colour <= 15; colour++) {
            assertEquals(colour, Golemancy.Bell.changeMarkers(markers, pos, Direction.UP, true, false));
        }
        // A plain bell at the same position and face adds its own uncoloured marker beside the
        // coloured one rather than touching it, giving a size of 2.
        Golemancy.Bell.changeMarkers(markers, pos, Direction.UP, false, false);
        assertEquals(2, markers.size(), "a plain bell leaves the coloured marker alone");
        assertEquals(-2, Golemancy.Bell.changeMarkers(markers, pos, Direction.UP, true, false), "after 15 it is erased");
        // The NORTH face is a separate marker: it is added, stepped once, and then erased by the
        // sneaking call. Only the plain UP marker should be left, with colour -1.
        Golemancy.Bell.changeMarkers(markers, pos, Direction.NORTH, true, false);
        Golemancy.Bell.changeMarkers(markers, pos, Direction.NORTH, true, false);
        Golemancy.Bell.changeMarkers(markers, pos, Direction.NORTH, true, true);
        assertEquals(1, markers.size(), "sneaking erases; the plain marker is left");
        assertEquals(-1, markers.getCompound(0).getByte("color"));
    }

    /** The golem menu: colour buttons need an inventory core and the order upgrade and wrap around; pages stay in range. */
    @Test
    void golemMenuColoursAndPages() {
        StrawGolem g = golem(GolemMaterial.THAUMIUM);
        // Core 0 is written straight into the synced entity data. The menu's colour buttons need
        // an inventory core, and this is the core used for that.
        g.getEntityData().set(StrawGolem.CORE, (byte) 0);
        GolemMenu menu = new GolemMenu(1, Play.player().getInventory(), g);
        assertFalse(menu.clickMenuButton(Play.player(), 110), "no colours without the order upgrade");
        g.installUpgrade(4);
        g.installUpgrade(3);
        // Broadcasting lets the menu read the upgrades installed after it was built. Without it,
        // pages() and the colour buttons would still see the old state.
        menu.broadcastChanges();
        assertEquals(2, menu.pages());
        // Button 100 steps filter 0's colour down. From -1 (any) it wraps to 15, and button 110
        // then steps it up from 15 back to -1.
        assertTrue(menu.clickMenuButton(Play.player(), 100));
        assertEquals(15, g.colors[0], "-1 steps down to 15");
        assertTrue(menu.clickMenuButton(Play.player(), 110));
        assertEquals(-1, g.colors[0], "15 steps up to any");
        // Button 67 moves to the second page and succeeds once. A second press is refused because
        // only two pages exist.
        assertTrue(menu.clickMenuButton(Play.player(), 67));
        assertFalse(menu.clickMenuButton(Play.player(), 67), "no third page");
        // On page two, the same button offset addresses a later filter. Button 111 steps filter 7
        // from -1 to 0.
        assertTrue(menu.clickMenuButton(Play.player(), 111));
        assertEquals(0, g.colors[7], "page two steps filter 7");
        assertFalse(menu.clickMenuButton(Play.player(), 80), "attack toggles are for guards");
        // Closing the menu releases it for the player before the next test opens anything.
        menu.removed(Play.player());
    }

    /** Trunk: one upgrade only (earth adds a row); items top up stacks before free slots; order keeps the contents in the spawner. */
    @Test
    void trunkUpgradesAndStorage() {
        TravelingTrunk trunk = new TravelingTrunk(TravelingTrunk.ENTITY.get(), Play.level());
        // The position keeps the trunk apart from other tests' entities, so the drop search later
        // finds only its own items.
        trunk.moveTo(300.5, 70, 300.5);
        Launcher.onServerThread(() -> Play.level().addFreshEntity(trunk));
        trunk.owner(Play.player());
        // Each upgrade item is held and used on the trunk through Launcher.onServerThread. The
        // first is installed, the second is refused and stays in hand with count 1.
        for (int upgrade : new int[] {1, 4}) {
            Play.hold(new ItemStack(Golemancy.upgrade(upgrade)));
            Launcher.onServerThread(() -> trunk.mobInteract(Play.player(), InteractionHand.MAIN_HAND));
        }
        assertEquals(1, trunk.upgrade(), "a second upgrade is refused");
        assertEquals(36, trunk.slots());
        assertEquals(1, Play.player().getMainHandItem().getCount());
        // Closes whatever menu the player has open before the trunk's inventory is edited
        // directly.
        Play.player().closeContainer();
        trunk.inventory.setItem(5, new ItemStack(Items.FLINT, 60));
        // Inserting 40 flint puts 4 into slot 5 (60 to 64). The other 36 go to slot 0, the first
        // free slot, and the returned remainder is empty.
        assertTrue(trunk.insert(new ItemStack(Items.FLINT, 40)).isEmpty());
        assertEquals(64, trunk.inventory.getItem(5).getCount(), "topped up first");
        assertEquals(36, trunk.inventory.getItem(0).getCount());

        // Sets the trunk's upgrade to the value at ORIGINAL[4], the one the test's description
        // links to keeping contents in the spawner.
        trunk.upgrade(TravelingTrunk.ORIGINAL[4]);
        Play.hold(ItemStack.EMPTY);
        Launcher.onServerThread(() -> trunk.retrieve(Play.player()));
        var drops = Play.level().getEntitiesOfClass(ItemEntity.class, trunk.getBoundingBox().inflate(2));
        // With that upgrade, retrieval gives a single drop whose note data holds the inventory,
        // not a spill of loose stacks.
        assertEquals(1, drops.size(), "order keeps the contents in the spawner");
        assertTrue(NoteData.tag(drops.get(0).getItem()).contains("inventory"));
        // The drops are discarded so later tests searching this area do not find them.
        drops.forEach(Entity::discard);
    }

    /** Jars: a label limits the aspect and pulls harder; takes are all or nothing; a void jar swallows overflow and keeps pulling. */
    @Test
    void jarRules() {
        JarState jar = new JarState();
        // 60 fit into an empty jar. Adding 10 more fills it to 64 and returns the 6 that did not
        // fit.
        assertEquals(0, jar.addToContainer(Aspect.FIRE, 60));
        assertEquals(6, jar.addToContainer(Aspect.FIRE, 10), "the part over 64 is left");
        assertEquals(0, jar.getSuctionAmount(), "full");
        assertEquals(5, jar.addToContainer(Aspect.WATER, 5), "other aspect refused");
        // A take larger than the contents fails and removes nothing. Taking exactly 64 succeeds
        // and empties the jar.
        assertFalse(jar.takeFromContainer(Aspect.FIRE, 65));
        assertTrue(jar.takeFromContainer(Aspect.FIRE, 64));
        assertNull(jar.aspect, "an emptied jar forgets its aspect");
        // With a water label, fire is refused and the empty jar pulls with LABELED_SUCTION instead
        // of its unlabelled value.
        jar.aspectFilter = Aspect.WATER;
        assertFalse(jar.doesContainerAccept(Aspect.FIRE));
        assertEquals(JarState.LABELED_SUCTION, jar.getSuctionAmount());

        VoidJarState voidJar = new VoidJarState();
        voidJar.addToContainer(Aspect.FIRE, 60);
        // The void jar holds 64 after 60 + 10, and reports 0 left over because the extra 6 are
        // destroyed.
        assertEquals(0, voidJar.addToContainer(Aspect.FIRE, 10), "overflow destroyed");
        assertEquals(64, voidJar.amount);
        assertEquals(JarState.UNLABELED_SUCTION, voidJar.getSuctionAmount(), "a full void jar still pulls");
        assertEquals(3, voidJar.addToContainer(Aspect.AIR, 3), "but not another aspect");

        // A neighbour holding 2 fire and pulling 10 gives essentia to a jar that pulls harder.
        // Raising its suction to 40 makes the jar's tick draw nothing.
        Fake above = new Fake(Aspect.FIRE, 2, 10);
        JarState drawing = new JarState();
        assertTrue(drawing.tick(above), "draws from a tube pulling less");
        above.suction = 40;
        assertFalse(drawing.tick(above), "not from one pulling harder");
    }

    /** A line source - tube - tube - sink: suction runs back, essentia runs on; filter, one-way, restrict and valve each change one rule. */
    @Test
    void tubeLineRules() {
        // After 40 ticks, suction falls by one per step back from the sink's 64: tube 1 pulls 63,
        // tube 0 pulls 62.
        Line line = new Line(new Plain()).run(40);
        assertEquals(63, line.tubes[1].suction);
        assertEquals(62, line.tubes[0].suction);
        // The tube hands on about one point per five ticks, so 40 ticks deliver at most 8.
        assertTrue(line.sink.amount > 0 && line.sink.amount <= 8, "a point per five ticks: " + line.sink.amount);

        Filter water = new Filter();
        water.aspectFilter = Aspect.WATER;
        assertEquals(0, new Line(water).run(40).sink.amount, "the water filter carries no fire");
        // After the run, the filter's suction type is its label aspect (water), so it pulls no
        // fire.
        assertEquals(Aspect.WATER, water.suctionType);
        Restrict restrict = new Restrict();
        new Line(restrict).run(40);
        // A restrict tube pulls half of tube 1's 63 in integer division, which is 31.
        assertEquals(31, restrict.suction, "half of 63");
        Oneway oneway = new Oneway();
        // The one-way tube is reused with both facings. Facing east (the sink) blocks flow; facing
        // west (the source) lets fire through.
        oneway.facing = Direction.EAST;
        assertEquals(0, new Line(oneway).run(40).sink.amount, "a one-way tube facing the sink");
        oneway.facing = Direction.WEST;
        assertTrue(new Line(oneway).run(40).sink.amount > 0, "a one-way tube facing the source");

        Valve valve = new Valve();
        line = new Line(valve);
        // The same valve and line are run powered and then unpowered. This shows the valve closes
        // under redstone and reopens when the power is gone.
        line.powered = true;
        line.run(40);
        assertFalse(valve.allowFlow);
        assertEquals(0, valve.suction);
        assertEquals(0, line.sink.amount, "redstone shuts the valve");
        line.powered = false;
        assertTrue(line.run(40).sink.amount > 0 && valve.allowFlow, "and opens it when it goes");

        // The first tube starts with one point of fire. No fire can arrive (the source is empty)
        // and none can leave, because the sink accepts only water, so the tube vents it within 45
        // ticks.
        Plain stuck = new Plain();
        stuck.essentiaType = Aspect.FIRE;
        stuck.essentiaAmount = 1;
        line = new Line(stuck);
        line.source.amount = 0;
        line.sink.type = Aspect.WATER;
        line.run(45);
        assertEquals(0, stuck.essentiaAmount, "essentia nothing asks for is vented");
        assertEquals(1, line.vents);
    }

    /** A buffer pulls weakly, harder with bellows; choke 1 keeps a side weak, choke 2 stops it; it holds eight at most. */
    @Test
    void bufferChokes() {
        TubeBufferState buffer = new TubeBufferState();
        Fake west = new Fake(Aspect.FIRE, 20, 0);
        int[] bellows = {2};
        // The host gives the buffer only a west neighbour, a fixed-seed random and a bellows count
        // kept in a one-element array so the test could change it.
        TubeBufferState.Host host = new TubeBufferState.Host() {
            public IEssentiaTransport connectable(Direction side) { return side == Direction.WEST ? west : null; }
            public Random random() { return new Random(1); }
            public int countBellows() { return bellows[0]; }
            public void changed() { }
        };
        assertEquals(1, buffer.getSuctionAmount(Direction.WEST));
        // One tick with two bellows raises the west suction from 1 to 65. Choke 1 then brings that
        // side back to 1.
        buffer.tick(host, true);
        assertEquals(65, buffer.getSuctionAmount(Direction.WEST));
        buffer.chokedSides[Direction.WEST.get3DDataValue()] = 1;
        assertEquals(1, buffer.getSuctionAmount(Direction.WEST));
        buffer.chokedSides[Direction.WEST.get3DDataValue()] = 2;
        // With west fully choked, a tick adds nothing, so the one point drawn on the first tick is
        // all the buffer holds.
        buffer.tick(host, true);
        assertEquals(1, buffer.aspects.visSize(), "a fully choked side draws nothing");
        buffer.chokedSides[Direction.WEST.get3DDataValue()] = 0;
        // Twenty ticks are more than enough to fill the buffer from the west side's 20 fire, and
        // filling stops at CAPACITY.
        for (int i = 0; i < 20; i++) buffer.tick(host, true);
        assertEquals(TubeBufferState.CAPACITY, buffer.aspects.visSize());
        assertEquals(3, buffer.takeEssentia(host, Aspect.FIRE, 3, Direction.EAST));
        // Taking 3 from a full buffer of 8 leaves 5. Adding 5 water then fits only 3, and 3 is
        // returned.
        assertEquals(3, buffer.addEssentia(host, Aspect.WATER, 5, Direction.UP), "only as much as there is room for");
    }

    /** A transport for tests: one aspect, fixed suction (and as much minimum suction). */
    static final class Fake implements IEssentiaTransport {
        Aspect type;
        int amount, suction;

        Fake(Aspect type, int amount, int suction) {
            this.type = type;
            this.amount = amount;
            this.suction = suction;
        }

        public boolean isConnectable(Direction face) { return true; }
        public boolean canInputFrom(Direction face) { return true; }
        public boolean canOutputTo(Direction face) { return true; }
        public void setSuction(Aspect aspect, int amount) { }
        /**
         * A suction type is reported only while suction is above 0, and an essentia type only
         * while the amount is above 0.
         */
        public Aspect getSuctionType(Direction face) { return suction > 0 ? type : null; }
        public int getSuctionAmount(Direction face) { return suction; }
        public int getMinimumSuction() { return suction; }
        public Aspect getEssentiaType(Direction face) { return amount > 0 ? type : null; }
        public int getEssentiaAmount(Direction face) { return amount; }
        public boolean renderExtendedTube() { return false; }
        /**
         * Accepts any aspect and any amount, so a Fake sink never refuses what it is given.
         */
        public int addEssentia(Aspect aspect, int n, Direction face) { amount += n; return n; }
        public int takeEssentia(Aspect aspect, int n, Direction face) {
            // Takes only from its own aspect, and at most what it holds. A mismatched aspect
            // returns 0 and leaves the amount unchanged.
            int taken = aspect == type ? Math.min(n, amount) : 0;
            amount -= taken;
            return taken;
        }
    }

    // The tube states already have the transport's methods; these only join them to the interface.
    static class Plain extends TubeState implements IEssentiaTransport { }
    static class Filter extends TubeVariants.Filter implements IEssentiaTransport { }
    static class Restrict extends TubeVariants.Restrict implements IEssentiaTransport { }
    static class Oneway extends TubeVariants.Oneway implements IEssentiaTransport { }
    static class Valve extends TubeVariants.Valve implements IEssentiaTransport { }

    /** source (west) - tube 0 - tube 1 - sink (east: pulls 64, takes what tube 1 holds each tick). */
    static final class Line {
        /**
         * The source holds 20 fire and pulls nothing. The sink holds nothing, has no aspect and
         * pulls 64, so at first it takes any aspect.
         */
        final Fake source = new Fake(Aspect.FIRE, 20, 0), sink = new Fake(null, 0, 64);
        final TubeState[] tubes;
        boolean powered;
        /**
         * Counts venting calls from every host this line has made. The venting test reads it after
         * a run.
         */
        int vents;

        Line(TubeState first) {
            tubes = new TubeState[] {first, new Plain()};
        }

        IEssentiaTransport at(int i) {
            // Index -1 is the source and index 2 (past the tubes) is the sink. This lets each
            // tube's west and east neighbours be found by i - 1 and i + 1.
            return i < 0 ? source : i >= tubes.length ? sink : (IEssentiaTransport) tubes[i];
        }

        TubeVariants.Valve.PowerHost host(int i) {
            return new TubeVariants.Valve.PowerHost() {
                public IEssentiaTransport connectable(Direction side) {
                    // Only the west and east sides have neighbours. The other four sides return
                    // null, so each tube sees a straight line.
                    return side == Direction.WEST ? at(i - 1) : side == Direction.EAST ? at(i + 1) : null;
                }
                public Random random() { return new Random(i); }
                public void vent(int aspectIndex) { vents++; }
                public void creak() { }
                public void changed() { }
                // Read on every call, so changing Line.powered between runs takes effect without
                // building new hosts.
                public boolean powered() { return powered; }
                public void squeek() { }
                public void sync() { }
            };
        }

        Line run(int ticks) {
            for (int n = 0; n < ticks; n++) {
                for (int i = 0; i < tubes.length; i++) {
                    // Valves are ticked through the PowerHost form so they can read redstone.
                    // Other tubes get the same host through the plain tick.
                    if (tubes[i] instanceof TubeVariants.Valve v) v.serverTick(host(i));
                    else tubes[i].serverTick(host(i));
                }
                TubeState last = tubes[1];
                // After both tubes tick, the sink takes one point of tube 1's own aspect, but only
                // if the sink has no aspect or the same one. A water-only sink therefore never
                // drains a fire tube.
                if (sink.type == null || sink.type == last.essentiaType) sink.amount += last.takeEssentia(last.essentiaType, 1, Direction.EAST);
            }
            return this;
        }
    }
}

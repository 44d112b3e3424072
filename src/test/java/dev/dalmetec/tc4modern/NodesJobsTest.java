/*
 * Plays aura node and vis rules through the started game, with one player on the server thread and
 * the client's use key pressed by hand. Each test builds at its own spot, a stone or obsidian
 * floor high in the air and 100 blocks from the next, then places nodes whose type and vis it sets
 * directly. It acts through the player by holding items, using them on blocks or breaking blocks.
 * Then it ticks the world and checks blocks, block entities, dropped items and the wand's stored
 * vis. The helpers are static and also called from other test classes, such as MobsJobsTest's use
 * of putNode and vis.
 */
package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Launcher.onServerThread;
import static thaumcraft.api.aspects.Aspect.*;

import java.util.Arrays;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.nodes.NodeModifier;
import thaumcraft.api.nodes.NodeType;

/** The node and vis jobs, played through the started game; each test works at its own spot. */
class NodesJobsTest {
    /**
     * Runs once before every test in the class; the tests then work in the one level it starts.
     */
    @BeforeAll
    static void start() {
        Launcher.start(true);
    }

    /** A spot of its own for each test, high in the air, on a 7×7 floor of this block. */
    static BlockPos spot(int n, Block floor) {
        // Spot n is at x = 2000 + 100n, 150 high: spot 2 is centred at (2200, 150, 2000), with the
        // floor 7 by 7 around it.
        BlockPos at = new BlockPos(2000 + n * 100, 150, 2000);
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-3, 0, -3), at.offset(3, 0, 3))) {
            Play.set(p.immutable(), floor.defaultBlockState());
        }
        // The block just above the floor's centre, where a test builds.
        return at.above();
    }

    static BlockPos spot(int n) {
        return spot(n, Blocks.STONE);
    }

    /** Stands the player on the block at feet and turns them to look at the middle of target. */
    static void standAndLook(BlockPos feet, BlockPos target) {
        var player = Play.player();
        // Moved to the block's centre and turned toward the target's centre, both on the server
        // thread.
        onServerThread(() -> {
            player.teleportTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
            player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(target));
        });
    }

    /** Presses and holds, or lets go of, the client's use key (the right mouse button). */
    static void holdUseKey(boolean down) {
        var key = Launcher.client().options.keyUse;
        // Pressing both marks the key down and adds one click, so the client sees a fresh press as
        // well as a held key; letting go only clears the held flag.
        key.isDown = down;
        key.clickCount += down ? 1 : 0;
    }

    static int count(BlockPos at, int r, Block... blocks) {
        int n = 0;
        // Checks a cube of side 2r + 1 around at; r = 7 covers 15 × 15 × 15 = 3375 blocks.
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-r, -r, -r), at.offset(r, r, r))) {
            var state = Play.level().getBlockState(p);
            n += Arrays.stream(blocks).anyMatch(state::is) ? 1 : 0;
        }
        return n;
    }

    static int flux(BlockPos at, int r) {
        // Flux is either flux gas or flux goo.
        return count(at, r, TC4Modern.FLUX_GAS.get(), TC4Modern.FLUX_GOO.get());
    }

    static <T extends Entity> T spawn(EntityType<T> type, BlockPos at) {
        // Created and added on the server thread, centred on the block.
        return onServerThread(() -> {
            T e = type.create(Play.level());
            e.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
            Play.level().addFreshEntity(e);
            return e;
        });
    }

    /** Turns the biome of every column within r of at into tainted land, as spreading taint leaves it. */
    static void taintArea(BlockPos at, int r) {
        // Spreads taint over (2r + 1)² columns at at's height; r = 7 gives 225 columns, the count
        // the heal test compares against.
        onServerThread(() -> BlockPos.betweenClosed(at.offset(-r, 0, -r), at.offset(r, 0, r))
                .forEach(p -> TaintBiomes.spread(Play.level(), p)));
    }

    static int columns(BlockPos at, int r, ResourceKey<Biome> biome) {
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-r, 0, -r), at.offset(r, 0, r))) {
            // Each column's biome is sampled at at's height only.
            n += Play.level().getBiome(p).is(biome) ? 1 : 0;
        }
        return n;
    }

    static AuraNodeEntity node(BlockPos pos) {
        // Null when the block there holds no aura node.
        return Play.level().getBlockEntity(pos) instanceof AuraNodeEntity n ? n : null;
    }

    static AuraNodeEntity putNode(BlockPos pos, NodeType type, AspectList vis) {
        // The block is placed first so that its block entity exists to be set up.
        Play.set(pos, TC4Modern.AURA_NODE.get().defaultBlockState());
        AuraNodeEntity node = node(pos);
        onServerThread(() -> {
            node.nodeType = type;
            // Clears any modifier, then sets the node's vis to the given list; changed() is then
            // called on the node.
            node.reservoir.modifier = null;
            node.reservoir.setAspects(vis);
            node.changed();
        });
        return node;
    }

    static EnergizedNodeEntity putEnergized(BlockPos pos, AspectList aura) {
        Play.set(pos, TC4Modern.ENERGIZED_NODE.get().defaultBlockState());
        var node = (EnergizedNodeEntity) Play.level().getBlockEntity(pos);
        // The aura is added on top of whatever the new node's base already holds.
        onServerThread(() -> node.auraBase.add(aura));
        return node;
    }

    static AspectList vis(Object... pairs) {
        AspectList list = new AspectList();
        // Reads aspect and amount in turn; an odd count throws an index error and a misplaced type
        // a cast error.
        for (int i = 0; i < pairs.length; i += 2) {
            list.add((Aspect) pairs[i], (Integer) pairs[i + 1]);
        }
        return list;
    }

    static boolean is(BlockPos pos, Block block) {
        return Play.level().getBlockState(pos).is(block);
    }

    /** An empty wand, or one holding this much of each primal. */
    static ItemStack wand(String rod, int each) {
        // Gold caps on the named rod, filled with the same amount of each primal.
        ItemStack wand = WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get(rod));
        Aspect.getPrimalAspects().forEach(a -> WandData.add(wand, a, each, true));
        return wand;
    }

    static ItemStack wand() {
        return wand("greatwood", 0);
    }

    static int visIn(ItemStack wand) {
        // Sums all primals in the wand.
        return Aspect.getPrimalAspects().stream().mapToInt(a -> WandData.get(wand, a)).sum();
    }

    /** Nodes are generated; the creative item places one; a held wand draws its vis; broken, it leaves wisp essence. */
    @Test
    void wandTapsNodeAndBrokenNodeLeavesEssence() {
        // Generated nodes already stand in the world before this test places any.
        assertTrue(Play.level().standinBlockEntities().stream().anyMatch(e -> e instanceof AuraNodeEntity), "generated nodes");
        BlockPos base = spot(0);
        Play.hold(new ItemStack(TC4Modern.AURA_NODE_ITEM.get()));
        // The creative item used on top of the floor places a node with random vis.
        Play.useOn(base.below(), Direction.UP);
        assertTrue(node(base).reservoir.aspects.visSize() > 0, "random node placed");

        // Replaces it with a known node: 30 fire and 30 order, 60 vis in all.
        AuraNodeEntity node = putNode(base, NodeType.NORMAL, vis(FIRE, 30, ORDER, 30));
        Play.hold(wand());
        standAndLook(base.south(3), base);
        // The use key is held for 40 ticks while the player looks at the node from three blocks
        // south.
        holdUseKey(true);
        Play.tick(40);
        assertTrue(Play.player().isUsingItem(), "wand in use on the node");
        holdUseKey(false);
        Play.tick(1);
        assertFalse(Play.player().isUsingItem(), "released with the key");
        int drawn = visIn(Play.player().getMainHandItem());
        assertTrue(drawn >= 500, "wand drew vis: " + drawn);
        // The node loses one vis for each 100 the wand gains: a draw of 500 leaves 60 - 5 = 55.
        assertEquals(60 - drawn / 100, node.reservoir.aspects.visSize(), "node lost what the wand gained");

        // A fresh node holding only 25 air, broken by hand.
        putNode(base, NodeType.NORMAL, vis(AIR, 25));
        Play.hold(ItemStack.EMPTY);
        Play.breakBlock(base);
        assertTrue(Play.level().getBlockState(base).isAir(), "node gone");
        assertEquals(3, Play.level().getEntitiesOfClass(ItemEntity.class, new AABB(base).inflate(2),
                e -> e.getItem().is(BasicsContent.WISP_ESSENCE.get())).size(), "25 air condense into three essences");
    }

    /** A hungry node pulls creatures in and eats them; a bright node robs weaker ones; a pure node heals tainted land. */
    @Test
    void nodesFeedRobAndHeal() {
        BlockPos base = spot(2, Blocks.OBSIDIAN);
        // The hungry node holds earth; the pig starts three blocks east of it.
        putNode(base, NodeType.HUNGRY, vis(EARTH, 20));
        Pig pig = spawn(EntityType.PIG, base.east(3));
        BlockPos at = base.east(40).above(3);
        AuraNodeEntity strong = putNode(at, NodeType.NORMAL, vis(FIRE, 80));
        // After setting up, the strong node is made bright and its vis set to 40 fire.
        onServerThread(() -> {
            strong.reservoir.modifier = NodeModifier.BRIGHT;
            strong.reservoir.aspects = vis(FIRE, 40);
        });
        // Six weak nodes, one against each face of the strong one, each with 10 water, 60 in all.
        var weak = Arrays.stream(Direction.values()).map(d -> putNode(at.relative(d), NodeType.NORMAL, vis(WATER, 10))).toList();
        BlockPos pure = base.west(40);
        // 15 × 15 columns tainted around the pure node, 40 blocks west.
        taintArea(pure, 7);
        putNode(pure, NodeType.PURE, vis(ORDER, 20));
        Play.tick(20);
        // The pig began at the block centre 3.5 east; pulled in means dead or closer than 2.5.
        assertTrue(!pig.isAlive() || pig.getX() < base.getX() + 2.5, "pig pulled in");
        Play.tick(400);
        assertFalse(pig.isAlive(), "pig eaten");
        assertTrue(weak.stream().mapToInt(w -> w.reservoir.aspects.visSize()).sum() < 60, "weaker nodes robbed");
        // Water counts whether it sits in the strong node's vis or in its base.
        assertTrue(strong.reservoir.aspects.getAmount(WATER) + strong.reservoir.aspectsBase.getAmount(WATER) > 0, "by the strong one");
        assertTrue(columns(pure, 7, NodeWorldEffects.FOREST) > 0, "tainted land turned into magical forest");
        assertTrue(columns(pure, 7, TaintBiomes.TAINTED_LAND) < 225, "and is no longer tainted");
    }

    /** A node boxed in glass under wooden slabs is jarred with a wand, carried off, placed and let out again. */
    @Test
    void nodeIsJarredCarriedAndReleased() {
        // One above the spot, so the glass box runs from the floor up; the top layer, two above
        // the node, is oak slabs.
        BlockPos base = spot(4).above();
        for (BlockPos p : BlockPos.betweenClosed(base.offset(-1, -1, -1), base.offset(1, 2, 1))) {
            Play.set(p.immutable(), (p.getY() == base.getY() + 2 ? Blocks.OAK_SLAB : Blocks.GLASS).defaultBlockState());
        }
        putNode(base, NodeType.NORMAL, vis(ORDER, 30, LIGHT, 12));
        // Jarring a node needs this research.
        Launcher.command("tc4dev research NODEJAR");
        ItemStack wand = Play.hold(wand("silverwood", 80));
        // The player stands three south and one lower, looking at the glass just south of the
        // node, and uses the wand on it.
        standAndLook(base.south(3).below(), base.south());
        Play.useOn(base.south(), Direction.SOUTH);
        assertTrue(is(base, BasicsContent.NODE_JAR.get()), "jar made");
        // The slab on top is consumed as part of the frame.
        assertTrue(Play.level().getBlockState(base.above(2)).isAir(), "frame used up");
        assertEquals(1000, WandData.get(wand, FIRE), "70 of each primal paid");

        Play.hold(new ItemStack(Items.DIAMOND_PICKAXE));
        Play.breakBlock(base);
        var drops = Play.level().getEntitiesOfClass(ItemEntity.class, new AABB(base).inflate(2),
                e -> e.getItem().is(BasicsContent.NODE_JAR.get().asItem()));
        assertEquals(1, drops.size(), "jar item dropped");
        // The entity is removed from the world, but the list still holds it, so its stack is
        // copied next.
        onServerThread(() -> drops.get(0).discard());
        BlockPos there = base.east(3).below();
        Play.hold(drops.get(0).getItem().copy());
        // The jar is placed on top of the block below there, and the wand used on it lets the node
        // out with its vis intact.
        Play.useOn(there.below(), Direction.UP);
        Play.hold(wand);
        Play.useOn(there, Direction.UP);
        assertEquals(30, node(there).reservoir.aspects.getAmount(ORDER), "node released");
        assertEquals(12, node(there).reservoir.aspects.getAmount(LIGHT));
    }

    /** A stabilizer locks the node above; a powered converter charges it into an energized node; unsupported, it bursts. */
    @Test
    void convertedNodeBecomesEnergized() {
        BlockPos base = spot(5);
        // Stabilizer below the node, converter above it.
        Play.set(base, TC4Modern.NODE_STABILIZER.get().defaultBlockState());
        AuraNodeEntity node = putNode(base.above(), NodeType.NORMAL, vis(AIR, 60, EARTH, 60));
        Play.set(base.above(2), TC4Modern.NODE_CONVERTER.get().defaultBlockState());
        Play.tick(2);
        assertEquals(1, node.reservoir.lock, "stabilizer locks the node");
        // A redstone block beside the converter powers it; the ticks that follow let the charge
        // finish.
        Play.set(base.above(2).east(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        Play.tick(1032);
        assertTrue(Play.level().getBlockEntity(base.above()) instanceof EnergizedNodeEntity e
                && e.energy.visBase.getAmount(AIR) >= 15, "node energized");

        Play.hold(new ItemStack(Items.DIAMOND_PICKAXE));
        // Breaking the stabilizer leaves the energized node without support.
        Play.breakBlock(base);
        assertFalse(Play.level().getBlockState(base.above()).is(TC4Modern.ENERGIZED_NODE.get()), "node burst"); // flux may fill its place
        // More than 10 flux blocks within 7 of the stabilizer's place.
        assertTrue(flux(base, 7) > 10, "flux scattered");
    }

    /** A relay links to an energized node, a charge relay links through it and fills the workbench's wand. */
    @Test
    void relayNetworkChargesWandInWorkbench() {
        BlockPos base = spot(6).above(2);
        // The node is placed three above the floor, clear of the floor.
        putEnergized(base, vis(FIRE, 40, WATER, 40));
        BlockPos relayAt = base.east(6);
        Play.set(relayAt.below(), Blocks.STONE.defaultBlockState());
        Play.hold(new ItemStack(TC4Modern.VIS_RELAY_ITEM.get()));
        // The relay item is used on a stone block six east, so the relay sits at relayAt.
        Play.useOn(relayAt.below(), Direction.UP);
        BlockPos table = base.east(12);
        Play.set(table, TC4Modern.ARCANE_WORKBENCH.get().defaultBlockState());
        var bench = (ArcaneWorkbenchEntity) Play.level().getBlockEntity(table);
        // The empty wand goes into the workbench's slot 9, under a charge relay on top.
        onServerThread(() -> bench.inventory.setItem(9, wand()));
        Play.set(table.above(), VisChargeRelay.BLOCK.get().defaultBlockState());
        Play.tick(100);
        var relay = (VisRelayEntity) Play.level().getBlockEntity(relayAt);
        assertNotNull(relay.parent(), "relay linked to the node");
        ItemStack charged = bench.inventory.getItem(9);
        assertTrue(WandData.get(charged, FIRE) > 0 && WandData.get(charged, WATER) > 0, "wand charged through the relay");

        // The relay's colour before the wand is used on it.
        int before = relay.relay.color;
        Play.hold(wand());
        Play.useOn(relayAt, Direction.UP);
        assertTrue(relay.relay.color != before, "wand cycles the attunement");
    }

    /** A wand on the pedestal draws from a nearby node; with the focus on top compounds are split into primals. */
    @Test
    void pedestalRechargesWandFromNode() {
        BlockPos base = spot(7);
        Play.set(base, WandPedestal.PEDESTAL.get().defaultBlockState());
        // The node holds only crystal, a compound aspect, three blocks east and one up.
        AuraNodeEntity node = putNode(base.offset(3, 1, 0), NodeType.NORMAL, vis(CRYSTAL, 30));
        Play.hold(wand());
        Play.useOn(base, Direction.UP);
        var pedestal = (WandPedestal.PedestalEntity) Play.level().getBlockEntity(base);
        Play.tick(40);
        // Without the focus the crystal is left alone.
        assertEquals(30, node.reservoir.aspects.getAmount(CRYSTAL), "no primal, no focus: nothing drawn");
        Play.set(base.above(), WandPedestal.FOCUS.get().defaultBlockState());
        Play.tick(40);
        // Once the focus is on top, earth or order appear in the pedestal's wand.
        assertTrue(WandData.get(pedestal.item(), EARTH) + WandData.get(pedestal.item(), ORDER) > 0, "crystal split");
        assertTrue(node.reservoir.aspects.getAmount(CRYSTAL) < 30, "node drained");
        // The pedestal gives a comparator signal above zero.
        assertTrue(Play.level().getBlockState(base).getAnalogOutputSignal(Play.level(), base) > 0, "comparator sees the fill");
    }

    /** Creatures killed by the player drop aspect orbs that fly into the held wand. */
    @Test
    void killsDropOrbsThatFillWand() {
        BlockPos base = spot(8);
        Play.hold(wand());
        standAndLook(base, base.north(2));
        for (int i = 0; i < 4; i++) {
            Cow cow = spawn(EntityType.COW, base.north(2));
            // Each cow is killed outright by a player attack, so it drops orbs.
            onServerThread(() -> cow.hurt(Play.player().damageSources().playerAttack(Play.player()), 100));
        }
        Play.tick(80);
        assertTrue(visIn(Play.player().getMainHandItem()) > 0, "orbs gave the wand vis");
    }

    /** A primordial pearl used on a node reshapes it, explodes and scatters flux. */
    @Test
    void pearlReshapesNodeAndScattersFlux() {
        BlockPos base = spot(9).above(2);
        putNode(base, NodeType.NORMAL, vis(AIR, 10, MOTION, 10));
        ItemStack pearl = Play.hold(new ItemStack(TaintacleContent.PEARL.get()));
        // Three blocks south and two below the node, looking up at it.
        standAndLook(base.south(3).below(2), base);
        Play.useOn(base, Direction.SOUTH);
        assertTrue(pearl.isEmpty(), "pearl used up");
        assertTrue(flux(base, 5) > 0, "flux scattered");
        assertNotNull(node(base), "node survives the blast");
    }

    /** A carried sinister stone adds warp and lights up while the player looks toward a dark node. */
    @Test
    void sinisterStoneFindsDarkNode() {
        BlockPos base = spot(10);
        // A dark node eight north and one up.
        putNode(base.north(8).above(), NodeType.DARK, vis(ENTROPY, 20));
        Play.hold(new ItemStack(SinisterStone.ITEM.get()));
        // With no armour in the list, the held stone alone gives a warp total of 1.
        assertEquals(1, WarpGear.total(Play.player(), java.util.List.of()), "stone adds warp");
        standAndLook(base, base.north(8).above());
        Play.tick(60);
        assertTrue(SinisterStoneClient.active, "stone lights up toward the dark node");
        var mc = Launcher.client();
        // The held item's model must use the lit sprite, not just the client flag.
        var model = mc.getItemRenderer().getModel(mc.player.getMainHandItem(), mc.level, mc.player, 0);
        assertTrue(model.getQuads(null, null, RandomSource.create()).stream()
                .anyMatch(q -> q.getSprite().contents().name().getPath().equals("items/sinister_stone_active")), "held stone drawn lit");
        // Facing south, away from the node.
        standAndLook(base, base.south(8).above());
        Play.tick(5);
        assertFalse(SinisterStoneClient.active, "and goes dark looking away");
    }
}

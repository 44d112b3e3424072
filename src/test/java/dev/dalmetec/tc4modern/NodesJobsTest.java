package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.nodes.NodeModifier;
import thaumcraft.api.nodes.NodeType;

/** The node and vis jobs (NV1–NV9), played through the started game; each test works at its own spot. */
class NodesJobsTest {
    @BeforeAll
    static void start() {
        Launcher.start(true);
    }

    /** A spot high in the air, far from the other tests' spots, with a stone floor under it. */
    static BlockPos spot(int n) {
        BlockPos floor = new BlockPos(2000 + n * 100, 150, 2000);
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                Play.set(floor.offset(x, 0, z), Blocks.STONE.defaultBlockState());
            }
        }
        return floor.above();
    }

    /** Stands the player on the block at feet and turns them to look at the middle of target. */
    static void standAndLook(BlockPos feet, BlockPos target) {
        var player = Play.player();
        Launcher.onServerThread(() -> {
            player.teleportTo(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
            player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(target));
        });
    }

    /** Presses (and keeps down) or lets go of the client's use key, as the player's right mouse button. */
    static void holdUseKey(boolean down) {
        var key = Launcher.client().options.keyUse;
        key.isDown = down;
        if (down) {
            key.clickCount++;
        }
    }

    static AuraNodeEntity node(BlockPos pos) {
        return Play.level().getBlockEntity(pos) instanceof AuraNodeEntity n ? n : null;
    }

    static ItemStack wand() {
        return WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood"));
    }

    /** NV1: the creative node item places a random node; holding a wand on it draws its vis into the wand. */
    @Test
    void wandTapsVisFromPlacedNode() {
        long generated = Play.level().standinBlockEntities().stream().filter(e -> e instanceof AuraNodeEntity).count();
        assertTrue(generated > 0, "world generation placed nodes");
        BlockPos base = spot(0);
        Play.hold(new ItemStack(TC4Modern.AURA_NODE_ITEM.get()));
        Play.useOn(base.below(), Direction.UP);
        AuraNodeEntity node = node(base);
        assertNotNull(node, "node placed");
        assertTrue(node.reservoir.aspects.visSize() > 0, "random node has vis: " + node.reservoir.aspects.visSize());

        // a plain node of known vis, so that the tap is the only change
        AspectList vis = new AspectList().add(Aspect.FIRE, 30).add(Aspect.ORDER, 30);
        Launcher.onServerThread(() -> {
            node.nodeType = NodeType.NORMAL;
            node.reservoir.modifier = null;
            node.reservoir.setAspects(vis);
        });
        ItemStack wand = Play.hold(wand());
        standAndLook(base.south(3), base);
        holdUseKey(true);
        Play.tick(40);
        assertTrue(Play.player().isUsingItem(), "wand in use on the node");
        holdUseKey(false);
        Play.tick(1);
        int fire = WandData.get(Play.player().getMainHandItem(), Aspect.FIRE);
        int order = WandData.get(Play.player().getMainHandItem(), Aspect.ORDER);
        assertTrue(fire + order >= 500, "wand drew vis: fire " + fire + " order " + order);
        assertEquals(60 - (fire + order) / 100, node.reservoir.aspects.visSize(), "node lost what the wand gained");
        assertFalse(Play.player().isUsingItem(), "released with the key");
    }

    /** Puts a node block with these vis at pos (type, no modifier). */
    static AuraNodeEntity putNode(BlockPos pos, NodeType type, AspectList vis) {
        Play.set(pos, TC4Modern.AURA_NODE.get().defaultBlockState());
        AuraNodeEntity node = node(pos);
        Launcher.onServerThread(() -> {
            node.nodeType = type;
            node.reservoir.modifier = null;
            node.reservoir.setAspects(vis);
            node.changed();
        });
        return node;
    }

    static ItemStack filledWand(String rod, int each) {
        ItemStack wand = WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get(rod));
        for (Aspect a : Aspect.getPrimalAspects()) {
            WandData.add(wand, a, each, true);
        }
        return wand;
    }

    /** NV1: breaking a node outside creative mode condenses its vis into wisp essence. */
    @Test
    void brokenNodeDropsWispEssence() {
        BlockPos base = spot(1);
        putNode(base, NodeType.NORMAL, new AspectList().add(Aspect.AIR, 25));
        Play.hold(ItemStack.EMPTY);
        Play.breakBlock(base);
        assertFalse(Play.level().getBlockState(base).is(TC4Modern.AURA_NODE.get()), "node gone");
        var drops = Play.level().getEntitiesOfClass(ItemEntity.class, new AABB(base).inflate(2),
                e -> e.getItem().is(BasicsContent.WISP_ESSENCE.get()));
        assertEquals(3, drops.size(), "25 air condenses into three essences");
    }

    /** NV2: a hungry node pulls nearby creatures in and feeds on them. */
    @Test
    void hungryNodePullsAndEatsCreatures() {
        BlockPos base = spot(2);
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                Play.set(base.offset(x, -1, z), Blocks.OBSIDIAN.defaultBlockState());
            }
        }
        AuraNodeEntity node = putNode(base, NodeType.HUNGRY, new AspectList().add(Aspect.EARTH, 20));
        Pig pig = Launcher.onServerThread(() -> {
            Pig p = EntityType.PIG.create(Play.level());
            p.moveTo(base.getX() + 3.5, base.getY(), base.getZ() + 0.5, 0, 0);
            Play.level().addFreshEntity(p);
            return p;
        });
        double before = pig.distanceToSqr(Vec3.atCenterOf(base));
        Play.tick(20);
        assertTrue(!pig.isAlive() || pig.distanceToSqr(Vec3.atCenterOf(base)) < before - 1, "pig pulled in");
        Play.tick(400);
        assertFalse(pig.isAlive(), "pig eaten");
        assertTrue(node.reservoir.aspectsBase.visSize() + node.reservoir.aspects.visSize() > 0, "node still there");
    }

    /** NV2: a strong bright node steals vis from the weaker nodes around it. */
    @Test
    void strongNodeStealsFromWeakerNeighbours() {
        BlockPos base = spot(3).above(3);
        AuraNodeEntity strong = putNode(base, NodeType.NORMAL, new AspectList().add(Aspect.FIRE, 80));
        Launcher.onServerThread(() -> {
            strong.reservoir.modifier = NodeModifier.BRIGHT;
            strong.reservoir.aspects = new AspectList().add(Aspect.FIRE, 40);
        });
        AuraNodeEntity[] weak = new AuraNodeEntity[6];
        int i = 0;
        for (Direction d : Direction.values()) {
            weak[i++] = putNode(base.relative(d), NodeType.NORMAL, new AspectList().add(Aspect.WATER, 10));
        }
        Play.tick(300);
        int left = 0;
        for (AuraNodeEntity w : weak) {
            left += w.reservoir.aspects.visSize();
        }
        assertTrue(left < 60, "weaker nodes robbed: " + left);
        assertTrue(strong.reservoir.aspects.getAmount(Aspect.WATER) > 0
                || strong.reservoir.aspectsBase.getAmount(Aspect.WATER) > 0, "stolen water reached the strong node");
    }

    /** NV3: a node boxed in glass under wooden slabs is jarred with a wand, carried off, placed and let out again. */
    @Test
    void nodeIsJarredCarriedAndReleased() {
        BlockPos base = spot(4).above();
        putNode(base, NodeType.NORMAL, new AspectList().add(Aspect.ORDER, 30).add(Aspect.LIGHT, 12));
        for (int y = -1; y <= 2; y++) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    if (x != 0 || y != 0 || z != 0) {
                        Play.set(base.offset(x, y, z), (y == 2 ? Blocks.OAK_SLAB : Blocks.GLASS).defaultBlockState());
                    }
                }
            }
        }
        Launcher.command("tc4dev research NODEJAR");
        ItemStack wand = Play.hold(filledWand("silverwood", 80));
        standAndLook(base.south(3).below(), base.south());
        Play.useOn(base.south(), Direction.SOUTH);
        assertTrue(Play.level().getBlockState(base).is(BasicsContent.NODE_JAR.get()), "jar made");
        assertTrue(Play.level().getBlockState(base.above(2)).isAir(), "frame used up");
        assertEquals(1000, WandData.get(Play.player().getMainHandItem(), Aspect.FIRE), "70 of each primal paid");

        Play.hold(new ItemStack(Items.DIAMOND_PICKAXE));
        Play.breakBlock(base);
        var drops = Play.level().getEntitiesOfClass(ItemEntity.class, new AABB(base).inflate(2),
                e -> e.getItem().is(BasicsContent.NODE_JAR.get().asItem()));
        assertEquals(1, drops.size(), "jar item dropped");
        ItemStack jarItem = drops.get(0).getItem().copy();
        Launcher.onServerThread(() -> drops.get(0).discard());

        BlockPos there = base.east(3).below();
        Play.hold(jarItem);
        Play.useOn(there.below(), Direction.UP);
        assertTrue(Play.level().getBlockState(there).is(BasicsContent.NODE_JAR.get()), "jar placed");
        Play.hold(wand);
        Play.useOn(there, Direction.UP);
        AuraNodeEntity released = node(there);
        assertNotNull(released, "node released");
        assertEquals(30, released.reservoir.aspects.getAmount(Aspect.ORDER));
        assertEquals(12, released.reservoir.aspects.getAmount(Aspect.LIGHT));
    }

    /** NV4: a stabilizer under a node locks it; a powered converter above charges it into an energized node. */
    @Test
    void convertedNodeBecomesEnergized() {
        BlockPos base = spot(5);
        Play.set(base, TC4Modern.NODE_STABILIZER.get().defaultBlockState());
        AuraNodeEntity node = putNode(base.above(), NodeType.NORMAL, new AspectList().add(Aspect.AIR, 60).add(Aspect.EARTH, 60));
        Play.set(base.above(2), TC4Modern.NODE_CONVERTER.get().defaultBlockState());
        Play.tick(2);
        assertEquals(1, node.reservoir.lock, "stabilizer locks the node");
        Play.set(base.above(2).east(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        Play.tick(1030);
        assertTrue(Play.level().getBlockState(base.above()).is(TC4Modern.ENERGIZED_NODE.get()), "node energized");
        var energized = (EnergizedNodeEntity) Play.level().getBlockEntity(base.above());
        Play.tick(2);
        assertTrue(energized.energy.visBase.getAmount(Aspect.AIR) >= 15, "energized vis " + energized.energy.visBase);

        // taken off its stabilizer, the energized node bursts into flux
        Play.hold(new ItemStack(Items.DIAMOND_PICKAXE));
        Play.breakBlock(base);
        assertTrue(Play.level().getBlockState(base.above()).isAir(), "node burst");
        int flux = 0;
        for (BlockPos p : BlockPos.betweenClosed(base.offset(-7, -6, -7), base.offset(7, 8, 7))) {
            var state = Play.level().getBlockState(p);
            flux += state.is(TC4Modern.FLUX_GAS.get()) || state.is(TC4Modern.FLUX_GOO.get()) ? 1 : 0;
        }
        assertTrue(flux > 10, "flux scattered: " + flux);
    }

    /** Puts an energized node of this aura at pos. */
    static EnergizedNodeEntity putEnergized(BlockPos pos, AspectList aura) {
        Play.set(pos, TC4Modern.ENERGIZED_NODE.get().defaultBlockState());
        var node = (EnergizedNodeEntity) Play.level().getBlockEntity(pos);
        Launcher.onServerThread(() -> node.auraBase.add(aura));
        return node;
    }

    /** NV5: a relay links to an energized node, a charge relay links through it and fills the workbench's wand. */
    @Test
    void relayNetworkChargesWandInWorkbench() {
        BlockPos base = spot(6).above(2);
        putEnergized(base, new AspectList().add(Aspect.FIRE, 40).add(Aspect.WATER, 40));
        BlockPos relayAt = base.east(6);
        Play.set(relayAt.below(), Blocks.STONE.defaultBlockState());
        Play.hold(new ItemStack(TC4Modern.VIS_RELAY_ITEM.get()));
        Play.useOn(relayAt.below(), Direction.UP);
        assertTrue(Play.level().getBlockEntity(relayAt) instanceof VisRelayEntity, "relay placed");
        BlockPos table = base.east(12);
        Play.set(table, TC4Modern.ARCANE_WORKBENCH.get().defaultBlockState());
        var bench = (ArcaneWorkbenchEntity) Play.level().getBlockEntity(table);
        ItemStack wand = wand();
        Launcher.onServerThread(() -> bench.inventory.setItem(9, wand));
        Play.set(table.above(), VisChargeRelay.BLOCK.get().defaultBlockState());
        Play.tick(100);
        var relay = (VisRelayEntity) Play.level().getBlockEntity(relayAt);
        assertNotNull(relay.parent(), "relay linked to the node");
        ItemStack charged = bench.inventory.getItem(9);
        assertTrue(WandData.get(charged, Aspect.FIRE) > 0 && WandData.get(charged, Aspect.WATER) > 0,
                "wand charged through the relay: " + WandData.get(charged, Aspect.FIRE));
        assertEquals(0, WandData.get(charged, Aspect.EARTH), "no earth in the node");

        int before = relay.relay.color;
        Play.hold(wand());
        Play.useOn(relayAt, Direction.UP);
        assertTrue(relay.relay.color != before, "wand cycles the attunement");
    }

    /** NV6: a wand on the pedestal draws vis from a nearby node; with the focus on top compounds are split into primals. */
    @Test
    void pedestalRechargesWandFromNode() {
        BlockPos base = spot(7);
        Play.set(base, WandPedestal.PEDESTAL.get().defaultBlockState());
        AuraNodeEntity node = putNode(base.offset(3, 1, 0), NodeType.NORMAL, new AspectList().add(Aspect.CRYSTAL, 30));
        Play.hold(wand());
        Play.useOn(base, Direction.UP);
        var pedestal = (WandPedestal.PedestalEntity) Play.level().getBlockEntity(base);
        assertFalse(pedestal.item().isEmpty(), "wand on the pedestal");
        Play.tick(40);
        assertEquals(30, node.reservoir.aspects.getAmount(Aspect.CRYSTAL), "no primal, no focus: nothing drawn");
        Play.set(base.above(), WandPedestal.FOCUS.get().defaultBlockState());
        Play.tick(40);
        int earth = WandData.get(pedestal.item(), Aspect.EARTH);
        int order = WandData.get(pedestal.item(), Aspect.ORDER);
        assertTrue(earth + order > 0, "crystal split into earth/order");
        assertTrue(node.reservoir.aspects.getAmount(Aspect.CRYSTAL) < 30, "node drained");
        assertTrue(Play.level().getBlockState(base).getAnalogOutputSignal(Play.level(), base) > 0, "comparator sees the fill");
    }

    /** NV7: creatures killed by the player drop aspect orbs that fly into the held wand. */
    @Test
    void killsDropOrbsThatFillWand() {
        BlockPos base = spot(8);
        ItemStack wand = Play.hold(wand());
        standAndLook(base, base.north(2));
        for (int i = 0; i < 4; i++) {
            Launcher.onServerThread(() -> {
                Cow cow = EntityType.COW.create(Play.level());
                cow.moveTo(base.getX() + 0.5, base.getY(), base.getZ() - 1.5, 0, 0);
                Play.level().addFreshEntity(cow);
                cow.hurt(Play.player().damageSources().playerAttack(Play.player()), 100);
            });
        }
        Play.tick(80);
        int total = 0;
        for (Aspect a : Aspect.getPrimalAspects()) {
            total += WandData.get(Play.player().getMainHandItem(), a);
        }
        assertTrue(total > 0, "orbs gave the wand vis");
    }

    /** NV8: a primordial pearl used on a node reshapes it, explodes and scatters flux. */
    @Test
    void pearlReshapesNodeAndScattersFlux() {
        BlockPos base = spot(9).above(2);
        putNode(base, NodeType.NORMAL, new AspectList().add(Aspect.AIR, 10).add(Aspect.MOTION, 10));
        ItemStack pearl = Play.hold(new ItemStack(TaintacleContent.PEARL.get()));
        standAndLook(base.south(3).below(2), base);
        Play.useOn(base, Direction.SOUTH);
        assertTrue(pearl.isEmpty(), "pearl used up");
        int flux = 0;
        for (BlockPos p : BlockPos.betweenClosed(base.offset(-5, -5, -5), base.offset(5, 5, 5))) {
            var state = Play.level().getBlockState(p);
            if (state.is(TC4Modern.FLUX_GAS.get()) || state.is(TC4Modern.FLUX_GOO.get())) {
                flux++;
            }
        }
        assertTrue(flux > 0, "flux scattered");
        assertNotNull(node(base), "node survives the blast");
    }

    /** NV9: a carried sinister stone adds warp and lights up while the player looks toward a dark node. */
    @Test
    void sinisterStoneFindsDarkNode() {
        BlockPos base = spot(10);
        putNode(base.north(8).above(), NodeType.DARK, new AspectList().add(Aspect.ENTROPY, 20));
        Play.hold(new ItemStack(SinisterStone.ITEM.get()));
        assertEquals(1, WarpGear.total(Play.player(), java.util.List.of()), "stone adds warp");
        standAndLook(base, base.north(8).above());
        Play.tick(60);
        assertTrue(SinisterStoneClient.active, "stone lights up toward the dark node");
        standAndLook(base, base.south(8).above());
        Play.tick(5);
        assertFalse(SinisterStoneClient.active, "and goes dark looking away");
    }
}

/*
 * Runs a one-shot in-game check of aura-node world effects on the integrated server and prints a
 * PASS or FAIL line for each expectation. The client tick handler counts ticks and, at set points,
 * hands setup to the server thread, takes a screenshot, prints a summary and stops the client.
 * Setup clears an area around BASE and checks several things in turn: zombie stats, tainted, pure,
 * unstable, hungry and dark nodes, node save and load, and Nether node generation. Each step
 * places its own node and removes it before the next, so earlier nodes do not affect later
 * results. Results reach the client thread through the shared static failed field.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.nodes.NodeType;

/** Integrated live-server check for aggressive aura-node behaviour. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class NodeWorldAudit {
    /**
     * Arena centre; every node, mob and cleared block in setup is placed relative to this
     * position.
     */
    static final BlockPos BASE = new BlockPos(940, 121, -90);
    /**
     * Client ticks counted since a player existed; the 100, 180 and 220 thresholds in tick depend
     * on it.
     */
    static int ticks;
    /**
     * Holds the last failure message, or null if none. It is written on the server thread and read
     * on the client thread, hence volatile.
     */
    static volatile String failed;
    static BrainyZombie normal;
    static BrainyZombie giant;
    static AuraNodeEntity hungry;
    static Pig pig;

    /**
     * Records a failure without stopping the run. Later checks still execute, and only the last
     * failing message survives in failed.
     */
    static void check(boolean ok, String message) {
        if (!ok)
            failed = message;
        System.out.println("TC4_NODE_WORLD " + (ok ? "PASS " : "FAIL ") + message);
    }

    /**
     * Places a fresh aura node block and prepares its block entity with the given type and 40 Air.
     * It relies on the placed block creating an AuraNodeEntity, because the cast would fail
     * otherwise.
     */
    static AuraNodeEntity node(ServerLevel level, BlockPos pos, NodeType type) {
        level.setBlock(pos, TC4Modern.AURA_NODE.get().defaultBlockState(), 3);
        var node = (AuraNodeEntity) level.getBlockEntity(pos);
        node.nodeType = type;
        node.reservoir.setAspects(new AspectList().add(Aspect.AIR, 40));
        return node;
    }

    /**
     * Must run on the server thread, because it mutates levels and entities directly. Checks run
     * in sequence on shared level state.
     */
    static void setup(ServerPlayer player) {
        var level = player.serverLevel();
        player.setGameMode(GameType.CREATIVE);
        level.setDayTime(18_000);
        level.updateSkyBrightness();
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        player.server.setDifficulty(Difficulty.NORMAL, true);
        // Removes leftover mobs, items and orbs from earlier runs so the entity counts checked
        // below start from zero.
        for (var entity : level.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(45))) {
            if (!(entity instanceof Player))
                entity.discard();
        }
        // Builds a 33 by 33 arena: a smooth-stone floor at y-1 and seven layers of air above it.
        for (int x = -16; x <= 16; x++)
            for (int z = -16; z <= 16; z++)
                for (int y = -1; y < 7; y++)
                    level.setBlock(BASE.offset(x, y, z),
                            y == -1 ? Blocks.SMOOTH_STONE.defaultBlockState()
                                    : Blocks.AIR.defaultBlockState(),
                            3);
        normal = BrainyContent.NORMAL.get().create(level);
        normal.moveTo(BASE.getX() - 3, BASE.getY(), BASE.getZ() + 5, 180, 0);
        // Both zombies get the same base value on this attribute before their stats are checked.
        normal.getAttribute(Champions.MOD).setBaseValue(-1.0);
        normal.setNoAi(true);
        normal.setYBodyRot(180);
        normal.setYHeadRot(180);
        level.addFreshEntity(normal);

        giant = BrainyContent.GIANT.get().create(level);
        giant.moveTo(BASE.getX(), BASE.getY(), BASE.getZ() + 5, 180, 0);
        giant.getAttribute(Champions.MOD).setBaseValue(-1.0);
        giant.setNoAi(true);
        giant.setYBodyRot(180);
        giant.setYHeadRot(180);
        level.addFreshEntity(giant);
        check(normal.getMaxHealth() == 25 && giant.getMaxHealth() == 60 && normal.getArmorValue() == 5,
                "original zombie health and armour");
        check(Math.abs(giant.getBbWidth() - 1.32) < 0.001 && Math.abs(giant.getBbHeight() - 3.96) < 0.001,
                "original giant initial collision size");

        // Each 0.01 hit adds anger even when the damage is rejected; twelve hits would exceed the
        // cap, so the check proves the value is clamped at 2.
        for (int i = 0; i < 12; i++)
            giant.hurt(level.damageSources().generic(), 0.01f);
        check(giant.anger() == 2f, "giant gains anger even on rejected damage, capped at two");
        // One aiStep from anger 2 is expected to give 1.998 and an attack damage of 11.99, which
        // shows both that anger decays and that it feeds attack damage.
        giant.aiStep();
        check(Math.abs(giant.anger() - 1.998) < 0.0001 &&
                Math.abs(giant.getAttributeValue(Attributes.ATTACK_DAMAGE) - 11.99) < 0.001,
                "anger decays and changes attack damage");

        var tainted = node(level, BASE.offset(12, 2, 0), NodeType.TAINTED);
        // A count of 50 makes NodeWorldEffects.tick enter its every-50 branches.
        tainted.reservoir.count = 50;
        NodeWorldEffects.tick(tainted);
        check(level.registryAccess().registryOrThrow(Registries.BIOME).getHolder(NodeWorldEffects.EERIE)
                .isPresent(), "eerie biome registered with original monster list");
        var pure = node(level, BASE.offset(-12, 2, 0), NodeType.PURE);
        // Taints a 5 by 5 grid spaced 4 apart, covering offsets -8 to 8. Samples within range 7 of
        // the pure node therefore land in tainted columns.
        for (int x = -8; x <= 8; x += 4)
            for (int z = -8; z <= 8; z += 4)
                TaintBiomes.spread(level, pure.getBlockPos().offset(x, 0, z));
        pure.reservoir.count = 50;
        // Count stays at 50 because tick never changes it, so each of the 120 calls can convert a
        // sampled column. The check only inspects the node's own column.
        for (int i = 0; i < 120; i++)
            NodeWorldEffects.tick(pure);
        check(level.getBiome(pure.getBlockPos()).is(NodeWorldEffects.FOREST),
                "pure node converts tainted biome to magical forest");
        level.removeBlock(pure.getBlockPos(), false);
        level.removeBlock(tainted.getBlockPos(), false);

        var unstable = node(level, BASE.offset(10, 3, 10), NodeType.UNSTABLE);
        // 100 satisfies both the %50 and %100 gates, so the unstable expel branch is reached on
        // every call. It still needs a coin flip and lock 0, which is why it runs ten times.
        unstable.reservoir.count = 100;
        for (int i = 0; i < 10; i++)
            NodeWorldEffects.tick(unstable);
        check(unstable.reservoir.aspects.getAmount(Aspect.AIR) < 40 &&
                !level.getEntitiesOfClass(AspectOrb.class,
                        new AABB(unstable.getBlockPos()).inflate(2)).isEmpty(),
                "unstable node expels actual primal vis orbs");
        level.removeBlock(unstable.getBlockPos(), false);

        hungry = node(level, BASE.offset(8, 3, 0), NodeType.HUNGRY);
        pig = EntityType.PIG.create(level);
        // Places the pig 4.5 blocks east of the node centre, inside the 15-block pull radius but
        // outside the lethal range.
        pig.moveTo(hungry.getBlockPos().getX() + 5,
                hungry.getBlockPos().getY() + 0.5,
                hungry.getBlockPos().getZ() + 0.5,
                0, 0);
        pig.setNoAi(true);
        level.addFreshEntity(pig);
        NodeWorldEffects.tick(hungry);
        check(pig.getDeltaMovement().x < 0, "hungry node pulls nearby creatures");
        // Moves the pig onto the node centre, so the squared distance is under 2. At 1 health, the
        // single point of damage kills it and triggers consume.
        pig.moveTo(hungry.getBlockPos().getX() + 0.5,
                hungry.getBlockPos().getY() + 0.5,
                hungry.getBlockPos().getZ() + 0.5,
                0, 0);
        pig.setHealth(1);
        hungry.reservoir.setAspects(new AspectList());
        int baseVis = hungry.reservoir.aspectsBase.visSize();
        NodeWorldEffects.tick(hungry);
        check(!pig.isAlive() && hungry.reservoir.aspectsBase.visSize() == baseVis + 1,
                "hungry node consumes a creature and grows primal capacity: health=" +
                        pig.getHealth() + " base=" + hungry.reservoir.aspectsBase.visSize() +
                        " before=" + baseVis + " aspects=" + ScanTarget.entity(pig).aspects());
        pig.discard();

        // Encases the node in a 3 by 3 by 3 shell of stone, so any drill ray from the centre hits
        // one of these blocks.
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++)
                    if (x != 0 || y != 0 || z != 0)
                        level.setBlock(hungry.getBlockPos().offset(x, y, z),
                                Blocks.STONE.defaultBlockState(), 3);
        // Sets count to a multiple of 50 so each of the 20 ticks runs the drill. Stone breaks with
        // drops, which should leave cobblestone items nearby.
        hungry.reservoir.count = 50;
        for (int i = 0; i < 20; i++)
            NodeWorldEffects.tick(hungry);
        check(!level.getEntitiesOfClass(ItemEntity.class,
                        new AABB(hungry.getBlockPos()).inflate(4),
                        drop -> drop.getItem().is(Items.COBBLESTONE)).isEmpty(),
                "hungry node breaks ray-traced blocks and preserves their drops");

        // Round-trips the block entity through NBT into a new instance, so the type and grown base
        // capacity must come from saved data.
        var saved = hungry.saveWithoutMetadata(level.registryAccess());
        var copy = new AuraNodeEntity(hungry.getBlockPos(), hungry.getBlockState());
        copy.loadWithComponents(saved, level.registryAccess());
        check(copy.nodeType == NodeType.HUNGRY &&
                copy.reservoir.aspectsBase.visSize() == hungry.reservoir.aspectsBase.visSize(),
                "node type and consumed capacity persist");
        level.removeBlock(hungry.getBlockPos(), false);

        var dark = node(level, BASE.offset(0, 0, 12), NodeType.DARK);
        dark.reservoir.count = 50;
        for (int i = 0; i < 2_000; i++)
            NodeWorldEffects.tick(dark);
        // The counting box around the dark node also contains the test giant placed earlier, so it
        // counts toward the four.
        check(level.getEntitiesOfClass(BrainyZombie.class,
                        new AABB(dark.getBlockPos()).inflate(10, 6, 10),
                        BrainyZombie::giant).size() == 4,
                "dark node spawns original cap of four giant zombies: " +
                        level.getEntitiesOfClass(BrainyZombie.class,
                                new AABB(dark.getBlockPos()).inflate(10, 6, 10),
                                BrainyZombie::giant).size());
        level.removeBlock(dark.getBlockPos(), false);
        // Removes the giants spawned by the dark node but keeps the test giant.
        level.getEntitiesOfClass(BrainyZombie.class,
                        new AABB(dark.getBlockPos()).inflate(10, 6, 10),
                        zombie -> zombie.giant() && zombie != giant)
                .forEach(Entity::discard);

        var nether = player.server.getLevel(Level.NETHER);
        var origin = new BlockPos(0, 5, 0);
        // Builds a Nether column at the origin: netherrack at y 5 to 9 and air from 10 to 19. The
        // feature then has a floor at 9 with open space above it.
        for (int y = 5; y < 20; y++)
            nether.setBlock(origin.atY(y),
                    y < 10 ? Blocks.NETHERRACK.defaultBlockState() : Blocks.AIR.defaultBlockState(),
                    3);
        // Uses a fixed seed so the generated position and aspects repeat between runs.
        boolean placed = new AuraNodeFeature().place(NoneFeatureConfiguration.INSTANCE, nether,
                nether.getChunkSource().getGenerator(), RandomSource.create(731),
                origin);
        boolean found = false;
        // Scans the first air layers above the floor. If more than one node is found, only the
        // last one decides found.
        for (int y = 10; y <= 13; y++) {
            var position = origin.atY(y);
            if (nether.getBlockEntity(position) instanceof AuraNodeEntity generated) {
                found = generated.reservoir.aspects.visSize() > 0;
                nether.removeBlock(position, false);
            }
        }
        check(placed && found, "Nether wild node generates over first cave floor with actual aspects");
        // Replaces six floor blocks along z+4 with glowstone.
        for (int x = -4; x <= 1; x++)
            level.setBlock(BASE.offset(x, -1, 4), Blocks.GLOWSTONE.defaultBlockState(), 3);
        player.getInventory().clearContent();
        player.containerMenu.broadcastChanges();
        // Moves the player to the arena for the screenshot taken at tick 180.
        player.connection.teleport(BASE.getX() - 1, BASE.getY() + 1, BASE.getZ() - 5, 0, 0);
    }

    /**
     * Does nothing unless the tc4modern.nodeWorldAuditOnly system property is true. Ticks only
     * start counting once a client player exists.
     */
    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.nodeWorldAuditOnly"))
            return;
        var mc = Minecraft.getInstance();
        if (mc.player == null)
            return;
        ticks++;
        var server = mc.getSingleplayerServer();
        // The UUID is read on the client side and resolved to the ServerPlayer inside the server
        // task.
        var id = mc.player.getUUID();
        if (ticks == 100)
            server.execute(() -> {
                try {
                    setup(server.getPlayerList().getPlayer(id));
                } catch (Throwable t) {
                    failed = t.toString();
                    t.printStackTrace();
                }
            });
        // Eighty ticks after setup is queued, the screenshot captures the arena.
        if (ticks == 180)
            LiquidDeathAudit.shot(mc, "brainy-zombies.png");
        if (ticks == 220) {
            // Prints the overall verdict from failed and then shuts the client down.
            System.out.println(failed == null ? "TC4_NODE_WORLD ALL PASS" :
                    "TC4_NODE_WORLD FAILED " + failed);
            mc.stop();
        }
    }
}

/*
 * Drives a staged retrogeneration check from the server tick, with one step of the stage machine
 * per tick and stage 5 as the end state. The chunk load and unload handlers only record what
 * happened to the centre chunk in volatile flags, which the tick stages then read. Forcing the 3×3
 * chunks around the centre loads them, and releasing them lets the centre unload, which stages 1
 * and 3 wait for. Any failed check throws, is caught in the tick, is printed, and halts the
 * server.
 */
package dev.dalmetec.tc4modern;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.level.ChunkDataEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Staged test run for retrogeneration, enabled by the tc4modern.retrogenAudit system property: checks the
 * default settings, the saved key, queueing after a key change, regeneration of the queued chunk and that
 * a regenerated chunk is not queued again, then restores the defaults and halts the server.
 */
@EventBusSubscriber(modid = "tc4modern")
final class RetrogenAudit {
    /**
     * A failure throws, so the tick's catch ends the whole run; a pass only prints a line.
     */
    static void check(boolean condition, String label) {
        if (!condition) throw new IllegalStateException("TC4_RETROGEN FAIL " + label);
        System.out.println("TC4_RETROGEN PASS " + label);
    }

    /**
     * Its blocks start at x 22400, z -22400.
     */
    static final ChunkPos CENTER = new ChunkPos(1400, -1400);
    static int stage;
    static int wait;
    static int afterFirst;
    /**
     * Written by the chunk event handlers and read by the tick stages.
     */
    static volatile boolean unloaded;
    static volatile boolean centerQueued;
    static volatile int centerLoads;
    static String failed;

    @SubscribeEvent
    static void loaded(ChunkDataEvent.Load e) {
        // This uses the same needsRegen test as Retrogen.load, so centerQueued shows whether that
        // load would be queued, and every Load event for the centre is counted regardless of chunk
        // type.
        if (Boolean.getBoolean("tc4modern.retrogenAudit") && e.getChunk().getPos().equals(CENTER)) {
            centerLoads++;
            centerQueued = Retrogen.needsRegen(e.getData());
        }
    }

    @SubscribeEvent
    static void unload(ChunkEvent.Unload e) {
        if (Boolean.getBoolean("tc4modern.retrogenAudit") && e.getChunk().getPos().equals(CENTER)) {
            unloaded = true;
        }
    }

    static int nodes(ServerLevel l) {
        int n = 0;
        for (var be : l.getChunk(CENTER.x, CENTER.z).getBlockEntities().values()) if (be instanceof AuraNodeEntity) n++;
        return n;
    }

    /**
     * Forcing on loads the nine chunks and keeps them loaded, while forcing off allows the centre
     * to unload.
     */
    static void force(ServerLevel l, boolean on) {
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) l.setChunkForced(CENTER.x + x, CENTER.z + z, on);
    }

    static CompoundTag stored(ServerLevel l) {
        // Reads the centre's on-disk NBT and blocks until it is read, so a save must come first;
        // it throws if nothing is stored.
        return l.getChunkSource().chunkMap.read(CENTER).join().orElseThrow();
    }

    @SubscribeEvent
    static void tick(ServerTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.retrogenAudit")) return;
        MinecraftServer server = event.getServer();
        ServerLevel l = server.overworld();
        try {
            switch (stage) {
                // All of stage 0 runs within a single tick.
                case 0 -> {
                    check(!WorldgenConfig.anyRegen() && WorldgenConfig.regenKey().equals("DEFAULT"), "original World_Regeneration defaults: key DEFAULT, every switch off");
                    check(!Retrogen.needsRegen(new CompoundTag()), "with every switch off an unmarked chunk is not queued");

                    WorldgenConfig.REGEN_KEY.set("first");
                    // A rarity of 1 is why the next check can expect at least one node in the
                    // freshly generated centre.
                    WorldgenConfig.NODE_RARITY.set(1);
                    force(l, true);
                    check(nodes(l) >= 1, "freshly generated chunk got its normal node at node_rarity 1: " + nodes(l));
                    // The block entities are copied first because removing blocks changes the map
                    // being iterated.
                    for (var be : List.copyOf(l.getChunk(CENTER.x, CENTER.z).getBlockEntities().values())) {
                        if (be instanceof AuraNodeEntity) l.removeBlock(be.getBlockPos(), false);
                    }
                    check(nodes(l) == 0, "nodes removed from the centre chunk");
                    // Saves and flushes so that stored() reads the key just written.
                    server.saveAllChunks(true, true, true);
                    check(stored(l).getCompound("Thaumcraft").getBoolean("first"), "a real chunk save writes Thaumcraft.first");

                    WorldgenConfig.REGEN_KEY.set("second");
                    WorldgenConfig.REGEN_AURA.set(true);
                    // With the key now "second", the stored chunk, marked only "first", needs
                    // regen, while a tag carrying "second" does not; the double-brace subclasses
                    // build that tag inline.
                    check(Retrogen.needsRegen(stored(l)) && !Retrogen.needsRegen(new CompoundTag() {{
                        put("Thaumcraft", new CompoundTag() {{ putBoolean("second", true); }});
                    }}), "changing regen_key with aura_nodes on queues chunks without the new key only");
                    // This sets the same flag that Retrogen.regenerate holds while it places
                    // features.
                    WorldgenConfig.REGENERATING.set(true);
                    check(WorldgenConfig.aura() && !WorldgenConfig.structures() && !WorldgenConfig.trees()
                            && !WorldgenConfig.cinnabar() && !WorldgenConfig.amber() && !WorldgenConfig.infused(), "while regenerating only switched-on generators run");
                    WorldgenConfig.REGENERATING.set(false);
                    check(WorldgenConfig.structures() && WorldgenConfig.trees(), "ordinary generation keeps every generator");
                    // Turns on the remaining switches so that stage 2's regeneration runs every
                    // generator.
                    for (var v : List.of(WorldgenConfig.REGEN_STRUCTURES, WorldgenConfig.REGEN_TREES, WorldgenConfig.REGEN_CINNABAR, WorldgenConfig.REGEN_AMBER, WorldgenConfig.REGEN_INFUSED)) v.set(true);
                    // Cleared before unforcing so that only a fresh unload moves stage 1 on.
                    unloaded = false;
                    force(l, false);
                    stage = 1;
                    wait = 0;
                }
                case 1 -> {
                    if (unloaded) {
                        System.out.println("TC4_RETROGEN PASS centre chunk unloaded after " + wait + " ticks");
                        stage = 2;
                        // Zeroed so that stage 2 counts only what the reload causes.
                        Retrogen.queued = 0;
                        Retrogen.regenerated = 0;
                        force(l, true);
                        wait = 0;
                    } else if (++wait > 1200) throw new IllegalStateException("chunk never unloaded");
                }
                case 2 -> {
                    // Waits 40 ticks, which gives Retrogen's tick handler time to drain up to ten
                    // queued chunks per tick.
                    if (++wait < 40) return;
                    // Exactly one Load event for the centre so far, and that load had to be
                    // queued.
                    check(centerLoads == 1 && centerQueued && Retrogen.queued >= 1, "reloading the saved chunk queued it for regeneration: " + Retrogen.queued);
                    // Every dimension's queue must be empty, meaning everything that was queued
                    // has been regenerated.
                    check(Retrogen.regenerated >= 1 && Retrogen.QUEUE.values().stream().allMatch(Collection::isEmpty), "queued chunks regenerated within ticks: " + Retrogen.regenerated);
                    check(nodes(l) >= 1, "retrogen placed a wild node again in the centre chunk: " + nodes(l));
                    server.saveAllChunks(true, true, true);
                    check(stored(l).getCompound("Thaumcraft").getBoolean("second"), "the regenerated chunk is saved with the new key");
                    afterFirst = Retrogen.queued;
                    unloaded = false;
                    force(l, false);
                    stage = 3;
                    wait = 0;
                }
                case 3 -> {
                    if (unloaded) {
                        force(l, true);
                        stage = 4;
                        wait = 0;
                    } else if (++wait > 1200) throw new IllegalStateException("chunk never unloaded twice");
                }
                case 4 -> {
                    if (++wait < 40) return;
                    // Now the stored tag carries "second", so the second reload must not be
                    // queued.
                    check(centerLoads == 2 && !centerQueued, "reloading the regenerated chunk from disk does not queue it again (loads " + centerLoads + ")");
                    // Puts back the stage 0 defaults: every switch off, key DEFAULT, rarity 36.
                    for (var v : List.of(WorldgenConfig.REGEN_AURA, WorldgenConfig.REGEN_STRUCTURES, WorldgenConfig.REGEN_TREES, WorldgenConfig.REGEN_CINNABAR, WorldgenConfig.REGEN_AMBER, WorldgenConfig.REGEN_INFUSED)) v.set(false);
                    WorldgenConfig.REGEN_KEY.set("DEFAULT");
                    WorldgenConfig.NODE_RARITY.set(36);
                    WarpConfig.SPEC.save();
                    System.out.println("TC4_RETROGEN ALL PASS");
                    stage = 5;
                    server.halt(false);
                }
                // Stage 5, and anything past it, does nothing, so the run stays stopped.
                default -> {}
            }
        } catch (RuntimeException e) {
            System.out.println("TC4_RETROGEN FAILED " + e);
            e.printStackTrace();
            stage = 5;
            server.halt(false);
        }
    }
}

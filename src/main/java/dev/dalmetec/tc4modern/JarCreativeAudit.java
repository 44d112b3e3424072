/*
 * Runs once when the JVM property tc4modern.jarCreativeAuditOnly is true, queueing the whole
 * scenario onto the integrated server thread at client tick 40. It clears items near a fixed
 * position and builds a stone floor under air. It then checks that a filled jar broken in creative
 * drops one jar keeping 37 Ignis and its label, and that setPlacedBy with that stack restores the
 * contents. Survival breaking still drops one filled jar, and an empty creative jar drops nothing.
 * Finally it refills a jar for the picture. The volatile flag finished lets ticks 80 and 100 take
 * a screenshot and stop. If a check throws on the server, finished stays false and tick 301 throws
 * a timeout.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;

/**
 * Uses a real integrated-server player to check that destroying a filled jar
 * returns its essentia and label in the dropped ItemStack, placing that stack
 * restores the jar, and an empty jar broken in creative drops nothing.
 */
@EventBusSubscriber(modid="tc4modern", value=Dist.CLIENT)
public final class JarCreativeAudit {
    /**
     * The cleared 7×7 area and the item search box are both centred here.
     */
    static final BlockPos POS = new BlockPos(-120, 120, -120);
    static int ticks;
    /**
     * Written on the server thread and read by client ticks.
     */
    static volatile boolean finished;

    static void check(boolean ok, String text) {
        if (!ok) throw new IllegalStateException("TC4_JAR_CREATIVE FAIL " + text);
        System.out.println("TC4_JAR_CREATIVE PASS " + text);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.jarCreativeAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // The pre-increment makes the first tick with a player count as 1, so the scenario is
        // queued once, at 40.
        if (++ticks == 40) {
            IntegratedServer server = mc.getSingleplayerServer();
            UUID uuid = mc.player.getUUID();
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                ServerLevel level = player.serverLevel();
                // The POS block grown by 8 in every direction gives a 17-block cube for counting
                // drops.
                AABB area = new AABB(POS).inflate(8.0);
                // Removes stray items so each drop count starts from zero.
                for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, area)) item.discard();
                level.setDayTime(6000L);
                // Fills y = 0..2 around POS with air over a stone layer at y = -1; flag 3 notifies
                // neighbours and sends the change to clients.
                for (int x=-3;x<=3;x++) for (int z=-3;z<=3;z++) for (int y=-1;y<3;y++)
                    level.setBlock(POS.offset(x,y,z),
                            (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
                player.setGameMode(GameType.CREATIVE);
                level.setBlock(POS, EssentiaDevices.JAR.get().defaultBlockState(), 3);
                // The cast assumes the JAR block's entity is a WardedJarEntity; anything else
                // throws and ends the fixture.
                WardedJarEntity jar = (WardedJarEntity)level.getBlockEntity(POS);
                jar.state.aspect = Aspect.FIRE;
                jar.state.amount = 37;
                jar.state.aspectFilter = Aspect.FIRE;
                jar.changed();
                check(player.gameMode.destroyBlock(POS), "creative player destroys filled jar");
                List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, area);
                check(drops.size() == 1, "exactly one item drops");
                // Copied so the stack stays usable after its entity is discarded below.
                ItemStack stack = drops.getFirst().getItem().copy();
                check(stack.is(EssentiaDevices.JAR.get().asItem()) && stack.getCount() == 1,
                        "dropped item is a single jar");
                check(EssentiaItems.getAspects(stack).getAmount(Aspect.FIRE) == 37, "37 Ignis retained");
                // The label is read as the AspectFilter string in the stack's note data and
                // compared with Ignis's tag.
                check(NoteData.tag(stack).getString("AspectFilter").equals(Aspect.FIRE.getTag()),
                        "label retained");
                drops.forEach(Entity::discard);

                level.setBlock(POS, EssentiaDevices.JAR.get().defaultBlockState(), 3);
                // Calls setPlacedBy directly with the dropped stack, the hook run after a player
                // places a block, so restoring can be tested without simulating a click.
                level.getBlockState(POS).getBlock().setPlacedBy(level, POS, level.getBlockState(POS), player, stack);
                jar = (WardedJarEntity)level.getBlockEntity(POS);
                check(jar.state.amount == 37 && jar.state.aspect == Aspect.FIRE
                        && jar.state.aspectFilter == Aspect.FIRE, "placing the dropped jar restores contents and label");
                player.setGameMode(GameType.SURVIVAL);
                check(player.gameMode.destroyBlock(POS), "survival player destroys the jar");
                // The earlier drops were discarded, so any item found here came from this break.
                drops = level.getEntitiesOfClass(ItemEntity.class, area);
                check(drops.size() == 1 && EssentiaItems.getAspects(drops.getFirst().getItem())
                        .getAmount(Aspect.FIRE) == 37, "survival still drops exactly one filled jar");
                drops.forEach(Entity::discard);

                // An empty jar broken in creative drops nothing.
                player.setGameMode(GameType.CREATIVE);
                level.setBlock(POS, EssentiaDevices.JAR.get().defaultBlockState(), 3);
                check(player.gameMode.destroyBlock(POS), "creative player destroys empty jar");
                // Every earlier drop has been discarded, so any entity here would come from the
                // empty jar.
                check(level.getEntitiesOfClass(ItemEntity.class, area).isEmpty(),
                        "empty creative jar does not drop");

                // Refill the jar for the final screenshot.
                level.setBlock(POS, EssentiaDevices.JAR.get().defaultBlockState(), 3);
                jar = (WardedJarEntity)level.getBlockEntity(POS);
                jar.state.aspect = Aspect.FIRE;
                jar.state.amount = 37;
                jar.state.aspectFilter = Aspect.FIRE;
                jar.changed();
                // Stands 2.4 blocks north of the jar; yaw 0 faces south toward it and pitch 12
                // tilts the view slightly down.
                player.connection.teleport(POS.getX() + 0.5, POS.getY(), POS.getZ() - 2.4, 0, 12);
                System.out.println("TC4_JAR_CREATIVE ALL PASS");
                finished = true;
            });
        }
        // Both later steps need finished, so a client that never saw the server finish takes no
        // picture and does not stop early.
        if (ticks == 80 && finished) LiquidDeathAudit.shot(mc, "jar-creative-preserved.png");
        if (ticks == 100 && finished) mc.stop();
        // Catches a scenario that threw on the server thread and never set finished.
        if (ticks > 300) throw new IllegalStateException("Jar creative audit timed out");
    }
}

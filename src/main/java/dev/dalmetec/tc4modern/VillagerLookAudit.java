/*
 * Runs a timed script on client ticks, but only when the system property
 * tc4modern.villagerLookAuditOnly is true. At tick 50 a task on the integrated server builds a
 * small platform, spawns five villagers in a row and moves the camera to face them. At tick 100
 * the client checks the villagers, the translations and the textures, and at tick 140 it saves a
 * screenshot and stops the game. The tick counter and the ready flag are static state shared
 * between those steps, and ready is set from the server task.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client audit: spawns wizard, cleric and banker villagers in front of
 * the player, checks that they reach the client, that the job titles
 * are translated and the profession textures are packaged, then takes
 * a screenshot and stops the game.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class VillagerLookAudit {

    /**
     * Counts client ticks only while a player and a level exist, and holds at 60 until ready is
     * set.
     */
    static int ticks;
    /**
     * Set by the server task once all villagers are spawned and the camera is placed.
     */
    static boolean ready;

    /**
     * A failed check throws, which ends the audit with a FAIL line. A passing check prints a PASS
     * line.
     */
    static void check(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException("TC4_VILLAGER_LOOK FAIL "
                    + what);
        }
        System.out.println("TC4_VILLAGER_LOOK PASS " + what);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        // Boolean.getBoolean reads a JVM system property, so the audit stays off unless it was set
        // at launch.
        if (!Boolean.getBoolean("tc4modern.villagerLookAuditOnly")) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // Holding the counter at 60 keeps the tick-100 checks from running before the server task
        // has finished.
        if (ticks == 60 && !ready) return;
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID playerId = mc.player.getUUID();
        if (ticks == 50) {
            // Changes to the world are queued onto the server thread with execute instead of being
            // made from the client thread.
            server.execute(() -> {
                ServerPlayer p = server.getPlayerList()
                        .getPlayer(playerId);
                ServerLevel sl = p.serverLevel();
                BlockPos base = new BlockPos(64, 200, 64);
                // Spectator mode lets the camera pass through the villagers and the platform, and
                // a day time of 6000 is midday, which gives even light.
                p.setGameMode(GameType.SPECTATOR);
                sl.setDayTime(6000);
                // Lays a 13×13 smooth-stone floor one block below base and clears the four layers
                // of air above it. Flag 3 updates the neighbours and sends the change to clients.
                for (int dx = -6; dx <= 6; dx++)
                    for (int dz = -6; dz <= 6; dz++) {
                        sl.setBlock(base.offset(dx, -1, dz),
                                Blocks.SMOOTH_STONE.defaultBlockState(),
                                3);
                        for (int dy = 0; dy < 4; dy++)
                            sl.setBlock(base.offset(dx, dy, dz),
                                    Blocks.AIR.defaultBlockState(), 3);
                    }
                // Each row holds a profession and a level, and level 5 shows the highest-tier look
                // next to level 1.
                Object[][] spawn = new Object[][]{
                        {VillageContent.WIZARD_PROFESSION.get(), 1},
                        {VillageContent.WIZARD_PROFESSION.get(), 5},
                        {VillagerProfession.CLERIC, 1},
                        {VillageContent.BANKER_PROFESSION.get(), 1},
                        {VillageContent.BANKER_PROFESSION.get(), 5}};
                // With 1.75 spacing, the villagers stand at x = 60.5, 62.25, 64.0, 65.75 and 67.5,
                // centred on the platform.
                for (int i = 0; i < spawn.length; i++) {
                    Villager v = EntityType.VILLAGER.create(sl);
                    v.setVillagerData(v.getVillagerData()
                            .setProfession((VillagerProfession)
                                    spawn[i][0])
                            .setLevel((int) spawn[i][1]));
                    v.setVillagerXp(1);
                    // With no AI the villagers stay where they are placed and do not turn away.
                    v.setNoAi(true);
                    // A yaw of 180 faces north (−Z), toward the camera, which is placed at z − 5.5
                    // with yaw 0 so it looks south.
                    v.moveTo(base.getX() - 3.5 + i * 1.75,
                            base.getY(), base.getZ() + 0.5, 180, 0);
                    // Pin head and body yaw so every villager faces
                    // the camera.
                    v.setYHeadRot(180);
                    v.yBodyRot = 180;
                    // addFreshEntity returns false when the entity is not added to the level, and
                    // that fails the check.
                    check(sl.addFreshEntity(v), "spawned " + spawn[i][0]);
                }
                // Put the camera in front of the row, looking at it.
                p.connection.teleport(base.getX() + 0.5,
                        base.getY() + 1.2, base.getZ() - 5.5, 0, 8);
                // Set last, after the teleport, so the tick counter resumes only when the scene is
                // complete.
                ready = true;
            });
        }
        if (ticks == 100) {
            // List what reached the client, not just the count.
            ArrayList<Villager> found = new ArrayList<>();
            // Reads the client's own entity list, so this check shows the villagers were sent to
            // the client and not only created on the server.
            for (Entity en : mc.level.entitiesForRendering()) {
                if (en instanceof Villager v) found.add(v);
            }
            // Requires exactly five, so any other villager near the player also fails the check.
            // The message lists each villager's profession and position.
            check(found.size() == 5, "five fixture villagers reach the "
                    + "client: " + found.size() + " "
                    + found.stream().map(v -> v.getVillagerData()
                    .getProfession() + "@" + v.blockPosition())
                    .toList() + " player=" + mc.player.blockPosition());
            // The profession screen title is the translated job name.
            check(I18n.exists("entity.minecraft.villager.wizard")
                            && I18n.exists("entity.minecraft.villager.banker"),
                    "job titles translated: "
                            + I18n.get("entity.minecraft.villager.wizard")
                            + " / " + I18n.get("entity.minecraft.villager.banker"));
            // The profession layer textures ship with the mod.
            for (String prof : new String[]{"wizard", "banker"}) {
                // Looks the texture up in the mod's namespace through the client resource manager.
                check(mc.getResourceManager().getResource(AlchemyContent.id(
                        "textures/entity/villager/profession/" + prof
                                + ".png")).isPresent(),
                        prof + " profession layer texture is packaged");
            }
        }
        // Waits 40 ticks after the checks before the screenshot is taken.
        if (ticks == 140) {
            LiquidDeathAudit.shot(mc, "villager-professions.png");
            System.out.println("TC4_VILLAGER_LOOK ALL PASS modern "
                    + "villager professions rendered");
            // Shuts the client down once the screenshot is saved.
            mc.stop();
        }
    }
}

/*
 * Runs a client-side scripted tour, enabled only when the system property
 * tc4modern.entityGalleryShowOnly is true, that spawns every entity type in the tc4modern
 * namespace in pages of five and then stops the game. The client tick handler drives it. At tick
 * 60 it hides the GUI, raises FOV to 90, and moves the player to the overworld in spectator mode.
 * From tick 100, every 50 ticks, it passes the previous page to LiquidDeathAudit.shot and
 * schedules build for the next page on the integrated server thread. build wipes the area, spawns
 * the frozen entities and moves the player to view them.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class EntityGalleryShow {
    /**
     * Fixed world position that the floor, the entities and the camera are all placed relative to.
     */
    static final BlockPos BASE = new BlockPos(720, 121, -260);
    /**
     * Entity types per page; with 12 types, pages 0, 1 and 2 hold 5, 5 and 2.
     */
    static final int PER = 5;
    static int ticks;
    /**
     * -1 means no page has been built yet, so the first 50-tick step has nothing to pass to shot.
     */
    static int page = -1;
    /**
     * Holds the user's FOV so it can be restored before the game stops.
     */
    static int fov = 70;
    static List<EntityType<?>> types;

    /**
     * Filled once, in registry iteration order, so a given page index always maps to the same
     * types.
     */
    static List<EntityType<?>> types() {
        if (types == null) {
            types = new ArrayList<>();
            for (var t : BuiltInRegistries.ENTITY_TYPE)
                if (BuiltInRegistries.ENTITY_TYPE.getKey(t).getNamespace().equals("tc4modern")) types.add(t);
        }
        return types;
    }

    /**
     * Runs on the server thread; tick always calls it through server.execute.
     */
    static void build(ServerPlayer player, int pageIndex) {
        ServerLevel level = player.serverLevel();
        level.setDayTime(6000L);
        // Discarding every non-player entity within 24 blocks of BASE removes the previous page's
        // spawns.
        level.getEntitiesOfClass(net.minecraft.world.entity.Entity.class, new AABB(BASE).inflate(24))
                .stream()
                .filter(entity -> !(entity instanceof Player))
                .forEach(net.minecraft.world.entity.Entity::discard);
        // Clears a 25x15x9 box and lays a smooth stone floor at y-1. Flag 18 is UPDATE_CLIENTS
        // plus UPDATE_KNOWN_SHAPE, so blocks reach clients without neighbour shape updates.
        for (int x = -12; x <= 12; x++) for (int z = -4; z <= 10; z++) for (int y = -1; y < 8; y++)
            level.setBlock(BASE.offset(x, y, z), (y == -1 ? net.minecraft.world.level.block.Blocks.SMOOTH_STONE : net.minecraft.world.level.block.Blocks.AIR).defaultBlockState(), 18);
        var names = new StringBuilder();
        // The second bound trims the last page; with 12 types, page 2 only visits indices 10 and
        // 11.
        for (int i = 0; i < PER && pageIndex * PER + i < types().size(); i++) {
            var t = types().get(pageIndex * PER + i);
            names.append(i).append(':').append(BuiltInRegistries.ENTITY_TYPE.getKey(t).getPath()).append(' ');
            try {
                var e = t.create(level);
                if (e == null) {
                    names.append("(null) ");
                    continue;
                }
                // X offsets run +8.5, +4.5, +0.5, -3.5, -7.5 for i = 0..4, in a row 5.5 blocks
                // along +z. Yaw 180 turns each entity to face -z, toward the camera.
                e.moveTo(BASE.getX()+0.5+8-i*4, BASE.getY(), BASE.getZ()+5.5, 180F, 0F);
                e.setNoGravity(true);
                if (e instanceof Mob mob) { mob.setNoAi(true); mob.setPersistenceRequired(); }
                e.setDeltaMovement(Vec3.ZERO);
                e.setInvulnerable(true);
                level.addFreshEntity(e);
            } catch (RuntimeException ex) {
                names.append("(failed ").append(ex).append(") ");
            }
        }
        System.out.println("TC4_ENTITY_GALLERY page " + pageIndex + " " + names);
        // Places the player 9 blocks in front of the row and 2.5 blocks up, facing +z with a
        // slight downward pitch.
        player.connection.teleport(BASE.getX()+0.5, BASE.getY()+2.5, BASE.getZ()-3.5, 0F, 12F);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.entityGalleryShowOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        ticks++;
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        if (ticks == 60) {
            mc.options.hideGui = true;
            fov = mc.options.fov().get();
            mc.options.fov().set(90);
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                // The player may start in another dimension, so they are moved to the overworld
                // before spectator mode is set.
                if (player.level() != server.overworld())
                    player.teleportTo(server.overworld(), BASE.getX(), BASE.getY(), BASE.getZ(), 0F, 0F);
                player.setGameMode(GameType.SPECTATOR);
            });
        }
        // Fires at ticks 100, 150, 200 and so on, which gives each page 50 ticks after build is
        // scheduled.
        if (ticks >= 100 && (ticks - 100) % 50 == 0) {
            // Must come before page advances, so the file name matches the page currently on
            // screen.
            if (page >= 0) LiquidDeathAudit.shot(mc, "entities-" + page + ".png");
            int next = page + 1;
            // With 12 types, pages 0 to 2 are built and next = 3 ends the run. With no types, it
            // ends at tick 100 without building anything.
            if (next * PER >= types().size()) {
                System.out.println("TC4_ENTITY_GALLERY DONE pages " + next + " types " + types().size());
                mc.options.fov().set(fov);
                mc.options.save();
                mc.stop();
                return;
            }
            page = next;
            server.execute(() -> build(server.getPlayerList().getPlayer(id), next));
        }
    }
}

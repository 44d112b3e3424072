/*
 * Builds a test yard and checks that a golem with core 10 sorts items from a home chest into
 * marked chests that already hold the same item. Ticks on the client schedule server tasks:
 * positioning at 20, setup at 100, progress logs every 100 ticks and the assertions at 500. Setup
 * clears and floors the area, places five chests, seeds the home chest with four item types and
 * each target with one sample, then gives the golem a marker on every non-home chest. Any failed
 * check throws at once, so the checks after it in that task are skipped.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class GolemSortingAudit {
    static final BlockPos BASE = new BlockPos(500, 121, -90);
    /**
     * STONE and DIRT are five blocks east and west, four south; FAR is thirty blocks north; PLAIN
     * is seven south and stays empty.
     */
    static final BlockPos STONE = BASE.offset(5, 0, 4);
    static final BlockPos DIRT = BASE.offset(-5, 0, 4);
    static final BlockPos FAR = BASE.offset(0, 0, -30);
    static final BlockPos PLAIN = BASE.offset(0, 0, 7);
    static int ticks;
    static StrawGolem golem;

    /**
     * Throws before printing, so PASS is logged only for conditions that hold.
     */
    static void check(boolean b, String s) {
        if (!b) throw new IllegalStateException("TC4_SORT FAIL " + s);
        System.out.println("TC4_SORT PASS " + s);
    }

    static ChestBlockEntity chest(ServerPlayer p, BlockPos at) {
        return (ChestBlockEntity) p.serverLevel().getBlockEntity(at);
    }

    /**
     * Sums stack sizes of the item over every slot, so items split across slots count together.
     */
    static int count(ServerPlayer p, BlockPos at, Item item) {
        ChestBlockEntity c = chest(p, at);
        int n = 0;
        for (int i = 0; i < c.getContainerSize(); i++) {
            if (c.getItem(i).is(item)) n += c.getItem(i).getCount();
        }
        return n;
    }

    /**
     * A marker is a tag holding the packed position, the up-face data value and a colour byte.
     */
    static void mark(StrawGolem g, BlockPos pos) {
        CompoundTag m = new CompoundTag();
        m.putLong("pos", pos.asLong());
        m.putByte("side", (byte) Direction.UP.get3DDataValue());
        m.putByte("color", (byte) 0xFFFFFFFF);
        g.markers.add(m);
    }

    static void setup(ServerPlayer p) {
        ServerLevel l = p.serverLevel();
        p.setGameMode(GameType.CREATIVE);
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        p.getInventory().clearContent();
        // Sets midday time.
        l.setDayTime(6_000);
        l.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(40),
                e -> !(e instanceof Player)).forEach(Entity::discard);
        for (int x = -10; x <= 10; x++) {
            // Clears a region 21 wide and 44 deep from x-10 to x+10 and z-33 to z+10, covering FAR
            // at z-30, with a smooth-stone floor one block below BASE.
            for (int z = -33; z <= 10; z++) for (int y = -1; y < 5; y++) {
                l.setBlock(BASE.offset(x, y, z),
                        (y == -1 ? Blocks.SMOOTH_STONE : Blocks.AIR).defaultBlockState(), 3);
            }
        }
        for (BlockPos at : List.of(BASE, STONE, DIRT, FAR, PLAIN)) {
            l.setBlock(at, Blocks.CHEST.defaultBlockState(), 3);
        }
        ChestBlockEntity home = chest(p, BASE);
        home.setItem(0, new ItemStack(Items.COBBLESTONE, 40));
        home.setItem(1, new ItemStack(Items.DIRT, 20));
        home.setItem(2, new ItemStack(Items.DIAMOND, 3));
        home.setItem(3, new ItemStack(Items.OAK_LOG, 5));
        // One sample per target chest is what makes it match; this is why the checks expect 41
        // cobblestone and 21 dirt.
        chest(p, STONE).setItem(0, new ItemStack(Items.COBBLESTONE));
        chest(p, DIRT).setItem(0, new ItemStack(Items.DIRT));
        chest(p, FAR).setItem(0, new ItemStack(Items.OAK_LOG));
        golem = GolemHarvestAudit.golem(p, GolemMaterial.IRON, BASE.above(), 10);
        golem.moveTo(BASE.getX() + 1.5, BASE.getY(), BASE.getZ() + 0.5);
        // The home chest gets no marker; FAR and PLAIN are marked so that range and empty-chest
        // handling are exercised.
        for (BlockPos at : List.of(STONE, DIRT, FAR, PLAIN)) mark(golem, at);
        StrawGolem copy = new StrawGolem(Golemancy.ENTITY.get(), l);
        // Rebuilds a second golem from the first one's item form to check that the core id
        // survives the item round trip.
        copy.restoreItem(golem.asItem());
        check(Golemancy.coreId(new ItemStack(Golemancy.SORTING.get())) == 10 && copy.core() == 10,
                "sorting core is core 10 and survives the bell item");
        p.connection.teleport(BASE.getX() + 0.5, BASE.getY() + 7, BASE.getZ() - 5.5, 0, 50);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.golemSortingAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        ticks++;
        // Respawns the player if the world loaded with them dead, before positioning.
        if (ticks == 10 && mc.player.isDeadOrDying()) mc.player.respawn();
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        if (ticks == 20) server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            p.setGameMode(GameType.CREATIVE);
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            p.connection.teleport(BASE.getX() + 0.5, BASE.getY() + 7, BASE.getZ() - 5.5, 0, 50);
        });
        if (ticks == 100) server.execute(() ->
                setup(server.getPlayerList().getPlayer(id)));
        if (ticks == 120) LiquidDeathAudit.shot(mc, "golem-sorting-working.png");
        // Copies the tick so each queued progress task logs the tick it was scheduled on, not the
        // counter's later value.
        int t = ticks;
        // First fires at 100, queued after that tick's setup task, so setup has already set golem
        // when progress reads it.
        if (ticks > 60 && ticks % 100 == 0) server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            System.out.println("TC4_SORT progress t=" + t
                    + " stone=" + count(p, STONE, Items.COBBLESTONE)
                    + " dirt=" + count(p, DIRT, Items.DIRT)
                    + " carried=" + golem.carried()
                    + " taken=" + GolemSortingGoal.taken
                    + " placed=" + GolemSortingGoal.placed);
        });
        if (ticks == 500) server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // STONE started with one cobblestone, so 41 means all 40 moved and none stayed home.
            check(count(p, STONE, Items.COBBLESTONE) == 41
                            && count(p, BASE, Items.COBBLESTONE) == 0,
                    "all 40 cobblestone sorted into the chest that already held cobblestone");
            check(count(p, DIRT, Items.DIRT) == 21 && count(p, BASE, Items.DIRT) == 0,
                    "all 20 dirt sorted into the dirt chest");
            check(count(p, BASE, Items.DIAMOND) == 3,
                    "diamonds with no matching chest stay home");
            // FAR keeps only its single sample log and the five logs stay home.
            check(count(p, BASE, Items.OAK_LOG) == 5 && count(p, FAR, Items.OAK_LOG) == 1,
                    "log chest beyond range 16 is ignored");
            check(count(p, PLAIN, Items.COBBLESTONE) == 0 && count(p, PLAIN, Items.DIRT) == 0,
                    "empty marked chest receives nothing");
            check(golem.carried().isEmpty(), "golem idle with empty hands");
            System.out.println("TC4_SORT ALL PASS");
        });
        // Closes the game unconditionally after the checks have had time to run.
        if (ticks == 800) mc.stop();
    }
}

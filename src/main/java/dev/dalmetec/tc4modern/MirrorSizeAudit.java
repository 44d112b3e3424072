/*
 * A client-driven audit, switched on by tc4modern.mirrorSizeAuditOnly, asks the server at tick 40
 * to build a fixture around BASE. The fixture has a glowstone-floored cleared area, two paired
 * mirrors four blocks apart, emeralds inserted through the block's item capability, a diamond
 * stack dropped onto the source mirror, and a thaumatorium holding coal. Between ticks 120 and 205
 * the client checks the hand transforms of three items. At 220–240 it opens the thaumatorium after
 * deleting the client's copy of its block entity. At tick 280 the server counts items near the
 * remote mirror. Any failed check throws IllegalStateException; otherwise ALL PASS is printed and
 * the client stops at tick 300.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class MirrorSizeAudit {
    static int ticks;
    /**
     * Fixture origin; prepare clears x and z within ±8 and y from -1 to 4 around it.
     */
    static final BlockPos BASE = new BlockPos(140, 121, -140);
    static MagicMirrors.MirrorEntity source, remote;
    /**
     * Written on the server thread and read on the client thread, hence volatile.
     */
    static volatile boolean prepared, done;
    /**
     * Set by prepare on the server and later passed to Thaumatorium.open at tick 220.
     */
    static ThaumatoriumEntity thaumatorium;

    static void check(boolean condition, String label) {
        if (!condition) throw new IllegalStateException("TC4_MIRROR_SIZE FAIL " + label);
        System.out.println("TC4_MIRROR_SIZE PASS " + label);
    }

    static void prepare(ServerPlayer p) {
        var l = p.serverLevel();
        p.removeAllEffects();
        p.setHealth(p.getMaxHealth());
        p.closeContainer();
        p.getInventory().clearContent();
        p.setGameMode(GameType.CREATIVE);
        // 6000 is midday; the weather call sets 10000 ticks of clear weather with no rain or
        // thunder.
        l.setDayTime(6000);
        l.setWeatherParameters(10000, 0, false, false);
        // A 17×17×6 box whose bottom layer becomes glowstone and the rest air; flag 3 updates
        // neighbors and notifies clients.
        for (int x = -8; x <= 8; x++)
            for (int z = -8; z <= 8; z++)
                for (int y = -1; y <= 4; y++)
                    l.setBlock(BASE.offset(x, y, z), y == -1 ? Blocks.GLOWSTONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
        // Items within 20 blocks are removed so leftovers from an earlier run cannot inflate the
        // counts in finish.
        l.getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(20)).forEach(Entity::discard);
        source = MagicMirrorsAudit.put(l, BASE, false, Direction.UP);
        remote = MagicMirrorsAudit.put(l, BASE.offset(4, 0, 0), false, Direction.UP);
        MagicMirrorsAudit.pair(source, remote);
        var inventory = l.getCapability(Capabilities.ItemHandler.BLOCK, BASE, Direction.UP);
        // insertItem with simulate false returns the remainder, so an empty stack means all three
        // emeralds were accepted.
        check(inventory != null && inventory.insertItem(0, new ItemStack(Items.EMERALD, 3), false).isEmpty(), "registered inventory capability accepts automation insertion");
        // Four diamonds are spawned 1.5 blocks above the source mirror with no motion so they fall
        // straight onto it; the 40-tick pickup delay keeps them from being collected at once.
        var item = new ItemEntity(l, BASE.getX() + 0.5, BASE.getY() + 1.5, BASE.getZ() + 0.5, new ItemStack(Items.DIAMOND, 4));
        item.setDeltaMovement(0, 0, 0);
        item.setPickUpDelay(40);
        l.addFreshEntity(item);
        var machine = BASE.offset(6, 0, 3);
        // Flag 2 sends the change to clients without neighbor updates; the cast assumes the new
        // block entity is a ThaumatoriumEntity.
        l.setBlock(machine, Thaumatorium.BODY.get().defaultBlockState(), 2);
        thaumatorium = (ThaumatoriumEntity) l.getBlockEntity(machine);
        thaumatorium.setItem(0, new ItemStack(Items.COAL, 3));
        // Yaw 180 faces toward negative Z and pitch 30 looks down, from a spot 2.5 east and 4.5
        // south of BASE.
        p.connection.teleport(BASE.getX() + 2.5, BASE.getY() + 1, BASE.getZ() + 4.5, 180, 30);
        prepared = true;
    }

    static void finish(ServerPlayer p) {
        var l = p.serverLevel();
        // Counts are summed across item entities within 2 blocks of the remote mirror, so a stack
        // that split still totals 4.
        int count = l.getEntitiesOfClass(ItemEntity.class, new AABB(remote.getBlockPos()).inflate(2)).stream()
                .filter(i -> i.getItem().is(Items.DIAMOND)).mapToInt(i -> i.getItem().getCount()).sum();
        System.out.println("TC4_MIRROR_SIZE transfer dest=" + count + " sourceQueue=" + source.output + " remoteQueue=" + remote.output);
        int emeralds = l.getEntitiesOfClass(ItemEntity.class, new AABB(remote.getBlockPos()).inflate(2)).stream()
                .filter(i -> i.getItem().is(Items.EMERALD)).mapToInt(i -> i.getItem().getCount()).sum();
        check(emeralds == 3, "automated input arrives as three emeralds");
        check(count == 4, "naturally dropped stack reaches destination and remains there");
        done = true;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        if (!Boolean.getBoolean("tc4modern.mirrorSizeAuditOnly")) return;
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        ticks++;
        var s = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        // A player who died in an earlier session is respawned before the fixture is built.
        if (ticks == 10 && mc.player.isDeadOrDying()) mc.player.respawn();
        if (ticks == 40) s.execute(() -> prepare(s.getPlayerList().getPlayer(id)));
        if (ticks == 100) {
            check(prepared, "fixture ready");
            LiquidDeathAudit.shot(mc, "mirror-real-drop.png");
        }
        String[] names = {"mnemonic_matrix", "alchemical_construct", "node_jar"};
        for (int i = 0; i < names.length; i++) {
            // Item i is checked at ticks 120, 155 and 190 and photographed 15 ticks later; scales
            // must match 0.4 first-person and 0.375 third-person within 0.001.
            if (ticks == 120 + i * 35) {
                var held = new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id(names[i])));
                mc.player.getInventory().setItem(0, held);
                mc.player.getInventory().selected = 0;
                var model = mc.getItemRenderer().getModel(held, mc.level, mc.player, 0);
                check(Math.abs(model.getTransforms().firstPersonRightHand.scale.x() - 0.4F) < 0.001
                        && Math.abs(model.getTransforms().thirdPersonRightHand.scale.x() - 0.375F) < 0.001,
                    "standard hand transforms " + names[i]);
            }
            if (ticks == 135 + i * 35) LiquidDeathAudit.shot(mc, names[i] + "-hand-fixed.png");
        }
        if (ticks == 220) {
            // The client's block entity is removed before the server opens the menu, so the
            // tick-240 checks see 3 coal and a non-null tile only if the menu supplies them
            // itself.
            mc.level.removeBlockEntity(BASE.offset(6, 0, 3));
            s.execute(() -> Thaumatorium.open(s.getPlayerList().getPlayer(id), thaumatorium));
        }
        if (ticks == 240) {
            check(mc.screen instanceof ThaumatoriumClient.Screen && mc.player.containerMenu.getSlot(0).getItem().getCount() == 3,
                    "thaumatorium opens and receives slot contents with client block entity absent");
            check(((ThaumatoriumMenu) mc.player.containerMenu).tile != null, "snapshot supplies missing client tile");
            LiquidDeathAudit.shot(mc, "thaumatorium-missing-client-tile-fixed.png");
        }
        if (ticks == 260) {
            mc.player.closeContainer();
            mc.setScreen(null);
            // Moves the player close to the source mirror and tilts the view 60 degrees down for
            // the tick-275 screenshot.
            s.execute(() -> s.getPlayerList().getPlayer(id).connection.teleport(BASE.getX() + 0.5, BASE.getY() + 0.5, BASE.getZ() + 1.5, 180, 60));
        }
        if (ticks == 275) LiquidDeathAudit.shot(mc, "mirror-linked-close-fixed.png");
        // The server-side count runs at 280 and sets done, which the client checks at 300.
        if (ticks == 280) s.execute(() -> finish(s.getPlayerList().getPlayer(id)));
        if (ticks == 300) {
            check(done, "server transfer completed");
            System.out.println("TC4_MIRROR_SIZE ALL PASS");
            mc.stop();
        }
    }
}

/*
 * Runs a staged visual audit, only when tc4modern.containerVisualAuditOnly is true, counting
 * client ticks once in a world. Tick 60 queues server setup: a cleared pad with an iron golem, all
 * twelve golem cores in the inventory, and an essentia reservoir holding seven aspects in amounts
 * 20 down to 14, with those tags recorded as discovered and goggles worn. Later stages take
 * screenshots and check the client's synced reservoir and GogglesAspectTags.tagscale. The goggles
 * are then taken off and checked, then put back on with the reservoir emptied. Stages reset
 * tagscale to zero so that a later non-zero value can only come from rendering after the reset.
 */
package dev.dalmetec.tc4modern;

import java.util.HashMap;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/** Live client audit for golem core items and reservoir aspect quantity popups. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class ContainerVisualAudit
{
    /**
     * Fixed test site; the reservoir sits three blocks east of the golem, inside the cleared area.
     */
    static final BlockPos BASE = new BlockPos(480, 121, -90);
    static final BlockPos RES = BASE.offset(3, 0, 0);
    /**
     * The aspect at index i gets 20 - i units: AIR 20 down to MAGIC 14.
     */
    static final Aspect[] CONTENTS = {
            Aspect.AIR, Aspect.FIRE, Aspect.WATER, Aspect.EARTH,
            Aspect.ORDER, Aspect.ENTROPY, Aspect.MAGIC
    };
    static int ticks;
    /**
     * Written on the server thread, read on the client thread at tick 160.
     */
    static volatile boolean ready;

    static void check(boolean ok, String what)
    {
        if (!ok) {
            throw new IllegalStateException("TC4_CONTAINER_VISUAL FAIL " + what);
        }
        System.out.println("TC4_CONTAINER_VISUAL PASS " + what);
    }

    /**
     * Places the player north of the block at its floor level, facing +z, pitched so the view line
     * meets the block's centre.
     */
    static void aim(ServerPlayer p, BlockPos block)
    {
        // Stand in front of the block and look down at its centre.
        double standoff = block.equals(RES) ? 4.5 : 2.8;
        // Worked example: with a standing eye height of 1.62 the drop is 1.12, giving about 14
        // degrees at 4.5 blocks and about 21.8 degrees at 2.8.
        float pitch = (float) Math.toDegrees(Math.atan2(
                p.getEyeHeight() - 0.5D, standoff));
        p.connection.teleport(block.getX() + 0.5D,
                block.getY(), block.getZ() + 0.5D - standoff, 0.0F, pitch);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e)
    {
        if (!Boolean.getBoolean("tc4modern.containerVisualAuditOnly")) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        ticks++;
        var server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();

        if (ticks == 1) {
            // A short render distance and narrow view are set once, before any setup.
            mc.options.renderDistance().set(3);
            mc.options.fov().set(30);
        }
        if (ticks == 10) {
            server.execute(() -> {
                var p = server.getPlayerList().getPlayer(id);
                p.setGameMode(GameType.CREATIVE);
                // The player is moved to the site at tick 10, ahead of the tick-60 setup.
                aim(p, BASE);
            });
        }
        if (ticks == 60) {
            server.execute(() -> {
                var p = server.getPlayerList().getPlayer(id);
                ServerLevel l = p.serverLevel();
                p.removeAllEffects();
                p.getInventory().clearContent();
                l.setDayTime(6000L);
                // Stops mob spawning and removes every non-player entity within 12 blocks, so only
                // the test golem is in the shot.
                l.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING)
                        .set(false, server);
                l.getEntitiesOfClass(Entity.class,
                        new AABB(BASE)
                                .inflate(12.0D))
                        .stream().filter(entity -> !(entity instanceof Player))
                        .forEach(Entity::discard);
                // x runs from -5 to 8, so the cleared pad also covers the reservoir at +3.
                for (int x = -5; x <= 8; x++) {
                    for (int z = -5; z <= 5; z++) {
                        for (int y = -1; y <= 3; y++) {
                            l.setBlock(BASE.offset(x, y, z), (y < 0
                                    ? Blocks.STONE : Blocks.AIR)
                                    .defaultBlockState(), 3);
                        }
                    }
                }
                var g = GolemHarvestAudit.golem(
                        p, GolemMaterial.IRON, BASE, 0);
                // Freeze the golem facing the camera.
                g.setNoAi(true);
                // Yaw 180 faces -z, toward the camera that aim places north of BASE.
                g.setYRot(180.0F);
                g.yBodyRot = 180.0F;
                g.setYHeadRot(180.0F);
                g.installUpgrade(0);
                g.installUpgrade(1);
                // Core indices 0 to 11 fill inventory slots 0 to 11, one core each.
                for (int i = 0; i <= 11; i++) {
                    p.getInventory().setItem(i, new ItemStack(
                            Golemancy.core(i)));
                }
                l.setBlock(RES, EssentiaReservoir.BLOCK.get()
                        .defaultBlockState(), 3);
                var res = (EssentiaReservoir.ReservoirEntity)
                        l.getBlockEntity(RES);
                HashMap<String, Integer> known =
                        new HashMap<>();
                // Each tag is stored with value 1 in the discovery map, and the map is then synced
                // with an empty status.
                for (int i = 0; i < CONTENTS.length; i++) {
                    res.addToContainer(CONTENTS[i], 20 - i);
                    known.put(CONTENTS[i].getTag(), 1);
                }
                ResearchKnowledge.discover(p.getPersistentData(),
                        "container_visual_audit", known);
                ThaumometerItem.sync(p, "");
                p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(
                        TC4Modern.GOGGLES.get()));
                p.containerMenu.broadcastChanges();
                aim(p, BASE);
                // Set last, so it implies the whole setup ran.
                ready = true;
            });
        }
        if (ticks == 160) {
            check(ready, "golem cores and mixed reservoir loaded");
            LiquidDeathAudit.shot(mc, "golem-core-chest.png");
            // The inventory screen opens after the world screenshot and is captured at tick 190.
            mc.setScreen(new InventoryScreen(mc.player));
        }
        if (ticks == 190) {
            // Capture the open inventory, then turn to the reservoir.
            LiquidDeathAudit.shot(mc, "golem-core-items.png");
            // A wider view is set for the reservoir shot.
            mc.options.fov().set(55);
            mc.setScreen(null);
            server.execute(() -> aim(server
                    .getPlayerList().getPlayer(id), RES));
            // Cleared here so that the check at tick 250 can only pass if the highlight was drawn
            // after the turn.
            GogglesAspectTags.tagscale = 0.0F;
        }
        if (ticks == 250) {
            var hit = mc.hitResult;
            // The real camera ray must land on the reservoir block, not just be near it.
            check(hit instanceof BlockHitResult b &&
                    b.getBlockPos().equals(RES), "actual camera ray hits reservoir");
            var res = (EssentiaReservoir.ReservoirEntity)
                    mc.level.getBlockEntity(RES);
            check(res != null && res.essentia.size() == 7,
                    "all seven aspect amounts synced to client");
            AspectList shown = GogglesAspectTags.aspects(res);
            check(shown != null && shown.size() == 7,
                    "reservoir included in goggles container lookup");
            for (int i = 0; i < CONTENTS.length; i++) {
                // Each aspect must show exactly 20 - i, for example EARTH at index 3 shows 17.
                check(shown.getAmount(CONTENTS[i]) == 20 - i,
                        "exact quantity for " + CONTENTS[i].getTag());
            }
            check(GogglesAspectTags.tagscale > 0.05,
                    "actual goggles highlight renders mixed aspect rows");
            LiquidDeathAudit.shot(mc, "reservoir-goggles-on.png");
            server.execute(() -> {
                var p = server.getPlayerList().getPlayer(id);
                p.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
                p.inventoryMenu.broadcastChanges();
                // Slot 5 of container 0 is the helmet slot in the player inventory menu; the
                // explicit packet pushes the emptied head slot to the client.
                p.connection.send(new ClientboundContainerSetSlotPacket(0,
                        p.inventoryMenu.incrementStateId(), 5,
                        p.getItemBySlot(EquipmentSlot.HEAD)));
            });
            GogglesAspectTags.tagscale = 0.0F;
        }
        if (ticks == 270) {
            // The client copy is also cleared directly, so the next render has no goggles whether
            // or not the packet has arrived.
            mc.player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            GogglesAspectTags.tagscale = 0.0F;
        }
        if (ticks == 290) {
            check(GogglesAspectTags.tagscale == 0.0F,
                    "no aspect popup without goggles");
            LiquidDeathAudit.shot(mc, "reservoir-goggles-off.png");
            server.execute(() -> {
                var p = server.getPlayerList().getPlayer(id);
                p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(
                        TC4Modern.GOGGLES.get()));
                var r = (EssentiaReservoir.ReservoirEntity)
                        p.serverLevel().getBlockEntity(RES);
                // A new empty AspectList replaces the contents, and sync sends that empty state to
                // clients.
                r.essentia = new AspectList();
                r.sync();
                p.inventoryMenu.broadcastChanges();
                p.connection.send(new ClientboundContainerSetSlotPacket(0,
                        p.inventoryMenu.incrementStateId(), 5,
                        p.getItemBySlot(EquipmentSlot.HEAD)));
            });
            GogglesAspectTags.tagscale = 0.0F;
        }
        if (ticks == 310) {
            // Goggles are put back on the client at once, so any remaining popup would come from
            // stale contents and not from a missing helmet.
            mc.player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(
                    TC4Modern.GOGGLES.get()));
            var res = (EssentiaReservoir.ReservoirEntity)
                    mc.level.getBlockEntity(RES);
            check(res.essentia.size() == 0, "empty contents packet received");
            GogglesAspectTags.tagscale = 0.0F;
        }
        if (ticks == 330) {
            var res = (EssentiaReservoir.ReservoirEntity)
                    mc.level.getBlockEntity(RES);
            // With goggles worn and zero aspects, tagscale must stay at the zero set at tick 310.
            check(res.essentia.size() == 0 &&
                            GogglesAspectTags.tagscale == 0.0F,
                    "empty reservoir syncs and has no stale aspect popup");
            System.out.println("TC4_CONTAINER_VISUAL ALL PASS");
            // Stops the client after the final success line.
            mc.stop();
        }
    }
}

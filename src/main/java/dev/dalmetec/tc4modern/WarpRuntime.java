/*
 * Drives warp events on the server. On each player tick, WarpEventRoll decides whether a check is
 * due. check loads warp, gathers the baubles gear, and rolls. When an event triggers, it notifies
 * the client, applies the selected event plan and tries research unlocks; it then always syncs
 * temporary warp. mist spawns eldritch guardians around the player. checks and events are static
 * counters shared by all players.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "tc4modern")
public final class WarpRuntime {
    /**
     * Incremented once per check and once per triggered event, across all players.
     */
    static int checks;
    static int events;

    @SubscribeEvent
    static void tick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer p
                && WarpEventRoll.due(p.tickCount, WarpConfig.wussMode(), p.hasEffect(WarpEffects.WARP_WARD)))
            check(p);
    }

    static WarpEventRoll.Result check(ServerPlayer p) {
        checks++;
        var state = PlayerWarp.load(p);
        // Read before any event is applied, so the research unlocks see the warp values from
        // before the event.
        var perm = state.get(WarpState.Kind.PERMANENT);
        var sticky = state.get(WarpState.Kind.STICKY);
        var slots = BaublesInventory.of(p);
        var gear = new ArrayList<ItemStack>();
        // Empty slots are included as stacks, so WarpGear.total receives one entry per slot.
        for (var i = 0; i < slots.getContainerSize(); i++)
            gear.add(slots.getItem(i));
        var roll = WarpEventRoll.check(p, WarpGear.total(p, gear), p.level().random::nextInt);
        if (roll.triggered()) {
            events++;
            PacketDistributor.sendToPlayer(p, new WarpMiscPayload(0));
            // An event plan that the application cannot handle aborts this tick with an exception
            // instead of being skipped.
            if (!WarpEventApplication.apply(p, WarpEventPlan.select(roll.effect(), roll.strength())))
                throw new IllegalStateException("Unhandled original warp event " + roll.effect());
            WarpEventApplication.unlockResearch(p, perm, sticky);
        }
        // Warp is reloaded because the event may have changed temporary warp; the kind is sent as
        // its ordinal, 2, which the receiver validates.
        PacketDistributor.sendToPlayer(p, new WarpSyncPayload(PlayerWarp.load(p).get(WarpState.Kind.TEMPORARY), WarpState.Kind.TEMPORARY.ordinal()));
        return roll;
    }

    static int mist(ServerPlayer p, int count) {
        PacketDistributor.sendToPlayer(p, new WarpMiscPayload(1));
        var l = p.serverLevel();
        var spawned = 0;
        // At most 8 guardians, each with up to 50 placement attempts.
        for (var i = 0; i < Math.min(8, count); i++) {
            var g = new EldritchGuardian(WarpEntities.ELDRITCH_GUARDIAN.get(), l);
            for (var a = 0; a < 50; a++) {
                // Each axis offset is 7 to 24 multiplied by -1, 0 or 1, e.g. 13 * -1 = -13; a 0
                // keeps the player's coordinate on that axis.
                var x = Mth.floor(p.getX()) + Mth.nextInt(l.random, 7, 24) * Mth.nextInt(l.random, -1, 1);
                var y = Mth.floor(p.getY()) + Mth.nextInt(l.random, 7, 24) * Mth.nextInt(l.random, -1, 1);
                var z = Mth.floor(p.getZ()) + Mth.nextInt(l.random, 7, 24) * Mth.nextInt(l.random, -1, 1);
                var floor = new BlockPos(x, y - 1, z);
                if (WarpSpiderSpawns.supportsSpider(l.getBlockState(floor), l, floor)) {
                    g.setPos(x, y, z);
                    if (l.isUnobstructed(g) && l.noCollision(g) && !l.containsAnyLiquid(g.getBoundingBox())) {
                        g.setTarget(p);
                        if (l.addFreshEntity(g))
                            spawned++;
                        // The loop stops at the first valid spot even if addFreshEntity rejects
                        // the guardian, so each guardian is added at most once.
                        break;
                    }
                }
            }
        }
        // The count of guardians actually added, which can be less than min(8, count).
        return spawned;
    }
}

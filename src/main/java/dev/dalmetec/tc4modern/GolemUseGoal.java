package dev.dalmetec.tc4modern;

import com.mojang.authlib.GameProfile;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

// The use core's goal: fetch filtered items from home, click marked blocks through a fake player
// (flag 1: target empty spaces, flag 2: left click, flag 4: sneak), and return what is left home.
final class GolemUseGoal extends Goal {
    record Target(BlockPos pos, Direction side) {}

    /**
     * Name-based UUID, so every click reuses the same fake player identity.
     */
    static final GameProfile PROFILE = new GameProfile(UUID.nameUUIDFromBytes("FakeThaumcraftGolem".getBytes()),
            "FakeThaumcraftGolem");
    final StrawGolem g;
    Target target;
    int count;
    int nextTick;
    /**
     * Static counters shared by all use golems, printed by the audit.
     */
    static int clicks;
    static int taken;
    static int returned;

    GolemUseGoal(StrawGolem g) {
        this.g = g;
        setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    boolean toggle(int bit) {
        return (g.useFlags() & bit) != 0;
    }

    @Override
    public boolean canUse() {
        return g.core() == 8 && g.working();
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void stop() {
        g.getNavigation().stop();
        target = null;
    }

    IItemHandler home() {
        // Home inventory is the block behind the home position, queried from homeFace; null means
        // the golem works homeless.
        return g.level().getCapability(Capabilities.ItemHandler.BLOCK, g.home.relative(g.homeFace.getOpposite()), g.homeFace);
    }

    boolean nearHome() {
        // Squared distance: within about 2.24 blocks of the home block's center.
        return g.distanceToSqr(g.home.getX() + 0.5, g.home.getY() + 0.5, g.home.getZ() + 0.5) <= 5;
    }

    // Filters that found no marked space to work on are skipped until their ignore-delay runs out.
    final Map<ItemStack, Long> timeout = new HashMap<>();

    boolean onTimeout(ItemStack s) {
        long now = System.currentTimeMillis();
        timeout.entrySet().removeIf(e -> e.getValue() <= now);
        return timeout.keySet().stream().anyMatch(k -> g.matches(k, s));
    }

    // First marked space the stack may work on: empty with flag 1, occupied without it, and the
    // face it is clicked from must be clear.
    Target find(ItemStack stack) {
        // Marker order decides priority: the first usable space wins; spaces in unloaded chunks
        // are skipped.
        for (Tag value : g.markers) {
            var m = (CompoundTag) value;
            BlockPos pos = BlockPos.of(m.getLong("pos"));
            if (!g.level().hasChunkAt(pos) || !g.colorAllows(stack, m.getByte("color"))) continue;
            Direction side = Direction.from3DDataValue(m.getByte("side"));
            if (toggle(1) == g.level().isEmptyBlock(pos) && g.level().isEmptyBlock(pos.relative(side)))
                return new Target(pos, side);
        }
        return null;
    }

    @Override
    public void tick() {
        var home = home();
        // Empty-handed with a home: walk home and take a stack matching a filter that has work waiting.
        if (home != null && g.carried().isEmpty()) {
            if (!nearHome()) {
                // Re-paths every 10 ticks or once the previous path ends, instead of every tick.
                if (g.tickCount % 10 == 0 || g.getNavigation().isDone())
                    g.getNavigation().moveTo(g.home.getX() + 0.5, g.home.getY(), g.home.getZ() + 0.5, 1.0);
                return;
            }
            if (g.tickCount % GolemConfig.delay() != 0) return;
            for (int f = 0; f < g.filterCount(); f++) {
                ItemStack filter = g.filters.getItem(f);
                if (filter.isEmpty() || onTimeout(filter)) continue;
                // No marked space for this filter: ignore it for a while.
                if (find(filter) == null) {
                    // One-item copy as the key, so later changes to the filter stack do not alter
                    // the entry.
                    timeout.put(filter.copyWithCount(1), System.currentTimeMillis() + GolemConfig.ignoreDelay());
                    continue;
                }
                for (int i = 0; i < home.getSlots(); i++)
                    if (g.matches(filter, home.getStackInSlot(i))) {
                        // Takes at most carryLimit from the first matching slot, then stops after
                        // a single take.
                        var got = home.extractItem(i, g.carryLimit(), false);
                        if (!got.isEmpty()) {
                            g.carried(got);
                            g.act();
                            GolemChests.interact(g.level(), g.home.relative(g.homeFace.getOpposite()));
                            taken++;
                            return;
                        }
                    }
            }
            return;
        }
        // Work: get close enough that the click lands, then click.
        if (target == null) {
            // At home, carried items with no marked space left, or no longer accepted, go back into the chest.
            if (home != null && nearHome() && g.tickCount % GolemConfig.delay() == 0
                    && (find(g.carried()) == null || !g.accepts(g.carried()))) {
                var left = ItemHandlerHelper.insertItemStacked(home, g.carried().copy(), false);
                // Counts as returned only if the chest accepted something; with a full chest the
                // golem keeps carrying.
                if (left.getCount() != g.carried().getCount()) {
                    g.carried(left);
                    g.act();
                    GolemChests.interact(g.level(), g.home.relative(g.homeFace.getOpposite()));
                    returned++;
                }
                return;
            }
            if (g.tickCount < nextTick || !g.getNavigation().isDone()) return;
            // Early on the wait is longer, at tickCount 1 it is 3 * 4 = 12 ticks; from tickCount 4
            // on it is 3 ticks.
            nextTick = g.tickCount + 3 * Math.max(1, 5 - g.tickCount);
            target = find(g.carried());
            if (target == null) {
                // No work left: drift back within √3 blocks of home.
                if (g.distanceToSqr(g.home.getX() + 0.5, g.home.getY() + 0.5, g.home.getZ() + 0.5) >= 3)
                    g.getNavigation().moveTo(g.home.getX() + 0.5, g.home.getY(), g.home.getZ() + 0.5, 1.0);
                return;
            }
            // Ticks it keeps at the job before giving up.
            count = 200;
            g.getNavigation().moveTo(target.pos().getX() + 0.5, target.pos().getY() + 0.5,
                    target.pos().getZ() + 0.5, 1.0);
            return;
        }
        boolean wantingAir = toggle(1);
        // Work lasts while the space still has the wanted state and count lasts; a placed or
        // broken block ends it, so does running out of ticks.
        if (wantingAir == g.level().isEmptyBlock(target.pos()) && count-- > 0) {
            g.getLookControl().setLookAt(target.pos().getX() + 0.5, target.pos().getY() + 0.5, target.pos().getZ() + 0.5, 30, 30);
            // Within two blocks of the target's center it clicks, otherwise it keeps walking.
            if (g.distanceToSqr(target.pos().getX() + 0.5, target.pos().getY() + 0.5, target.pos().getZ() + 0.5) <= 4)
                click();
            else if (g.getNavigation().isDone())
                g.getNavigation().moveTo(target.pos().getX() + 0.5, target.pos().getY() + 0.5, target.pos().getZ() + 0.5, 1.0);
            return;
        }
        target = null;
        g.getNavigation().stop();
    }

    void click() {
        // Clicks only run on the server; elsewhere the target is dropped.
        if (!(g.level() instanceof ServerLevel level)) {
            target = null;
            return;
        }
        // A golem with a home only works with something in hand.
        if (home() != null && g.carried().isEmpty()) {
            target = null;
            return;
        }
        // Fake player prepared fresh for each click: emptied, posed at the golem, holding a copy
        // of the carried stack.
        FakePlayer f = FakePlayerFactory.get(level, PROFILE);
        f.getInventory().clearContent();
        f.moveTo(g.getX(), g.getY(), g.getZ(), g.getYRot(), g.getXRot());
        f.setItemInHand(InteractionHand.MAIN_HAND, g.carried().copy());
        f.setShiftKeyDown(toggle(4));
        // An empty target is clicked on the block it rests against.
        BlockPos at = level.isEmptyBlock(target.pos()) ? target.pos().relative(target.side().getOpposite()) : target.pos();
        Direction side = target.side();
        try {
            if (toggle(2)) {
                g.act();
                // Height limit passed is the level's max build height; sequence number 0.
                f.gameMode.handleBlockBreakAction(at, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                        side, level.getMaxBuildHeight(), 0);
            } else {
                // Right click on the marked face of the block.
                var hit = new BlockHitResult(Vec3.atCenterOf(at)
                        .add(Vec3.atLowerCornerOf(side.getNormal()).scale(0.5)), side, at, false);
                if (f.gameMode.useItemOn(f, level, f.getMainHandItem(), InteractionHand.MAIN_HAND, hit).consumesAction())
                    g.act();
            }
            clicks++;
            // What is left in hand after the click, one sapling fewer after a planting, becomes
            // the golem's new load.
            ItemStack held = f.getMainHandItem().copy();
            f.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Anything the click left in the inventory goes into empty hands; the rest drops at the golem.
            for (int i = 0; i < f.getInventory().getContainerSize(); i++) {
                ItemStack s = f.getInventory().getItem(i);
                if (s.isEmpty()) continue;
                if (held.isEmpty()) held = s.copy();
                else g.spawnAtLocation(s.copy(), 0.5f);
                f.getInventory().setItem(i, ItemStack.EMPTY);
            }
            g.carried(held);
        } finally {
            // Always reset, even if the click throws, so the shared fake player holds nothing and
            // does not sneak on the next use.
            f.setShiftKeyDown(false);
            f.getInventory().clearContent();
            target = null;
            g.getNavigation().stop();
        }
    }
}

/*
 * While the goal runs, tick picks a phase by whether the golem carries anything. Empty-handed, it
 * walks to its home position and, on ticks that are a multiple of the configured delay, takes one
 * accepted stack from the home container that has a destination. While carrying, it recomputes the
 * destination every tick and then either walks there and inserts every fifth tick or goes home to
 * put the items back. Items with no destination go into a timeout map so that later scans skip
 * them, and the static counters are shared by every instance.
 */
package dev.dalmetec.tc4modern;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

// Sorting logic: the golem takes items from its home container to the nearest marked
// container that already holds a matching item, or brings carried items back home
// when no such container can take them.
final class GolemSortingGoal extends Goal {
    record Target(BlockPos pos, Direction side) {}

    final StrawGolem g;
    /**
     * Keys are one-item copies of stacks that had no destination, and values are wall-clock expiry
     * times in milliseconds; lookups compare item and components, so counts are ignored.
     */
    final Map<ItemStack, Long> timeout = new HashMap<>();
    static int taken;
    static int placed;
    static int returned;

    GolemSortingGoal(StrawGolem g) {
        this.g = g;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // canContinueToUse reuses this check, so the goal ends as soon as it fails and stop halts
        // navigation.
        return g.core() == 10 && g.working();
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
    }

    IItemHandler inventory(BlockPos p, Direction face) {
        return g.level().getCapability(Capabilities.ItemHandler.BLOCK, p, face);
    }

    BlockPos homeContainer() {
        // The container is one step from home against homeFace, so with homeFace UP it is the
        // block below home.
        return g.home.relative(g.homeFace.getOpposite());
    }

    boolean onTimeout(ItemStack s) {
        long now = System.currentTimeMillis();
        // Expired entries are purged on every check, and nothing else removes them.
        timeout.entrySet().removeIf(e -> e.getValue() <= now);
        return timeout.keySet().stream().anyMatch(k -> ItemStack.isSameItemSameComponents(k, s));
    }

    static boolean contains(IItemHandler inv, ItemStack s, StrawGolem g) {
        for (int i = 0; i < inv.getSlots(); i++) {
            if (g.matches(s, inv.getStackInSlot(i))) return true;
        }
        return false;
    }

    Target destination(ItemStack s) {
        Target best = null;
        double bd = Double.MAX_VALUE;
        // The range is squared to match distanceToSqr, so a range of 8 allows 64.
        double range = (double) g.range() * g.range();
        for (Tag t : g.markers) {
            CompoundTag tag = (CompoundTag) t;
            BlockPos p = BlockPos.of(tag.getLong("pos"));
            // The home container is skipped so items are never sorted back into their source, and
            // unloaded chunks are skipped before any capability lookup.
            if (p.equals(homeContainer()) || !g.level().hasChunkAt(p)) continue;
            Direction d = Direction.from3DDataValue(tag.getByte("side"));
            IItemHandler inv = inventory(p, d);
            if (inv == null) continue;
            double dist = g.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
            // The dist >= bd test keeps the nearest container, and on a tie the earlier marker
            // wins.
            if (dist >= bd || dist > range || !contains(inv, s, g)) continue;
            // The simulated insert of a copy counts the container only if at least one item would
            // fit.
            if (ItemHandlerHelper.insertItemStacked(inv, s.copy(), true).getCount() != s.getCount()) {
                best = new Target(p, d);
                bd = dist;
            }
        }
        return best;
    }

    boolean near(BlockPos p, double sq) {
        return g.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) < sq;
    }

    void walk(BlockPos p) {
        // The path is refreshed every 10 ticks or once it ends, not on every tick.
        if (g.tickCount % 10 == 0 || g.getNavigation().isDone()) {
            g.getNavigation().moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 1.0);
        }
    }

    @Override
    public void tick() {
        IItemHandler home = inventory(homeContainer(), g.homeFace);
        if (g.carried().isEmpty()) {
            // A squared distance of 5.01 is about 2.24 blocks.
            if (!near(g.home, 5.01)) {
                walk(g.home);
            } else if (home != null && g.tickCount % GolemConfig.delay() == 0) {
                for (int i = 0; i < home.getSlots(); i++) {
                    ItemStack s = home.getStackInSlot(i);
                    if (s.isEmpty() || !g.accepts(s) || onTimeout(s)) continue;
                    // With no destination, the item is put on timeout so that scans skip it until
                    // ignoreDelay milliseconds pass.
                    if (destination(s) == null) {
                        timeout.put(s.copyWithCount(1), System.currentTimeMillis() + GolemConfig.ignoreDelay());
                        continue;
                    }
                    // This takes at most min(carryLimit, max stack size), and the break below
                    // limits each trip to one stack.
                    ItemStack got = home.extractItem(i, Math.min(g.carryLimit(), s.getMaxStackSize()), false);
                    if (!got.isEmpty()) {
                        g.carried(got);
                        g.act();
                        GolemChests.interact(g.level(), homeContainer());
                        g.getNavigation().stop();
                        taken++;
                        break;
                    }
                }
            }
        } else {
            // Because this is recomputed each tick, a target that fills up makes the golem
            // retarget or head home.
            Target target = destination(g.carried());
            if (target == null) {
                if (!near(g.home, 5.01)) {
                    walk(g.home);
                } else if (home != null && g.tickCount % GolemConfig.delay() == 0) {
                    // Whatever home cannot take stays carried and is retried on later delay ticks.
                    ItemStack left = ItemHandlerHelper.insertItemStacked(home, g.carried().copy(), false);
                    if (left.getCount() != g.carried().getCount()) {
                        g.carried(left);
                        g.act();
                        GolemChests.interact(g.level(), homeContainer());
                        returned++;
                    }
                }
            } else if (!near(target.pos(), 4.0)) {
                // The golem walks to the block on the marked side, while reach is judged against
                // the container, within 2 blocks (4.0 squared).
                walk(target.pos().relative(target.side()));
            } else {
                g.getNavigation().stop();
                g.getLookControl().setLookAt(target.pos().getX() + 0.5, target.pos().getY() + 0.5, target.pos().getZ() + 0.5);
                // Inserts happen every fifth tick, and a partial insert leaves the remainder
                // carried.
                if (g.tickCount % 5 == 0) {
                    IItemHandler inv = inventory(target.pos(), target.side());
                    if (inv == null) return;
                    ItemStack left = ItemHandlerHelper.insertItemStacked(inv, g.carried().copy(), false);
                    if (left.getCount() != g.carried().getCount()) {
                        g.carried(left);
                        g.act();
                        GolemChests.interact(g.level(), target.pos());
                        placed++;
                    }
                }
            }
        }
    }
}

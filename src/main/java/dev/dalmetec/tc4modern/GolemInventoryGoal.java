/*
 * Moves items between the home inventory and marked blocks for golems with core 0 or 1, using
 * NeoForge item handler capabilities. With core 0 the golem pulls filtered items from marked
 * inventories and carries them home. With core 1 it takes accepted items from home and delivers
 * them to the nearest marker that can hold them. tick picks the phase from the core and whether
 * the golem is carrying, and gates most actions to ticks that are multiples of
 * GolemConfig.delay(). Items with no destination are stored in the timeout map and skipped for a
 * wall-clock delay. Core 1 golems carry such items back home.
 */
package dev.dalmetec.tc4modern;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/** Moves items between the home inventory block and marked inventories, using NeoForge item handlers. */
final class GolemInventoryGoal extends Goal {
    final StrawGolem golem;
    /**
     * A marked block and the face whose handler is used.
     */
    record Target(BlockPos pos, Direction side) {}

    /** Items without a destination, with the time until which they are ignored. */
    final java.util.Map<ItemStack, Long> timeout = new java.util.HashMap<>();

    /** The carried item has no destination and goes back home. */
    boolean returning;
    /** Number of times carried items were put back into the home inventory. */
    static int returned;
    /** Marker color meaning no color restriction in extract. */
    static final int ANY_MARKER = Integer.MIN_VALUE;

    GolemInventoryGoal(StrawGolem golem) {
        this.golem = golem;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // The goal has no delay gate of its own and keeps running as long as this holds.
        return golem.working() && (golem.core() == 0 || golem.core() == 1);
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
        golem.getNavigation().stop();
    }

    /**
     * Returns null when the block offers no item handler on that face.
     */
    IItemHandler inventory(BlockPos pos, Direction face) {
        return golem.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, face);
    }

    BlockPos home() {
        // The home inventory is the block one step from home in the homeFace direction.
        return golem.home.relative(golem.homeFace.getOpposite());
    }

    /** Drops expired entries, then tells whether the stack is still ignored. */
    boolean onTimeout(ItemStack stack) {
        // Expired entries are removed first, so a stack becomes eligible again after the delay.
        long now = System.currentTimeMillis();
        timeout.entrySet().removeIf(e -> e.getValue() <= now);
        return timeout.keySet().stream().anyMatch(t -> golem.matches(t, stack));
    }

    /** Ignores items like the stack for the configured delay; always returns true. */
    boolean ignore(ItemStack stack) {
        // Returns true so it can sit inside the && expression in tick.
        timeout.put(stack.copyWithCount(1), System.currentTimeMillis() + GolemConfig.ignoreDelay());
        return true;
    }

    /** How many of the filter item the home inventory still lacks. */
    int needed(ItemStack sample, IItemHandler home) {
        // With fillAny set, the full carry limit is wanted. Otherwise it is the filter count minus
        // matching items at home. For example, filter 16 with 10 at home gives 6, and a null home
        // gives 16.
        if (golem.fillAny) return golem.carryLimit();
        int need = sample.getCount();
        if (home != null) {
            for (int i = 0; i < home.getSlots(); i++) {
                if (golem.matches(sample, home.getStackInSlot(i))) {
                    need -= home.getStackInSlot(i).getCount();
                }
            }
        }
        return Math.max(0, need);
    }

    /** Extracts (or simulates extracting) the first wanted stack from the inventory. */
    ItemStack extract(IItemHandler from, IItemHandler home, boolean simulate) {
        return extract(from, home, simulate, ANY_MARKER);
    }

    /** As above, limited to stacks the marker color allows. */
    ItemStack extract(IItemHandler from, IItemHandler home, boolean simulate, int color) {
        // The first slot that yields a non-empty extraction wins, capped at carryLimit.
        if (from == null) return ItemStack.EMPTY;
        for (int i = 0; i < from.getSlots(); i++) {
            ItemStack stack = from.getStackInSlot(i);
            // Because && binds tighter than ||, a slot is skipped when empty, or when a color was
            // given and it does not allow the stack.
            if (stack.isEmpty() || color != ANY_MARKER && !golem.colorAllows(stack, color)) continue;
            int take = 0;
            // Core 1 takes the full carry limit of accepted items. Other cores take the largest
            // shortfall among matching filters.
            if (golem.core() == 1) {
                if (golem.accepts(stack)) take = golem.carryLimit();
            } else {
                for (int s = 0; s < golem.filterCount(); s++) {
                    ItemStack filter = golem.filters.getItem(s);
                    if (!filter.isEmpty() && golem.matches(filter, stack))
                        take = Math.max(take, needed(filter, home));
                }
            }
            if (take <= 0) continue;
            ItemStack got = from.extractItem(i, Math.min(take, golem.carryLimit()), simulate);
            if (!got.isEmpty()) return got;
        }
        return ItemStack.EMPTY;
    }

    /** Closest marker in range that can take at least one item; inventories beat plain blocks. */
    Target destination(ItemStack load) {
        Target best = null;
        double bestDist = Double.MAX_VALUE;
        boolean bestContainer = false;
        // Each marker is a compound tag with a packed pos, a side byte and a color byte.
        for (Tag t : golem.markers) {
            CompoundTag mark = (CompoundTag) t;
            BlockPos pos = BlockPos.of(mark.getLong("pos"));
            if (pos.equals(home()) || !golem.level().hasChunkAt(pos)) continue;
            Direction side = Direction.from3DDataValue(mark.getByte("side"));
            if (!golem.colorAllows(load, mark.getByte("color"))) continue;
            IItemHandler inv = inventory(pos, side);
            double dist = golem.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            //only markers within the golem's range
            if (dist > golem.range() * golem.range()) continue;
            // A marker with no handler always fits, since deposit then drops the items. A handler
            // fits if a simulated insert takes at least one item.
            boolean fits = inv == null
                    || ItemHandlerHelper.insertItemStacked(inv, load.copy(), true).getCount() < load.getCount();
            if (!fits) continue;
            //an inventory beats a plain block regardless of distance
            if (inv != null && !bestContainer || (inv != null) == bestContainer && dist < bestDist) {
                best = new Target(pos, side);
                bestDist = dist;
                bestContainer = inv != null;
            }
        }
        return best;
    }

    ItemStack take(IItemHandler home) {
        if (home == null) return ItemStack.EMPTY;
        for (int i = 0; i < home.getSlots(); i++) {
            ItemStack stack = home.getStackInSlot(i);
            if (stack.isEmpty() || !golem.accepts(stack) || onTimeout(stack)) continue;
            // The destination is tested with at most carryLimit items, the amount that would
            // actually be taken.
            if (destination(stack.copyWithCount(Math.min(stack.getCount(), golem.carryLimit()))) == null) {
                //no destination: ignore it for a while
                ignore(stack);
                continue;
            }
            // Extraction is real here; the remainder stays in the home slot.
            ItemStack got = home.extractItem(i, golem.carryLimit(), false);
            if (!got.isEmpty()) return got;
        }
        return ItemStack.EMPTY;
    }

    boolean approach(BlockPos pos) {
        // Within 2 blocks of the centre the golem stops; otherwise the move is reissued every 10
        // ticks.
        if (golem.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < 4.0) {
            golem.getNavigation().stop();
            return true;
        }
        if (golem.tickCount % 10 == 0)
            golem.getNavigation().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 1.0);
        return false;
    }

    void deposit(IItemHandler inv, BlockPos at) {
        if (golem.tickCount % GolemConfig.delay() != 0) return;
        // With no handler at the target, the carried stack is dropped there.
        if (inv == null) {
            golem.dropCarried();
            golem.act();
            return;
        }
        // Insertion works on a copy, and carried is updated only when at least one item went in.
        ItemStack remainder = ItemHandlerHelper.insertItemStacked(inv, golem.carried().copy(), false);
        if (remainder.getCount() != golem.carried().getCount()) {
            golem.carried(remainder);
            golem.act();
            GolemChests.interact(golem.level(), at);
        }
    }

    /** Puts the carried stack back into the home inventory as far as it fits. */
    void replace(IItemHandler home) {
        if (home == null) return;
        // Only what fits goes back; any leftover stays carried.
        ItemStack left = ItemHandlerHelper.insertItemStacked(home, golem.carried().copy(), false);
        if (left.getCount() != golem.carried().getCount()) {
            golem.carried(left);
            golem.act();
            GolemChests.interact(golem.level(), home());
            returned++;
        }
    }

    @Override
    public void tick() {
        IItemHandler homeInv = inventory(home(), golem.homeFace);
        // Core 0: anything carried is taken home before another pickup.
        if (golem.core() == 0 && !golem.carried().isEmpty()) {
            if (approach(golem.home)) deposit(homeInv, home());
            return;
        }
        // Core 1 with empty hands clears returning and takes a new load at home.
        if (golem.core() == 1 && golem.carried().isEmpty()) {
            returning = false;
            if (approach(golem.home) && golem.tickCount % GolemConfig.delay() == 0) {
                ItemStack got = take(homeInv);
                if (!got.isEmpty()) {
                    golem.carried(got);
                    golem.act();
                    GolemChests.interact(golem.level(), home());
                }
            }
            return;
        }
        //a carried item without a destination goes back home
        if (golem.core() == 1) {
            if (golem.tickCount % GolemConfig.delay() == 0)
                returning = onTimeout(golem.carried()) || destination(golem.carried()) == null && ignore(golem.carried());
            if (returning) {
                if (approach(golem.home) && golem.tickCount % GolemConfig.delay() == 0) replace(homeInv);
                return;
            }
        }
        if (golem.tickCount % GolemConfig.delay() != 0) return;
        BlockPos best = null;
        Direction bestSide = null;
        // Stays -1 for core 1, where extraction and color filtering are not used.
        int bestColor = -1;
        if (golem.core() == 1) {
            Target t = destination(golem.carried());
            if (t != null) {
                best = t.pos();
                bestSide = t.side();
            }
        } else {
            double bestDist = Double.MAX_VALUE;
            // Core 0 picks the nearest marked inventory in range whose simulated extraction, under
            // its marker color, yields something.
            for (Tag t : golem.markers) {
                CompoundTag m = (CompoundTag) t;
                BlockPos pos = BlockPos.of(m.getLong("pos"));
                if (pos.equals(home()) || !golem.level().hasChunkAt(pos)) continue;
                Direction side = Direction.from3DDataValue(m.getByte("side"));
                IItemHandler inv = inventory(pos, side);
                double dist = golem.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
                if (dist > golem.range() * golem.range()) continue;
                if (inv != null && dist < bestDist && !extract(inv, homeInv, true, m.getByte("color")).isEmpty()) {
                    best = pos;
                    bestSide = side;
                    bestDist = dist;
                    bestColor = m.getByte("color");
                }
            }
        }
        // The golem stands at the block in front of the marked face. Since this runs only on delay
        // ticks, the move inside approach goes out only when the tick count is a multiple of both
        // the delay and 10.
        if (best == null || !approach(best.relative(bestSide))) return;
        IItemHandler inv = inventory(best, bestSide);
        if (golem.core() == 0) {
            ItemStack got = extract(inv, homeInv, false, bestColor);
            if (!got.isEmpty()) {
                golem.carried(got);
                golem.act();
                GolemChests.interact(golem.level(), best);
            }
        } else {
            deposit(inv, best);
        }
    }
}

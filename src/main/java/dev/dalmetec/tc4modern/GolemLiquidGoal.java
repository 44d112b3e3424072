/*
 * Drives a golem whose core is 5 to carry fluid from marked sources to its home tank. Each tick it
 * either pours carried fluid into the home handler or, when gathering, picks a marker with find
 * and checks it again with candidate. It then walks into reach and, after ten ticks in reach,
 * drains a batch into fluidCarried. Sources are fluid-handler blocks or world source blocks taken
 * a bucket at a time; with the pump upgrade, world blocks come from a cached furthest-first list
 * of the connected fluid body. The golem heads home once it holds its carry limit or no wanted
 * source is left.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

final class GolemLiquidGoal extends Goal {
    final StrawGolem g;
    /**
     * Current target, replaced every tick by a fresh candidate result; null means a new search is
     * due.
     */
    Source source;
    /**
     * True while delivering; set when a source is lost or the carry limit is reached, and cleared
     * once fluidCarried is empty.
     */
    boolean returning;
    /**
     * Consecutive ticks spent in reach of the source; any tick out of reach resets it to 0.
     */
    int work;
    /**
     * Pump order per marker position, built by pump and consumed one block per drain; rebuilt only
     * when missing or empty.
     */
    final Map<BlockPos, ArrayDeque<BlockPos>> queues = new HashMap<>();

    /**
     * tank tells whether fluid is drained from a handler or picked up from a world source block;
     * fluid is the simulated amount available.
     */
    record Source(BlockPos pos, Direction face, FluidStack fluid, boolean tank) {
    }

    GolemLiquidGoal(StrawGolem g) {
        this.g = g;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return g.core() == 5 && g.working();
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
    public void start() {
        // A golem that starts while already holding fluid delivers that first.
        returning = !g.fluidCarried.isEmpty();
        work = 0;
        source = null;
    }

    @Override
    public void stop() {
        source = null;
        work = 0;
        g.getNavigation().stop();
    }

    IFluidHandler tank(BlockPos p, Direction face) {
        return g.level().getCapability(Capabilities.FluidHandler.BLOCK, p, face);
    }

    IFluidHandler home() {
        // The home tank is the block behind the home position, opposite homeFace, and is queried
        // from the homeFace side.
        return tank(g.home.relative(g.homeFace.getOpposite()), g.homeFace);
    }

    // With no filters set, every fluid is accepted.
    boolean accepts(FluidStack fluid) {
        boolean empty = true;
        for (int i = 0; i < g.filterCount(); i++) {
            ItemStack stack = g.filters.getItem(i);
            if (stack.isEmpty())
                continue;
            empty = false;
            Optional<FluidStack> filter = FluidUtil.getFluidContained(stack);
            if (filter.isPresent() && FluidStack.isSameFluidSameComponents(filter.get(), fluid))
                return true;
        }
        // Reached only when nothing matched: true if every filter slot was empty, false if some
        // slot held an item that matched no fluid.
        return empty;
    }

    boolean wanted(FluidStack fluid, IFluidHandler home) {
        return !fluid.isEmpty()
                && accepts(fluid)
                && (g.fluidCarried.isEmpty() || FluidStack.isSameFluidSameComponents(g.fluidCarried, fluid))
                && home != null
                && home.fill(fluid, IFluidHandler.FluidAction.SIMULATE) > 0;
    }

    Source candidate(BlockPos p, Direction face, IFluidHandler home) {
        IFluidHandler handler = tank(p, face);
        // Room left to carry, e.g. limit 4000 with 1500 carried gives 2500; this caps the
        // simulated tank drain, while a world block needs a full bucket of room.
        int room = g.fluidCarryLimit() - g.fluidCarried.getAmount();
        if (handler != null) {
            for (int i = 0; i < handler.getTanks(); i++) {
                FluidStack available = handler.getFluidInTank(i);
                if (available.isEmpty())
                    continue;
                // The first tank slot whose simulated drain passes wanted is used; the later slots
                // are not checked.
                FluidStack request = available.copyWithAmount(room);
                FluidStack drained = handler.drain(request, IFluidHandler.FluidAction.SIMULATE);
                if (wanted(drained, home))
                    return new Source(p, face, drained, true);
            }
        }
        BlockState state = g.level().getBlockState(p);
        FluidState fluid = state.getFluidState();
        if (room >= FluidType.BUCKET_VOLUME
                && state.getBlock() instanceof LiquidBlock
                && fluid.isSource()) {
            FluidStack request = new FluidStack(fluid.getType(), FluidType.BUCKET_VOLUME);
            if (wanted(request, home))
                return new Source(p, face, request, false);
        }
        return null;
    }

    // Tanks take priority over world fluid; among equals, the nearest wins.
    Source find(IFluidHandler home) {
        Source best = null;
        double nearest = Double.MAX_VALUE;
        boolean preferTank = false;
        // The home tank itself is skipped, so the golem never drains the tank it fills.
        BlockPos homePos = g.home.relative(g.homeFace.getOpposite());
        for (Tag value : g.markers) {
            CompoundTag mark = (CompoundTag) value;
            BlockPos p = BlockPos.of(mark.getLong("pos"));
            if (p.equals(homePos) || !g.level().hasChunkAt(p))
                continue;
            double distance = g.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
            // Squared distances are compared, so a range of 8 admits markers up to 64 squared
            // blocks away.
            if (distance > g.range() * g.range())
                continue;
            Source candidate = candidate(p, Direction.from3DDataValue(mark.getByte("side")), home);
            // A tank candidate beats any world candidate regardless of distance; e.g. a tank at
            // squared distance 100 replaces a world source at 4, but a later world source never
            // replaces a tank.
            if (candidate != null && (candidate.tank && !preferTank || candidate.tank == preferTank && distance < nearest)) {
                best = candidate;
                nearest = distance;
                preferTank = candidate.tank;
            }
        }
        return best;
    }

    boolean approach(BlockPos p, double reach) {
        // reach is a squared distance, so 4.0 means within 2 blocks of the block centre and 5.0
        // about 2.24.
        if (g.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) <= reach) {
            g.getNavigation().stop();
            return true;
        }
        // The path is requested again only every 10 ticks instead of every tick.
        if (g.tickCount % 10 == 0)
            GolemHarvestGoal.approach(g, p);
        return false;
    }

    boolean sameFluid(BlockPos p, FluidStack fluid) {
        // Compares fluid type only, so flowing blocks of the same fluid match; positions in
        // unloaded chunks never match.
        return g.level().hasChunkAt(p) && g.level().getFluidState(p).getType().isSame(fluid.getFluid());
    }

    // With the pump upgrade, the connected fluid body is drained from its furthest source blocks inward.
    BlockPos pump(Source source) {
        if (g.upgrades(5) == 0)
            return source.pos;
        ArrayDeque<BlockPos> queue = queues.get(source.pos);
        // Breadth-first search from the marker through all 26 neighbours of the same fluid,
        // flowing blocks included, bounded by range around the marker; only source blocks are
        // kept.
        if (queue == null || queue.isEmpty()) {
            ArrayList<BlockPos> found = new ArrayList<>();
            ArrayDeque<BlockPos> pending = new ArrayDeque<>();
            HashSet<BlockPos> seen = new HashSet<>();
            pending.add(source.pos);
            seen.add(source.pos);
            double radius = g.range();
            while (!pending.isEmpty()) {
                BlockPos at = pending.removeFirst();
                if (g.level().getFluidState(at).isSource()
                        && g.level().getBlockState(at).getBlock() instanceof LiquidBlock)
                    found.add(at);
                for (int x = -1; x <= 1; x++)
                    for (int y = -1; y <= 1; y++)
                        for (int z = -1; z <= 1; z++) {
                            BlockPos next = at.offset(x, y, z);
                            if (next.distSqr(source.pos) > radius * radius || seen.contains(next)
                                    || !sameFluid(next, source.fluid))
                                continue;
                            seen.add(next);
                            pending.addLast(next);
                        }
            }
            // Furthest first, so a source 5 blocks from the marker is taken before one 2 blocks
            // away.
            found.sort(Comparator.comparingDouble((BlockPos p) -> p.distSqr(source.pos)).reversed());
            queue = new ArrayDeque<>(found);
            queues.put(source.pos, queue);
        }
        // Entries are checked again because blocks may have been drained or replaced since the
        // list was built; stale ones are discarded.
        while (!queue.isEmpty()) {
            BlockPos p = queue.removeFirst();
            if (sameFluid(p, source.fluid) && g.level().getFluidState(p).isSource())
                return p;
        }
        // With the list used up, the marker block itself is tried.
        return source.pos;
    }

    FluidStack drain(Source source) {
        int room = g.fluidCarryLimit() - g.fluidCarried.getAmount();
        if (source.tank) {
            IFluidHandler handler = tank(source.pos, source.face);
            return handler == null
                    ? FluidStack.EMPTY
                    : handler.drain(source.fluid.copyWithAmount(room), IFluidHandler.FluidAction.EXECUTE);
        }
        // World fluid is only taken in whole buckets.
        if (room < FluidType.BUCKET_VOLUME)
            return FluidStack.EMPTY;
        BlockPos pos = pump(source);
        BlockState state = g.level().getBlockState(pos);
        if (state.getBlock() instanceof BucketPickup pickup
                && state.getFluidState().isSource()
                && sameFluid(pos, source.fluid)) {
            ItemStack bucket = pickup.pickupBlock(null, g.level(), pos, state);
            // A pickup returning an empty item yields nothing; otherwise exactly one bucket of the
            // source's fluid is credited.
            return bucket.isEmpty() ? FluidStack.EMPTY : source.fluid.copyWithAmount(FluidType.BUCKET_VOLUME);
        }
        return FluidStack.EMPTY;
    }

    @Override
    public void tick() {
        IFluidHandler home = home();
        if (returning) {
            if (g.fluidCarried.isEmpty()) {
                returning = false;
                return;
            }
            // Fills are tried every 5 ticks once in reach; a partial fill keeps the rest carried
            // for the next try.
            if (approach(g.home, 5.0) && g.tickCount % 5 == 0 && home != null) {
                int filled = home.fill(g.fluidCarried.copy(), IFluidHandler.FluidAction.EXECUTE);
                if (filled > 0) {
                    FluidStack left = g.fluidCarried.copy();
                    left.shrink(filled);
                    g.fluidCarried(left);
                    g.act();
                    g.playSound(SoundEvents.GENERIC_SWIM, 0.2F, 1F);
                }
            }
            return;
        }
        if (home == null)
            return;
        if (source == null) {
            // Searches run only on ticks divisible by GolemConfig.delay(), which limits how often
            // markers are scanned.
            if (g.tickCount % GolemConfig.delay() != 0)
                return;
            source = find(home);
            work = 0;
            if (source == null) {
                returning = !g.fluidCarried.isEmpty();
                return;
            }
        }
        // The source is checked again every tick since its contents, the home tank and the free
        // room can change; the fresh amount replaces the old one.
        Source current = candidate(source.pos, source.face, home);
        if (current == null) {
            source = null;
            returning = !g.fluidCarried.isEmpty();
            return;
        }
        source = current;
        g.getLookControl().setLookAt(source.pos.getX() + 0.5, source.pos.getY() + 0.5,
                source.pos.getZ() + 0.5, 30F, 30F);
        if (!approach(source.pos, 4.0)) {
            work = 0;
            return;
        }
        // Draining happens on the tenth consecutive tick in reach.
        if (++work < 10)
            return;
        work = 0;
        FluidStack drained = drain(source);
        // A failed drain drops the source and sends any partial load home.
        if (drained.isEmpty()) {
            source = null;
            returning = !g.fluidCarried.isEmpty();
            return;
        }
        // An empty buffer takes the drained stack as is; otherwise a copy of the carried stack
        // grows by the drained amount.
        FluidStack carried = g.fluidCarried.isEmpty() ? drained : g.fluidCarried.copy();
        if (!g.fluidCarried.isEmpty())
            carried.grow(drained.getAmount());
        g.fluidCarried(carried);
        g.act();
        g.playSound(SoundEvents.GENERIC_SWIM, 0.2F, 1F);
        if (g.fluidCarried.getAmount() >= g.fluidCarryLimit()) {
            returning = true;
            source = null;
        }
    }
}

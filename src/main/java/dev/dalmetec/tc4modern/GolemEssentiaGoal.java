/*
 * Runs a golem's essentia mode while its core is 6 and it is working. Each tick it first tries to
 * empty carried essentia into a destination it is standing by, then tries to refill from the
 * container behind its home. If neither acts, it walks to the best destination or back home.
 * Destinations come from golem.markers: warded jars plus the jars touching them, and other
 * transports that admit the aspect on the marked side, ranked by fill tier and then by distance
 * from home. The fields delay, count and prev carry throttling and stuck-detection state between
 * ticks.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.IEssentiaTransport;
import thaumcraft.common.tiles.essentia.JarState;
import thaumcraft.common.tiles.essentia.VoidJarState;

/** Essentia mode: gather from the container behind home, empty into marked jars and receivers. */
final class GolemEssentiaGoal extends Goal {
    final StrawGolem golem;

    GolemEssentiaGoal(StrawGolem golem) {
        this.golem = golem;
        // Claiming MOVE and LOOK keeps other goals that need movement or looking from running
        // alongside this one.
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return golem.core() == 6 && golem.working();
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    /**
     * Game time before which gather() will not act: now + 20 once a source is found, lowered to
     * now + 2 after a take attempt.
     */
    long delay;
    /**
     * Ticks left to watch the current navigation: 200 after heading to a jar, 20 after a random
     * nudge, and 0 when nothing is being watched.
     */
    int count;
    /**
     * Block position when the jar approach began, used to tell whether the golem has moved at all.
     */
    BlockPos prev;

    @Override
    public void stop() {
        // Resetting count keeps a later start from resuming stale stuck-detection.
        count = 0;
        golem.getNavigation().stop();
    }

    BlockPos container() {
        return golem.home.relative(golem.homeFace.getOpposite());
    }

    boolean carrying() {
        return golem.essentia != null && golem.essentiaAmount > 0;
    }

    /** Squared distance from the centre of {@code pos} to {@code home}. */
    static double fromHome(BlockPos pos, BlockPos home) {
        // Example: pos (3,0,0) and home (0,0,0) give 3.5² + 0.5² + 0.5² = 12.75.
        double x = pos.getX() + 0.5 - home.getX();
        double y = pos.getY() + 0.5 - home.getY();
        double z = pos.getZ() + 0.5 - home.getZ();
        return x * x + y * y + z * z;
    }

    static boolean admits(IEssentiaTransport transport, Direction side, Aspect aspect) {
        // Suction type is compared by identity, and a null suction type accepts any aspect.
        return transport.canInputFrom(side)
                && transport.getSuctionAmount(side) > 0
                && (transport.getSuctionType(side) == null || transport.getSuctionType(side) == aspect);
    }

    /**
     * Breadth-first flood over all six neighbours, adding every loaded warded jar reachable
     * through touching jars; the found map prevents revisits, so the loop ends. The starting pos
     * is not added here.
     */
    static void connect(Level level, BlockPos pos, Map<BlockPos, WardedJarEntity> found) {
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        pending.add(pos);
        while (!pending.isEmpty()) {
            BlockPos at = pending.removeFirst();
            for (Direction d : Direction.values()) {
                BlockPos next = at.relative(d);
                if (!found.containsKey(next) && level.hasChunkAt(next)
                        && level.getBlockEntity(next) instanceof WardedJarEntity jar) {
                    found.put(next, jar);
                    pending.add(next);
                }
            }
        }
    }

    static BlockPos findJarWithRoom(StrawGolem golem) {
        Aspect aspect = golem.essentia;
        if (aspect == null || golem.essentiaAmount <= 0) {
            return null;
        }
        Level level = golem.level();
        // Range is checked as a squared distance from home, so range 8 allows fromHome values up
        // to 64.
        double maxDistSq = (double) golem.range() * golem.range();
        ArrayList<WardedJarEntity> marked = new ArrayList<>();
        ArrayList<BlockPos> out = new ArrayList<>();
        for (Tag value : golem.markers) {
            // Each marker is read as a compound holding a packed "pos" long and a "side" byte.
            CompoundTag marker = (CompoundTag) value;
            BlockPos pos = BlockPos.of(marker.getLong("pos"));
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof WardedJarEntity jar) {
                if (fromHome(pos, golem.home) <= maxDistSq) {
                    marked.add(jar);
                }
            } else if (blockEntity instanceof IEssentiaTransport transport) {
                if (admits(transport, Direction.from3DDataValue(marker.getByte("side")), aspect)
                        && fromHome(pos, golem.home) <= maxDistSq) {
                    out.add(pos);
                }
            }
        }
        if (marked.isEmpty() && out.isEmpty()) {
            return null;
        }
        // Insertion order puts each marked jar before its connected neighbours, and duplicate
        // positions collapse into one entry.
        LinkedHashMap<BlockPos, WardedJarEntity> jars = new LinkedHashMap<>();
        for (WardedJarEntity jar : marked) {
            jars.put(jar.getBlockPos(), jar);
            connect(level, jar.getBlockPos(), jars);
        }
        // Tiers in order of preference: filtered partly filled jar of this aspect; filtered empty
        // jar; filtered void jar of this aspect at 64 or more; unfiltered partly filled jar of
        // this aspect; unfiltered empty non-void jar; unfiltered void jar of this aspect;
        // unfiltered empty void jar.
        List<Predicate<JarState>> tiers = List.of(
                s -> s.aspect != null && s.amount > 0 && s.amount < 64
                        && s.aspectFilter != null && s.aspect.equals(aspect) && s.doesContainerAccept(aspect),
                s -> (s.aspect == null || s.amount == 0)
                        && s.aspectFilter != null && s.doesContainerAccept(aspect),
                s -> s.aspect != null && s.amount >= 64
                        && s instanceof VoidJarState && s.aspectFilter != null && s.aspect.equals(aspect)
                        && s.doesContainerAccept(aspect),
                s -> s.aspect != null && s.amount > 0 && s.amount < 64
                        && s.aspectFilter == null && s.aspect.equals(aspect) && s.doesContainerAccept(aspect),
                s -> (s.aspect == null || s.amount == 0)
                        && s.aspectFilter == null && !(s instanceof VoidJarState) && s.doesContainerAccept(aspect),
                s -> s.aspect != null && s instanceof VoidJarState
                        && s.aspectFilter == null && s.aspect.equals(aspect) && s.doesContainerAccept(aspect),
                s -> (s.aspect == null || s.amount == 0) && s.aspectFilter == null
                        && s instanceof VoidJarState && s.doesContainerAccept(aspect)
        );
        // Tier 0 is always tested, but later tiers only while out is still empty. So if any marked
        // transport admits the aspect, only tier-0 jars compete with it; filtered empty jars are
        // then never considered.
        for (int i = 0; i < tiers.size() && (i == 0 || out.isEmpty()); i++) {
            for (WardedJarEntity jar : jars.values()) {
                if (tiers.get(i).test(jar.state)) {
                    out.add(jar.getBlockPos());
                }
            }
        }
        BlockPos dest = null;
        double dist = Double.MAX_VALUE;
        // The point nearest home wins, and the strict < keeps the earliest on ties. Void jars get
        // maxDistSq added, so with range 8 a void jar scores at least 64.75, worse than any
        // non-void point in range (at most 64).
        for (BlockPos pos : out) {
            double d = fromHome(pos, golem.home);
            if (level.getBlockEntity(pos) instanceof WardedJarEntity jar && jar.state instanceof VoidJarState) {
                d += maxDistSq;
            }
            if (d < dist) {
                dist = d;
                dest = pos;
            }
        }
        return dest;
    }

    void splash(float volume) {
        // Pitch varies randomly around 1 by up to ±0.3.
        golem.playSound(SoundEvents.GENERIC_SWIM, volume, 1 + (golem.getRandom().nextFloat()
                - golem.getRandom().nextFloat()) * 0.3F);
        golem.act();
    }

    /**
     * Acts only once navigation has finished, within squared distance 4 of the chosen
     * destination's centre. It returns true even if nothing was transferred, which makes tick()
     * skip gather() that tick.
     */
    boolean empty() {
        if (!golem.getNavigation().isDone() || !carrying()) {
            return false;
        }
        BlockPos pos = findJarWithRoom(golem);
        if (pos == null || golem.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 4) {
            return false;
        }
        BlockEntity blockEntity = golem.level().getBlockEntity(pos);
        if (blockEntity instanceof WardedJarEntity jar) {
            // The value returned by addToContainer becomes the golem's carried amount.
            golem.essentia(golem.essentia,
                    jar.state.addToContainer(golem.essentia, golem.essentiaAmount));
            splash(0.2F);
            jar.changed();
        } else if (blockEntity instanceof IEssentiaTransport transport) {
            // Every marker at this position is tried in turn; the first admitting side that takes
            // more than zero ends the loop.
            for (Tag value : golem.markers) {
                CompoundTag marker = (CompoundTag) value;
                if (marker.getLong("pos") != pos.asLong()) {
                    continue;
                }
                Direction side = Direction.from3DDataValue(marker.getByte("side"));
                if (!admits(transport, side, golem.essentia)) {
                    continue;
                }
                int added = transport.addEssentia(golem.essentia, golem.essentiaAmount, side);
                if (added > 0) {
                    golem.essentia(golem.essentia, golem.essentiaAmount - added);
                    splash(0.2F);
                    break;
                }
            }
        }
        return true;
    }

    /** Whether essentia of {@code type} (or {@code unknown}) may be added to what the golem carries. */
    boolean compatible(Aspect type, Aspect unknown) {
        // An empty golem accepts anything; otherwise the type must match what is carried (or the
        // null-side type) and there must be room below carryLimit.
        return golem.essentiaAmount == 0
                || ((golem.essentia == null || golem.essentia.equals(type)
                || golem.essentia.equals(unknown)) && golem.essentiaAmount < golem.carryLimit());
    }

    boolean gather() {
        long now = golem.level().getGameTime();
        if (!golem.getNavigation().isDone() || delay > now) {
            return false;
        }
        BlockPos pos = container();
        Direction face = golem.homeFace;
        // The golem must be within squared distance 6 of the container's centre.
        if (golem.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 6) {
            return false;
        }
        BlockEntity blockEntity = golem.level().getBlockEntity(pos);
        if (blockEntity == null) {
            return false;
        }
        int start = -1;

        if (blockEntity instanceof IEssentiaTransport transport) {
            // Warded jars and reservoirs skip the canOutputTo check here; every transport needs
            // essentia on the face and a compatible type.
            if ((!(blockEntity instanceof WardedJarEntity)
                    && !(blockEntity instanceof EssentiaReservoir.ReservoirEntity)
                    && !transport.canOutputTo(face))
                    || transport.getEssentiaAmount(face) <= 0
                    || !compatible(transport.getEssentiaType(face), transport.getEssentiaType(null))) {
                return false;
            }
            start = 0;
        } else {
            // Pick the fullest compatible alembic stacked above the container.
            int prevTotal = -1;
            // Scans from 5 above the container down to the container itself, so prevTotal starting
            // at -1 lets an empty alembic qualify. The strict > favours the higher slot on ties:
            // with 10 in slots 3 and 1, slot 3 is kept.
            for (int slot = 5; slot >= 0; slot--) {
                if (golem.level().getBlockEntity(pos.above(slot)) instanceof AlembicEntity a
                        && ((golem.essentiaAmount == 0
                        || (golem.essentia == null || golem.essentia.equals(a.state.aspect))
                        && golem.essentiaAmount < golem.carryLimit())
                        && a.state.amount > prevTotal)) {
                    start = slot;
                    prevTotal = a.state.amount;
                }
            }
            if (start < 0) {
                return false;
            }
        }

        // Set before the take so that the early returns below leave a 20-tick wait.
        delay = now + 20;
        if (golem.level().getBlockEntity(pos.above(start)) instanceof IEssentiaTransport t) {
            if (t instanceof AlembicEntity || t instanceof WardedJarEntity) {
                // Alembics and warded jars are drained through their top; reservoirs through their
                // own facing.
                face = Direction.UP;
            }
            if (t instanceof EssentiaReservoir.ReservoirEntity res) {
                face = res.facing;
            }
            if (t.getEssentiaAmount(face) == 0 || !t.canOutputTo(face)
                    || !compatible(t.getEssentiaType(face), t.getEssentiaType(null))) {
                // Returning true still counts as acting, so tick() does not walk away this tick.
                return true;
            }
            Aspect aspect = t.getEssentiaType(face);
            if (aspect == null) {
                aspect = t.getEssentiaType(null);
            }

            // A reservoir reports only its amount of this aspect; other transports report the
            // total on the face.
            int available = t instanceof EssentiaReservoir.ReservoirEntity res
                    ? res.containerContains(aspect)
                    : t.getEssentiaAmount(face);
            // The request is capped by the room left: with carryLimit 64, 50 carried and 30
            // available, 14 is requested.
            int taken = t.takeEssentia(aspect,
                    Math.min(available, golem.carryLimit() - golem.essentiaAmount), face);
            if (taken > 0) {
                golem.essentia(aspect, golem.essentiaAmount + taken);
                splash(0.05F);
            }
            delay = now + 2;
            return true;
        }
        return true;
    }

    @Override
    public void tick() {
        // While a watched navigation runs, count ticks down. If it reaches 0 and the golem is
        // still on prev, a random spot within 2 blocks across and 1 up is tried for 20 ticks. prev
        // is not updated by the nudge.
        if (count > 0) {
            if (!golem.getNavigation().isDone()) {
                if (--count == 0 && golem.blockPosition().equals(prev)) {
                    Vec3 v = DefaultRandomPos.getPos(golem, 2, 1);
                    if (v != null) {
                        count = 20;
                        golem.getNavigation().moveTo(v.x, v.y, v.z, 1.0);
                    }
                }
                return;
            } else {
                count = 0;
            }
        }
        // Emptying has priority over gathering; the rest runs only when neither acted.
        if (!empty() && !gather()) {
            if (carrying()) {
                // The jar search runs only on ticks divisible by GolemConfig.delay(), limiting how
                // often markers are scanned.
                if (golem.tickCount % GolemConfig.delay() != 0) {
                    return;
                }
                BlockPos jarPos = findJarWithRoom(golem);
                if (jarPos != null) {
                    count = 200;
                    prev = golem.blockPosition();
                    GolemHarvestGoal.approach(golem, jarPos);
                    return;
                }
            }
            // Every 20 ticks, a golem at squared distance 3 or more from home's centre heads back.
            if (golem.tickCount % 20 == 0
                    && golem.distanceToSqr(golem.home.getX() + 0.5, golem.home.getY() + 0.5,
                    golem.home.getZ() + 0.5) >= 3.0) {
                golem.getNavigation().moveTo(golem.home.getX() + 0.5, golem.home.getY(),
                        golem.home.getZ() + 0.5, 1.0);
            }
        }
    }
}

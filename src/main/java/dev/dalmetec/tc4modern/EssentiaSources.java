/*
 * Finds essentia-holding block entities around a consumer and takes one unit of an aspect from the
 * first one that yields it. Positions found by a cubic or one-sided scan are cached per consumer
 * position and dimension in SOURCES. DELAY holds a wall-clock time before which that key is not
 * rescanned. A failed drain clears the cache and sets a five-second delay, so callers that poll
 * often rescan only now and then.
 */
package dev.dalmetec.tc4modern;

import dev.dalmetec.tc4modern.api.AspectSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import thaumcraft.api.aspects.Aspect;

public final class EssentiaSources {
    private EssentiaSources() {
    }

    /**
     * Lists keep scan order, so earlier positions are drained first.
     */
    private static final Map<GlobalPos, List<BlockPos>> SOURCES = new HashMap<>();
    private static final Map<GlobalPos, Long> DELAY = new HashMap<>();

    /**
     * Scans the cube around the tile with mirrors included.
     */
    public static boolean drain(BlockEntity tile, Aspect aspect, int range) {
        return drain(tile, aspect, null, range, false);
    }

    public static boolean drain(BlockEntity tile, Aspect aspect, Direction direction, int range, boolean ignoreMirrors) {
        var level = tile.getLevel();
        var key = GlobalPos.of(level.dimension(), tile.getBlockPos());
        // On a cache miss, one scan runs and the recursive call then takes the cached branch. If
        // DELAY blocked the scan or it found nothing, the result is false.
        if (!SOURCES.containsKey(key)) {
            getSources(tile, key, direction, range);
            if (SOURCES.containsKey(key)) {
                return drain(tile, aspect, direction, range, ignoreMirrors);
            }
            return false;
        }
        for (var source : SOURCES.get(key)) {
            var entity = level.getBlockEntity(source);
            boolean success;
            if (entity instanceof WardedJarEntity jar) {
                success = jar.state.takeFromContainer(aspect, 1);
                if (success) {
                    jar.changed();
                }
            } else if (entity instanceof EssentiaReservoir.ReservoirEntity reservoir) {
                success = reservoir.takeFromContainer(aspect, 1);
            } else if (entity instanceof MagicMirrors.MirrorEntity mirror && mirror.essentia()) {
                // With ignoreMirrors set, a mirror yields nothing, but the loop goes on to later
                // sources.
                success = !ignoreMirrors && mirror.take(aspect, 1);
            } else if (entity instanceof AspectSource addon) {
                success = addon.takeFromContainer(aspect, 1);
            } else {
                // A position whose block entity is no longer a source type ends the loop, which
                // falls through to clearing the cache.
                break;
            }
            if (success) {
                var p = tile.getBlockPos();
                // Sends a particle payload from the source to the draining tile, tinted with the
                // aspect colour.
                InfusionContent.sendFx(level, p, new InfusionContent.FxPayload(0, source.getX(), source.getY(), source.getZ(), p.getX(), p.getY(), p.getZ(), aspect.getColor()));
                return true;
            }
        }
        // cached sources are stale; rescan no sooner than five seconds from now
        SOURCES.remove(key);
        DELAY.put(key, System.currentTimeMillis() + 5000);
        return false;
    }

    /**
     * Leaves SOURCES untouched while the key's delay is still in the future. An expired delay is
     * removed before scanning.
     */
    private static void getSources(BlockEntity tile, GlobalPos key, Direction direction, int range) {
        var d = DELAY.get(key);
        if (d != null) {
            if (d > System.currentTimeMillis()) {
                return;
            }
            DELAY.remove(key);
        }
        var level = tile.getLevel();
        var origin = tile.getBlockPos();
        var list = new ArrayList<BlockPos>();
        // With no direction, the scan covers a cube along Y, but cc stops below range, so range 2
        // gives Y offsets -2 to 1. With a direction, cc runs from 0 to range-1 along that
        // direction's axis and sign. For example, EAST with range 3 gives X offsets 0 to 2, and Y
        // and Z offsets from -3 to 3.
        int start = direction == null ? -range : 0;
        if (direction == null) {
            direction = Direction.UP;
        }
        for (int aa = -range; aa <= range; ++aa) {
            for (int bb = -range; bb <= range; ++bb) {
                for (int cc = start; cc < range; ++cc) {
                    if (aa != 0 || bb != 0 || cc != 0) {
                        var p = direction.getAxis() == Direction.Axis.Y ? origin.offset(aa, cc * direction.getStepY(), bb) : direction.getAxis() == Direction.Axis.Z ? origin.offset(aa, bb, cc * direction.getStepZ()) : origin.offset(cc * direction.getStepX(), aa, bb);
                        var source = level.getBlockEntity(p);
                        if (source instanceof WardedJarEntity || source instanceof EssentiaReservoir.ReservoirEntity || source instanceof AspectSource) {
                            list.add(p);
                        } else if (source instanceof MagicMirrors.MirrorEntity mirror && mirror.essentia() && (!(tile instanceof MagicMirrors.MirrorEntity) || !mirror.link.equals(origin) || mirror.linkDimension != level.dimension())) {
                            list.add(p);
                        }
                    }
                }
            }
        }
        if (!list.isEmpty()) {
            SOURCES.put(key, list);
        } else {
            // An empty scan also sets the five-second delay.
            DELAY.put(key, System.currentTimeMillis() + 5000);
        }
    }
}

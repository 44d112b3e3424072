package dev.dalmetec.tc4modern.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * Registry of lookups that expose a block entity's aspect storage. A
 * {@link Lookup} inspects a tile and, when it owns aspect storage, hands back a
 * {@link Container} view of it.
 */
public final class AspectContainers {
    private AspectContainers() {
    }

    /** An aspect-storing tile, seen through a take/add surface. */
    public interface Container {
        /** Current contents. */
        AspectList getAspects();

        int capacity();

        /** Whether aspects may be pulled out. */
        boolean canExtract();

        /** Whether aspects may be poured in. */
        boolean canInject();

        boolean accepts(Aspect aspect);

        /** Pull {@code amount} of {@code aspect} out. Returns whether it actually came out. */
        boolean take(Aspect aspect, int amount);

        /** Pour up to {@code amount} in; returns how much was not taken. */
        int add(Aspect aspect, int amount);

        /**
         * Defaults to false; implementors override it only when they need to.
         */
        default boolean voids() {
            return false;
        }

        /**
         * Defaults to the visSize total of getAspects().
         */
        default int stored() {
            return getAspects().visSize();
        }
    }

    /** Resolves a tile to the container that owns its aspect storage. */
    @FunctionalInterface
    public interface Lookup {
        @Nullable
        Container find(BlockEntity tile);
    }

    /**
     * Lookups are asked in registration order. The copy-on-write list lets register run while find
     * is iterating.
     */
    private static final List<Lookup> LOOKUPS = new CopyOnWriteArrayList<>();

    public static void register(Lookup lookup) {
        LOOKUPS.add(lookup);
    }

    @Nullable
    public static Container find(Level level, BlockPos pos) {
        BlockEntity tile = level.getBlockEntity(pos);
        // With no block entity at pos, no lookup is asked and the result is null.
        return tile == null ? null : find(tile);
    }

    /** First registered lookup to claim {@code tile} wins. */
    @Nullable
    public static Container find(BlockEntity tile) {
        // When several lookups claim the same tile, the earlier registration shadows the later
        // ones.
        for (Lookup lookup : LOOKUPS) {
            Container c = lookup.find(tile);
            if (c != null) return c;
        }
        return null;
    }
}

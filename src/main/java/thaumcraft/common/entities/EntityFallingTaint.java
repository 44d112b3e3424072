package thaumcraft.common.entities;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block of taint crust falling like sand. {@code TaintFallingRules.tryFall} spawns it (through
 * {@link World#spawn}) where the fall starts, with {@link #origin} at the block it came from: on
 * its first tick the falling entity takes that block away, then it drops under gravity and, on
 * landing, sets the taint block down again where it can, or drops it as an item.
 */
public class EntityFallingTaint extends Entity {
    /** Entity event that shows the landing splash on clients. */
    public static final byte LAND_EVENT = 73;
    /** Ticks after which a block still falling (out of the world, say) is dropped. */
    public static final int MAX_FALL_TICKS = 600;

    private static final EntityDataAccessor<Integer> META =
            SynchedEntityData.defineId(EntityFallingTaint.class, EntityDataSerializers.INT);

    /**
     * The block queries and changes a falling taint block makes, all at block positions.
     * TC4Modern's {@code TaintFallingBridge} implements it over a level.
     */
    public interface World {
        /** Whether the source block is still a taint block, so it may start falling. */
        boolean isSource(BlockPos pos);

        /** Removes the block the fall started from. */
        void remove(BlockPos pos);

        /** Whether the block is flux goo dense enough to catch falling taint. */
        boolean denseGoo(BlockPos pos);

        /** Whether the block is part of a piston, which a falling block must not replace. */
        boolean piston(BlockPos pos);

        /** Whether a landing taint block may replace the block there. */
        boolean canPlace(BlockPos pos);

        /** Whether falling taint passes through the block. */
        boolean canFallBelow(BlockPos pos);

        /** Sets a taint block of the given legacy metadata. */
        void place(BlockPos pos, int metadata);

        /** Plays the wet landing sound at the entity. */
        void gore(Entity entity, float pitch);
    }

    /** Makes the block access for a level; set at mod construction to {@code TaintFallingBridge::new}. */
    public static Function<Level, World> world;
    /** The block state a legacy metadata value stands for, used for drawing and for the dropped item. */
    public static IntFunction<BlockState> state;
    /** Client hook: one splash particle at the landing spot. */
    public static Consumer<EntityFallingTaint> clientParticles = entity -> {};

    /** Legacy metadata of the falling taint block (its variant). */
    public int metadata;
    /** The block the fall came from, removed on the first tick; null once that is done or after loading. */
    public BlockPos origin;
    /** Ticks spent falling. */
    public int fallTime;

    public EntityFallingTaint(EntityType<? extends EntityFallingTaint> type, Level level) {
        super(type, level);
        blocksBuilding = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(META, 0);
    }

    /** The block state being carried, read from the synced metadata on clients. */
    public BlockState getBlockState() {
        int meta = level().isClientSide ? entityData.get(META) : metadata;
        return state == null ? null : state.apply(meta);
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            metadata = entityData.get(META);
            applyGravity();
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.98));
            return;
        }
        World access = world.apply(level());
        if (fallTime++ == 0) {
            entityData.set(META, metadata);
            if (origin != null) {
                // The source was changed before this tick ran: nothing is left to fall.
                if (!access.isSource(origin)) {
                    discard();
                    return;
                }
                access.remove(origin);
                origin = null;
            }
        }
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        BlockPos pos = blockPosition();
        // Dense goo catches the block as if it were ground.
        if (onGround() || access.denseGoo(pos.below()) && getDeltaMovement().y < 0.0) {
            land(access, pos);
        } else if (fallTime > MAX_FALL_TICKS || pos.getY() < level().getMinBuildHeight()) {
            drop();
        }
    }

    /**
     * Sets the block down where it can replace what is there and has nothing to fall through
     * below; otherwise drops it. A piston in the way only stops the motion, so the block waits
     * for the piston to move.
     */
    protected void land(World access, BlockPos pos) {
        setDeltaMovement(getDeltaMovement().multiply(0.7, -0.5, 0.7));
        if (access.piston(pos)) return;
        if (access.canPlace(pos) && !access.canFallBelow(pos.below())) {
            access.place(pos, metadata);
            access.gore(this, 0.9F + random.nextFloat() * 0.2F);
            level().broadcastEntityEvent(this, LAND_EVENT);
            discard();
        } else {
            drop();
        }
    }

    /** Drops the carried block as an item and removes the entity. */
    protected void drop() {
        BlockState carried = getBlockState();
        if (carried != null && level() instanceof ServerLevel) spawnAtLocation(carried.getBlock());
        discard();
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == LAND_EVENT) {
            for (int i = 0; i < 8; i++) clientParticles.accept(this);
        } else {
            super.handleEntityEvent(id);
        }
    }

    /** A falling block can be neither hit nor harmed. */
    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Meta", metadata);
        tag.putInt("Time", fallTime);
        if (origin != null) {
            tag.putInt("OriginX", origin.getX());
            tag.putInt("OriginY", origin.getY());
            tag.putInt("OriginZ", origin.getZ());
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        metadata = tag.getInt("Meta");
        fallTime = tag.getInt("Time");
        origin = tag.contains("OriginX")
                ? new BlockPos(tag.getInt("OriginX"), tag.getInt("OriginY"), tag.getInt("OriginZ")) : null;
        entityData.set(META, metadata);
    }
}

/*
 * Brain jar block entity that stores experience in a BrainJarState. On the server it pulls in and
 * absorbs nearby experience orbs; on the client it turns a rendered rotation toward the nearest
 * orb or player. Whenever the stored amount changes, changed() saves the entity, sends a block
 * update to clients and refreshes comparator output, and the clients receive only the storage
 * fields through the update tag. release and spawnExperience turn stored or given amounts back
 * into orbs at the jar.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BrainJarEntity extends BlockEntity {
    /**
     * Yaw in radians for the renderer; previousRotation keeps last tick's value for interpolation.
     */
    public float rotation;
    public float previousRotation;
    private float targetRotation;
    /**
     * Wall-clock milliseconds, not game ticks; the first sigh comes no sooner than 1.5 s after
     * creation.
     */
    private long nextSigh = System.currentTimeMillis() + 1500L;
    public final BrainJarState storage = new BrainJarState();

    public BrainJarEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super((BlockEntityType) type, pos, state);
    }

    /**
     * Call this after any change to storage made outside serverTick, so the change is saved,
     * synced to clients and seen by comparators.
     */
    public void changed() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    /**
     * Moves the angle by whole turns into the range −π to π; for example, 4.0 becomes 4.0 − 6.283
     * = −2.283.
     */
    public static float wrapRotation(float angle) {
        while (angle >= 3.141593F) angle -= 6.283185F;
        while (angle < -3.141593F) angle += 6.283185F;
        return angle;
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, BrainJarEntity jar) {
        jar.previousRotation = jar.rotation;
        Entity target = null;
        Vec3 center = Vec3.atCenterOf(pos);
        // Orbs are looked at only while the client copy holds less than 2000; otherwise, or when
        // no orb is within the 6-block box, the jar looks at a player instead.
        if (jar.storage.experience() < 2000) {
            double closest = Double.MAX_VALUE;
            for (ExperienceOrb orb : level.getEntitiesOfClass(ExperienceOrb.class, new AABB(pos).inflate(6.0))) {
                double distance = center.distanceToSqr(orb.position());
                if (distance < closest) {
                    closest = distance;
                    target = orb;
                }
            }
        }
        if (target == null) {
            target = level.getNearestPlayer(center.x, center.y, center.z, 6.0, false);
            long now = System.currentTimeMillis();
            // The jar sighs only when a player is the target, and the next sigh is scheduled 5 to
            // 30 seconds later.
            if (target != null && jar.nextSigh < now) {
                level.playLocalSound(center.x, center.y, center.z, BrainJarContent.SIGH.get(), SoundSource.BLOCKS,
                        0.15f, 0.8f + level.random.nextFloat() * 0.4f, false);
                jar.nextSigh = now + 5000L + level.random.nextInt(25000);
            }
        }
        // atan2(dz, dx) gives the yaw toward the target on the horizontal plane; with no target,
        // the angle drifts by 0.01 rad each tick.
        if (target != null) jar.targetRotation = (float) Math.atan2(target.getZ() - center.z, target.getX() - center.x);
        else jar.targetRotation += 0.01f;
        jar.rotation = wrapRotation(jar.rotation);
        jar.targetRotation = wrapRotation(jar.targetRotation);
        // The jar turns 4% of the wrapped difference per tick, always the short way. For example,
        // rotation 3.0 and target −3.0 give a difference of −6.0, which wraps to 0.283, so it
        // moves +0.011 across the ±π seam.
        jar.rotation += wrapRotation(jar.targetRotation - jar.rotation) * 0.04f;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, BrainJarEntity jar) {
        // Taken before beginTick so that any change during this tick, from absorbing or otherwise,
        // triggers changed() at the end.
        int previous = jar.storage.experience();
        jar.storage.beginTick();
        if (jar.storage.canAttract()) {
            Vec3 center = Vec3.atCenterOf(pos);
            ExperienceOrb nearest = null;
            double closest = Double.MAX_VALUE;
            for (ExperienceOrb orb : level.getEntitiesOfClass(ExperienceOrb.class, new AABB(pos).inflate(6.0))) {
                double distance = center.distanceToSqr(orb.position());
                if (distance < closest) {
                    nearest = orb;
                    closest = distance;
                }
            }
            // Only the single nearest orb is pulled each tick.
            if (nearest != null) nearest.setDeltaMovement(nearest.getDeltaMovement()
                    .add(BrainJarState.attraction(center, nearest.position())));
        }
        if (jar.storage.collectThisTick()) {
            for (ExperienceOrb orb : level.getEntitiesOfClass(ExperienceOrb.class, new AABB(pos).inflate(0.1))) {
                // The orb count is read from its saved NBT so merged orbs count fully, and max 1
                // makes a missing count still count once; value 7 with count 3 absorbs 21.
                CompoundTag orbData = orb.saveWithoutId(new CompoundTag());
                jar.storage.absorb(orb.getValue() * Math.max(orbData.getInt("Count"), 1));
                level.playSound(null, orb.blockPosition(), SoundEvents.GENERIC_EAT, SoundSource.BLOCKS, 0.1f,
                        (level.random.nextFloat() - level.random.nextFloat()) * 0.2f + 1f);
                orb.discard();
            }
        }
        if (previous != jar.storage.experience()) jar.changed();
    }

    public void release() {
        if (level == null || level.isClientSide) return;
        // The amount released depends on storage and on the level's random, and a sync is sent
        // only if something came out.
        int released = storage.release(level.random);
        spawnExperience(released);
        if (released > 0) changed();
    }

    public void spawnExperience(int amount) {
        spawnExperience(amount, Vec3.atCenterOf(worldPosition));
    }

    public void spawnExperience(int amount, Vec3 position) {
        if (level == null || level.isClientSide) return;
        // getExperienceValue picks the largest vanilla orb size that fits, so 25 becomes orbs of
        // 17, 7 and 1.
        while (amount > 0) {
            int split = ExperienceOrb.getExperienceValue(amount);
            amount -= split;
            level.addFreshEntity(new ExperienceOrb(level, position.x, position.y, position.z, split));
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        storage.save(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        storage.load(tag);
    }

    /**
     * The tag carries only the storage fields, with no id or position;
     * ClientboundBlockEntityDataPacket.create below sends this tag.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        storage.save(tag);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

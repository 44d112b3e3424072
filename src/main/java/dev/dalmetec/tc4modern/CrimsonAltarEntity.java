package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * State of the crimson altar: how many eyes have been inserted, whether the portal is open, and a
 * spawner that, once active, calls in clerics and knights or the Eldritch Guardian around the altar.
 */
public final class CrimsonAltarEntity extends BlockEntity {
    private boolean spawner;
    /**
     * Set only after one cleric pass adds at least three clerics; until then every pass retries
     * all four corners.
     */
    private boolean spawnedClerics;
    /** Whether the portal has been opened. */
    private boolean open;
    /** Whether the old-layout upgrade has already run since this entity was loaded. */
    private boolean layoutChecked;
    /**
     * 0 runs clerics then knights, 1 the guardian; any other value spawns nothing.
     */
    private byte spawnType;
    /** Eyes inserted so far, 0..4. */
    private byte eyes;
    /**
     * Ticks since spawning was enabled. It is not saved, so the warm-up starts over after each
     * load.
     */
    private int counter;

    public CrimsonAltarEntity(BlockPos pos, BlockState state) {
        super(CrimsonContent.ALTAR_ENTITY.get(), pos, state);
    }

    public void setSpawner(boolean active) {
        this.spawner = active;
        this.setChanged();
    }

    public void setSpawnType(byte type) {
        this.spawnType = type;
        this.setChanged();
    }

    public byte getEyes() {
        return eyes;
    }

    /** Whether the portal has been opened on this altar. */
    public boolean isOpen() {
        return open;
    }

    /**
     * Marks the portal as open and syncs the change to clients.
     */
    public void openPortal() {
        open = true;
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    /**
     * Inserts one more eye (up to four), makes sure the maze exists and syncs the count to clients.
     */
    public void insertEye() {
        // At four eyes further insertions change nothing and send no update.
        if (eyes >= 4) {
            return;
        }
        // Checked before the increment, so both the third and fourth insertions switch to the
        // guardian, even if the cleric phase was still running.
        if (eyes >= 2) {
            // From the third eye on, the altar starts summoning the guardian.
            spawner = true;
            spawnType = 1;
        }
        eyes++;
        if (level instanceof ServerLevel server) {
            OuterActivation.ensureMaze(server, worldPosition);
        }
        setChanged();
        if (level != null) {
            // Flag 3 notifies neighbours and sends the new eye count to clients through
            // getUpdatePacket.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    static void tick(Level world, BlockPos pos, BlockState state, CrimsonAltarEntity altar) {
        if (!(world instanceof ServerLevel level)) {
            return;
        }
        // layoutChecked is not saved, so the upgrade runs on the first server tick after every
        // load.
        if (!altar.layoutChecked) {
            altar.layoutChecked = true;
            altar.upgradeOldLayout(level);
        }
        // The counter only advances while the spawner is on. It is post-incremented, so the old
        // value must reach 80 and the new one must be a multiple of 40. The first attempt
        // therefore comes on the 120th such tick, then every 40 ticks.
        if (!altar.spawner || altar.counter++ < 80 || altar.counter % 40 != 0) {
            return;
        }
        if (altar.spawnType == 0) {
            if (!altar.spawnedClerics) {
                altar.spawnClerics(level);
            } else {
                altar.spawnGuards(level);
            }
        } else if (altar.spawnType == 1) {
            altar.spawnGuardian(level);
        }
    }

    /**
     * Upgrades altars built with the old layout, once per load: arcane bricks below the platform
     * become obsidian tile, and an old cap two blocks up becomes the obelisk with body blocks above.
     */
    private void upgradeOldLayout(ServerLevel level) {
        Block brick = TC4Modern.ARCANE_STONE_BRICKS.get();
        // Arcane bricks in the layers below, corners excluded, turn into obsidian tile.
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                if (Math.abs(x) == 3 && Math.abs(z) == 3) {
                    continue;
                }
                // Five layers under a 45-column footprint (7x7 minus corners), up to 225
                // positions. Any arcane bricks in this volume convert on every load, not only
                // original ones.
                for (int y = -5; y <= -1; y++) {
                    BlockPos at = worldPosition.offset(x, y, z);
                    if (level.getBlockState(at).is(brick)) {
                        // Flag 2 sends the change to clients without notifying neighbours.
                        level.setBlock(at, CrimsonContent.OBSIDIAN_TILE.get().defaultBlockState(), 2);
                    }
                }
            }
        }
        // Old top: the cap two above becomes the obelisk, and obelisk blocks above it become body blocks.
        BlockPos base = worldPosition.above(2);
        // Without the cap two above, the top is left alone. An upgraded altar has the obelisk
        // there, so this part only acts once.
        if (!level.getBlockState(base).is(CrimsonContent.CAP.get())) {
            return;
        }
        level.setBlock(base, CrimsonContent.OBELISK.get().defaultBlockState(), 2);
        // Starts one above the new obelisk, so that block stays an obelisk.
        for (int y = 1; y <= 4; y++) {
            if (level.getBlockState(base.above(y)).is(CrimsonContent.OBELISK.get())) {
                level.setBlock(base.above(y), CrimsonContent.OBELISK_BODY.get().defaultBlockState(), 2);
            }
        }
    }

    private AABB around() {
        // The altar block grown by 24 sideways and 16 up and down: a 49 by 33 by 49 box.
        return new AABB(worldPosition).inflate(24.0, 16.0, 24.0);
    }

    /** Spawns a knight near the altar while clerics remain; with none left the spawner stops. */
    private void spawnGuards(ServerLevel level) {
        // With no clerics left in range the knight phase ends; nothing in this class turns the
        // spawner back on for type 0.
        if (level.getEntitiesOfClass(CultistEntity.Cleric.class, around()).isEmpty()) {
            setSpawner(false);
            return;
        }
        // Knights stop once 8 CultistEntity instances are in the box.
        if (level.getEntitiesOfClass(CultistEntity.class, around()).size() >= 8) {
            return;
        }
        RandomSource random = level.random;
        // Each horizontal offset is 4..10 times -1, 0 or 1: either 0 or 4..10 blocks either way (7
        // * -1 = -7). Height is -3..3. When both horizontal offsets are 0, the attempt lands on
        // the altar's own column.
        int x = this.worldPosition.getX() + Mth.nextInt(random, 4, 10) * Mth.nextInt(random, -1, 1);
        int y = this.worldPosition.getY() + Mth.nextInt(random, 0, 3) * Mth.nextInt(random, -1, 1);
        int z = this.worldPosition.getZ() + Mth.nextInt(random, 4, 10) * Mth.nextInt(random, -1, 1);
        BlockPos at = new BlockPos(x, y, z);
        // A failed position is not retried; the next attempt comes 40 ticks later.
        if (!solidBelow(level, at)) {
            return;
        }
        CultistEntity.Knight knight = CrimsonContent.KNIGHT.get().create(level);
        if (knight == null) {
            return;
        }
        knight.moveTo(x, y, z, 0, 0);
        if (!fits(level, knight)) {
            return;
        }
        knight.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
        knight.spawnAnim();
        knight.restrictTo(this.worldPosition, 16);
        level.addFreshEntity(knight);
    }

    /**
     * Spawns the Eldritch Guardian near the altar if none is around yet.
     */
    private void spawnGuardian(ServerLevel level) {
        RandomSource random = level.random;
        BlockPos at = this.worldPosition.offset(
                Mth.nextInt(random, 4, 10) * Mth.nextInt(random, -1, 1),
                Mth.nextInt(random, 0, 3) * Mth.nextInt(random, -1, 1),
                Mth.nextInt(random, 4, 10) * Mth.nextInt(random, -1, 1));
        // Only one guardian at a time, searched in a box 8 blocks wider each way than around().
        // This phase never turns the spawner off, so a missing guardian is replaced.
        if (!solidBelow(level, at)
                || !level.getEntitiesOfClass(EldritchGuardian.class,
                around().inflate(8.0, 0, 8.0)).isEmpty()) {
            return;
        }
        EldritchGuardian guardian = WarpEntities.ELDRITCH_GUARDIAN.get().create(level);
        if (guardian == null) {
            return;
        }
        guardian.moveTo(at.getX(), at.getY(), at.getZ(), 0, 0);
        // Unlike knights, the guardian's own spawn rules must pass too.
        if (!fits(level, guardian) || !guardian.checkSpawnRules(level, MobSpawnType.STRUCTURE)) {
            return;
        }
        guardian.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
        guardian.spawnAnim();
        guardian.restrictTo(this.worldPosition, 16);
        level.addFreshEntity(guardian);
    }

    private void spawnClerics(ServerLevel level) {
        int success = 0;
        // One cleric at each corner around the altar
        int[][] corners = new int[][]{{-2, -2}, {-2, 2}, {2, -2}, {2, 2}};
        for (int[] corner : corners) {
            BlockPos at = this.worldPosition.offset(corner[0], 0, corner[1]);
            if (!solidBelow(level, at)) {
                continue;
            }
            CultistEntity.Cleric cleric = CrimsonContent.CLERIC.get().create(level);
            if (cleric == null) {
                continue;
            }
            cleric.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
            if (!fits(level, cleric)) {
                continue;
            }
            cleric.restrictTo(this.worldPosition, 8);
            cleric.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
            cleric.spawnAnim();
            // Only clerics actually added to the level count toward success and become ritualists.
            if (level.addFreshEntity(cleric)) {
                success++;
                cleric.setRitualist(true);
            }
        }
        // At least three of four must be added. A weaker pass leaves the flag off, so the next
        // pass may add clerics beside those already there.
        if (success > 2) {
            this.spawnedClerics = true;
            this.setChanged();
        }
    }

    private static boolean solidBelow(ServerLevel level, BlockPos at) {
        // The chunk check comes first so no block is read from an unloaded chunk. The block under
        // at must have a sturdy top face.
        return level.hasChunkAt(at) && level.getBlockState(at.below()).isFaceSturdy(level, at.below(), Direction.UP);
    }

    private static boolean fits(ServerLevel level, Mob mob) {
        return level.isUnobstructed(mob) && level.noCollision(mob) && !level.containsAnyLiquid(mob.getBoundingBox());
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("spawnedClerics", spawnedClerics);
        tag.putBoolean("spawner", spawner);
        tag.putByte("spawntype", spawnType);
        tag.putByte("eyes", eyes);
        tag.putBoolean("open", open);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys read as false or 0, so an altar saved without them starts idle with no
        // eyes.
        this.spawnedClerics = tag.getBoolean("spawnedClerics");
        this.spawner = tag.getBoolean("spawner");
        this.spawnType = tag.getByte("spawntype");
        this.eyes = tag.getByte("eyes");
        this.open = tag.getBoolean("open");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get only eyes and open; spawner state stays on the server.
        CompoundTag tag = new CompoundTag();
        tag.putByte("eyes", eyes);
        tag.putBoolean("open", open);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

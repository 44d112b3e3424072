/*
 * Block entity for a bellows: it stores which way the bellows faces and whether it sits against a
 * vanilla furnace, and leaves the behaviour to BellowsState. On the client each tick drives
 * BellowsState's animation and sound. On the server each tick reads the cooking progress of the
 * furnace in front, lets BellowsState choose a new value and writes that back. Both fields are
 * saved to NBT and sent to clients in the update tag.
 */
package dev.dalmetec.tc4modern;

import java.util.random.RandomGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.common.tiles.BellowsState;

public final class BellowsEntity extends BlockEntity {
    public final BellowsState bellows = new BellowsState();

    public BellowsEntity(BlockPos pos, BlockState state) {
        super(TC4Modern.BELLOWS_ENTITY.get(), pos, state);
    }

    public void placed(Direction clicked) {
        // Faces away from the clicked face, toward the block it was placed against; stored as the
        // 3D data value 0-5.
        bellows.orientation = (byte) clicked.getOpposite().get3DDataValue();
        BlockState attached = level.getBlockState(worldPosition.relative(clicked.getOpposite()));
        bellows.onVanillaFurnace = attached.is(Blocks.FURNACE);
        // Flag 3 makes the client receive the new orientation through getUpdatePacket.
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, BellowsEntity tile) {
        boolean powered = level.hasNeighborSignal(pos);
        if (level.isClientSide) {
            // Adapts level.random to RandomGenerator. The sound callback plays the ghast shot at
            // volume 0.01 and the pitch BellowsState picks.
            tile.bellows.clientTick(powered, new RandomGenerator() {
                @Override
                public long nextLong() {
                    return level.random.nextLong();
                }

                @Override
                public float nextFloat() {
                    return level.random.nextFloat();
                }
            }, pitch -> level.playLocalSound(
                    pos.getX() + 0.5,
                    pos.getY() + 0.5,
                    pos.getZ() + 0.5,
                    SoundEvents.GHAST_SHOOT,
                    SoundSource.BLOCKS,
                    0.01F,
                    (float) pitch,
                    false));
            return;
        }

        Direction direction = Direction.from3DDataValue(tile.bellows.orientation);
        // Only the horizontal step is used, so for an UP or DOWN orientation the offset is zero.
        // The target is then this bellows itself and progress reads 0.
        BlockEntity target = level.getBlockEntity(pos.offset(direction.getStepX(), 0, direction.getStepZ()));
        int progress = target instanceof FurnaceBlockEntity furnace ? furnace.cookingProgress : 0;
        int next = tile.bellows.furnaceTick(powered, progress);
        // Writes back only on a change and only to a furnace, so setChanged is not called on every
        // tick.
        if (next != progress && target instanceof FurnaceBlockEntity furnace) {
            furnace.cookingProgress = next;
            furnace.setChanged();
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putByte("orientation", bellows.orientation);
        tag.putBoolean("onVanillaFurnace", bellows.onVanillaFurnace);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        bellows.orientation = tag.getByte("orientation");
        bellows.onVanillaFurnace = tag.getBoolean("onVanillaFurnace");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the orientation and the furnace flag, so the client renders the bellows facing the
        // right way.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

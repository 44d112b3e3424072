// Stand-in for net.minecraft.world.entity.ai.goal.OpenDoorGoal (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;

/** Opens a closed door on the mob's path when it reaches it, and (if asked) closes it again behind it. */
public class OpenDoorGoal extends Goal {
    public final Mob mob;
    public final boolean closeDoor;
    public BlockPos doorPos = BlockPos.ZERO;
    public boolean hasDoor;
    public boolean passed;
    public float doorOpenDirX;
    public float doorOpenDirZ;
    public int forgetTime;

    public OpenDoorGoal(Mob mob, boolean closeDoor) {
        this.mob = mob;
        this.closeDoor = closeDoor;
    }

    public boolean isOpen() {
        BlockState state = mob.level().getBlockState(doorPos);
        return state.getBlock() instanceof DoorBlock && state.getValue(DoorBlock.OPEN);
    }

    public void setOpen(boolean open) {
        BlockState state = mob.level().getBlockState(doorPos);
        if (!(state.getBlock() instanceof DoorBlock) || state.getValue(DoorBlock.OPEN) == open) return;
        // Only the block states of the two halves change here; Minecraft's door opening also plays
        // the door sound.
        mob.level().setBlock(doorPos, state.setValue(DoorBlock.OPEN, open), Block.UPDATE_ALL);
        for (BlockPos other : new BlockPos[] {doorPos.above(), doorPos.below()}) {
            BlockState half = mob.level().getBlockState(other);
            if (half.getBlock() == state.getBlock()) {
                mob.level().setBlock(other, half.setValue(DoorBlock.OPEN, open), Block.UPDATE_ALL);
            }
        }
    }

    @Override
    public boolean canUse() {
        // Minecraft's door goal looks for a door only after the mob has collided horizontally and
        // only when it uses ground navigation, and it accepts only doors that open by hand; this
        // stub checks none of these.
        Path path = mob.getNavigation().getPath();
        if (path == null || path.isDone()) return false;
        for (int i = 0; i < Math.min(path.getNextNodeIndex() + 2, path.getNodeCount()); i++) {
            BlockPos pos = path.getNodePos(i);
            if (mob.distanceToSqr(pos.getX() + 0.5, mob.getY(), pos.getZ() + 0.5) > 2.25) continue;
            if (mob.level().getBlockState(pos).getBlock() instanceof DoorBlock) {
                doorPos = pos;
                hasDoor = true;
                return true;
            }
        }
        doorPos = mob.blockPosition().above();
        hasDoor = mob.level().getBlockState(doorPos).getBlock() instanceof DoorBlock;
        return hasDoor;
    }

    @Override
    public boolean canContinueToUse() {
        return closeDoor && forgetTime > 0 && !passed;
    }

    @Override
    public void start() {
        passed = false;
        doorOpenDirX = (float) (doorPos.getX() + 0.5 - mob.getX());
        doorOpenDirZ = (float) (doorPos.getZ() + 0.5 - mob.getZ());
        forgetTime = 20;
        setOpen(true);
    }

    @Override
    public void stop() {
        if (closeDoor) setOpen(false);
    }

    @Override
    public void tick() {
        --forgetTime;
        float dx = (float) (doorPos.getX() + 0.5 - mob.getX());
        float dz = (float) (doorPos.getZ() + 0.5 - mob.getZ());
        if (doorOpenDirX * dx + doorOpenDirZ * dz < 0.0F) passed = true;
    }
}

/*
 * Block entity shared by the centrifuge and the essentia crystalizer. It keeps its working data in
 * an AlchemyMachineState and exposes that data to essentia tubes through IEssentiaTransport. On
 * the server, tick() looks up the neighbouring transport and lets the state advance with redstone
 * power, an earth vis drain and the eject callback. It syncs to clients whenever the state reports
 * a change. On the client it only animates, plays the pump sound and spawns vent particles. Input
 * and output aspects plus facing are saved to NBT and sent in the update tag, so clients render
 * the same state.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.IEssentiaTransport;
import thaumcraft.common.tiles.essentia.AlchemyMachineState;

public final class AlchemyMachineEntity extends BlockEntity implements IEssentiaTransport {
    /**
     * Whether the state acts as a crystalizer is fixed in the constructor from the block state the
     * entity is created with.
     */
    public final AlchemyMachineState state;
    /**
     * Client-side count of remaining vent ticks; triggerEvent sets it to 7 and each client tick
     * uses one. It is never saved.
     */
    public int venting;

    public AlchemyMachineEntity(BlockPos pos, BlockState blockState) {
        super(AlchemyMachines.ENTITY.get(), pos, blockState);
        this.state = new AlchemyMachineState(blockState.is(AlchemyMachines.CRYSTALIZER.get()));
    }

    /**
     * Marks the entity dirty for saving and pushes a block update so clients receive the new
     * update tag. The level is null until the entity is placed in a world, hence the check.
     */
    public void changed() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public static void tick(Level level, BlockPos pos, BlockState blockState, AlchemyMachineEntity entity) {
        boolean power = level.hasNeighborSignal(pos);
        if (level.isClientSide) {
            // Rotation before animating, truncated to whole degrees, so the crossing of a half
            // turn can be detected afterwards.
            int before = (int) entity.state.rotation;
            entity.state.animate(power);
            // Centrifuge only: plays the pump sound when rotation passes a multiple of 180
            // degrees. For example, 170 before and 185 after gives 170 >= 160 and 5 <= 20. Speed
            // must be positive, so a stopped rotor stays silent.
            if (!entity.state.crystalizer && entity.state.rotation % 180.0F <= 20.0F && before % 180 >= 160 && entity.state.speed > 0.0F) {
                level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        SoundEvent.createVariableRangeEvent(AlchemyContent.id("pump")),
                        SoundSource.BLOCKS, 1.0F, 1.0F, false);
            }
            // Emits one puff per client tick out of the side opposite facing until the counter
            // reaches zero.
            if (entity.venting > 0) {
                entity.venting--;
                vent(level, pos, entity.state.facing.getOpposite(), 2.1D);
            }
        } else {
            // The crystalizer pulls from the side it faces and the centrifuge from below, the same
            // sides canInputFrom accepts.
            IEssentiaTransport source = EssentiaTransport.connectable(level, pos,
                    entity.state.crystalizer ? entity.state.facing : Direction.DOWN);
            // The state does the work. The vis callback drains the requested amount of earth from
            // the network around pos, with an empty per-node hook, and eject receives each
            // finished aspect. A true result means something changed and must be saved and synced.
            if (entity.state.tick(power, source,
                    requested -> VisNetwork.drain((ServerLevel) level, pos, Aspect.EARTH, requested,
                            (node, color) -> {}),
                    entity::eject, level.random)) {
                entity.changed();
            }
        }
    }

    /**
     * Hands a puff to EssentiaTubeEntity.clientVent near the block centre, offset toward dir by
     * 1/divisor of a block, with up to 0.1 of random jitter on position and velocity. For example,
     * dir UP with divisor 2.1 starts it about 0.48 above centre, moving up at about 0.25.
     */
    static void vent(Level level, BlockPos pos, Direction dir, double divisor) {
        RandomSource random = level.random;
        EssentiaTubeEntity.clientVent.accept(new EssentiaTubeEntity.Vent(level,
                pos.getX() + 0.5D + 0.1D - random.nextFloat() * 0.2D + dir.getStepX() / divisor,
                pos.getY() + 0.5D + 0.1D - random.nextFloat() * 0.2D + dir.getStepY() / divisor,
                pos.getZ() + 0.5D + 0.1D - random.nextFloat() * 0.2D + dir.getStepZ() / divisor,
                dir.getStepX() / 4.0D + 0.1D - random.nextFloat() * 0.2D,
                dir.getStepY() / 4.0D + 0.1D - random.nextFloat() * 0.2D,
                dir.getStepZ() / 4.0D + 0.1D - random.nextFloat() * 0.2D,
                0xFFFFFF));
    }

    /**
     * Turns one aspect into a single crystal and first offers it to an item handler in the block
     * opposite facing, asking on that neighbour's face toward this machine. Whatever is not
     * inserted drops as an item entity 0.65 out from centre with a small push outward. Block event
     * 0 is fired only for a dropped item and starts the client vent in triggerEvent; the
     * extinguish sound plays either way.
     */
    void eject(Aspect aspect) {
        ItemStack stack = LiquidDeath.crystal(aspect, 1);
        Direction out = state.facing.getOpposite();
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, worldPosition.relative(out), state.facing);
        if (handler != null) {
            stack = ItemHandlerHelper.insertItemStacked(handler, stack, false);
        }
        if (!stack.isEmpty()) {
            ItemEntity item = new ItemEntity(level,
                    worldPosition.getX() + 0.5D + out.getStepX() * 0.65D,
                    worldPosition.getY() + 0.5D + out.getStepY() * 0.65D,
                    worldPosition.getZ() + 0.5D + out.getStepZ() * 0.65D,
                    stack);
            item.setDeltaMovement(out.getStepX() * 0.04D, out.getStepY() * 0.04D, out.getStepZ() * 0.04D);
            level.addFreshEntity(item);
            level.blockEvent(worldPosition, getBlockState().getBlock(), 0, 0);
        }
        level.playSound(null, worldPosition, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.25F,
                2.6F + (level.random.nextFloat() - level.random.nextFloat()) * 0.8F);
    }

    @Override
    public boolean triggerEvent(int id, int param) {
        // Any non-negative id is accepted. The client starts 7 vent ticks, and the server returns
        // true so the event is passed on to clients.
        if (id >= 0) {
            if (level != null && level.isClientSide) {
                venting = 7;
            }
            return true;
        }
        return super.triggerEvent(id, param);
    }

    /**
     * The crystalizer connects only on its facing side; the centrifuge connects on top and bottom,
     * taking input from the bottom and giving output at the top.
     */
    @Override public boolean isConnectable(Direction dir) {
        return state.crystalizer ? dir == state.facing : dir == Direction.UP || dir == Direction.DOWN;
    }

    @Override public boolean canInputFrom(Direction dir) {
        return dir == (state.crystalizer ? state.facing : Direction.DOWN);
    }

    @Override public boolean canOutputTo(Direction dir) {
        return !state.crystalizer && dir == Direction.UP;
    }

    /**
     * Suction comes from the state rather than being stored, so this setter ignores its arguments
     * and no suction type is reported.
     */
    @Override public void setSuction(Aspect aspect, int amount) {}

    @Override public Aspect getSuctionType(Direction dir) { return null; }

    @Override public int getSuctionAmount(Direction dir) {
        // Redstone power is passed to the state's suction calculation; with no level it counts as
        // unpowered.
        return state.suction(dir, level != null && level.hasNeighborSignal(worldPosition));
    }

    @Override
    public Aspect getEssentiaType(Direction dir) {
        // Reports the held aspect for every side: the input for a crystalizer, the output for a
        // centrifuge.
        return state.crystalizer ? state.input : state.output;
    }

    @Override
    public int getEssentiaAmount(Direction dir) {
        // The machine holds at most one unit, so the amount is only ever 0 or 1.
        return getEssentiaType(dir) == null ? 0 : 1;
    }

    @Override
    public int takeEssentia(Aspect aspect, int amount, Direction dir) {
        // Only the centrifuge's top side yields, and only the exact held aspect. One unit is
        // returned whatever amount was asked for, and the slot is cleared and synced.
        if (canOutputTo(dir) && state.output != null && aspect == state.output) {
            state.output = null;
            changed();
            return 1;
        }
        return 0;
    }

    @Override
    public int addEssentia(Aspect aspect, int amount, Direction dir) {
        // The state decides which side and aspect it accepts; only a nonzero result is saved and
        // synced.
        int result = state.add(aspect, amount, dir);
        if (result != 0) {
            changed();
        }
        return result;
    }

    @Override public int getMinimumSuction() { return 0; }

    @Override public boolean renderExtendedTube() { return false; }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Absent aspects are skipped rather than written as a key.
        if (state.input != null) tag.putString("aspectIn", state.input.getTag());
        if (state.output != null) tag.putString("aspectOut", state.output.getTag());
        // Facing is stored as its 3D data value in one byte and restored with from3DDataValue in
        // loadAdditional.
        tag.putByte("face", (byte) state.facing.get3DDataValue());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        state.input = Aspect.getAspect(tag.getString("aspectIn"));
        state.output = Aspect.getAspect(tag.getString("aspectOut"));
        state.facing = Direction.from3DDataValue(tag.getByte("face"));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries the full saved data, so clients get facing and both aspects for
        // rendering.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

/*
 * Block entity for a tube buffer that keeps its essentia and per-side settings in a
 * TubeBufferState and exposes them through IEssentiaTransport. Ticks and transfer calls each build
 * a fresh Host, through which the state finds neighbouring transports, counts adjacent bellows,
 * draws randomness and asks for a sync. A wand use picks the face the player aims at. Sneaking
 * cycles that face's choke level; otherwise the face's open flag is toggled and mirrored onto an
 * adjacent tube or buffer. Aspects, open sides and choke levels go to NBT, and the same tag is
 * sent to clients.
 */
package dev.dalmetec.tc4modern;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.aspects.IEssentiaTransport;
import thaumcraft.common.tiles.essentia.TubeBufferState;

public final class EssentiaBufferEntity extends BlockEntity implements IEssentiaTransport {
    public final TubeBufferState state = new TubeBufferState();
    private final Random random = new Random();

    public EssentiaBufferEntity(BlockPos pos, BlockState blockState) {
        super(EssentiaTubes.BUFFER_ENTITY.get(), pos, blockState);
    }

    /**
     * Allocated on every call and holding no fields of its own, it reads level and worldPosition
     * live, so it needs a placed entity.
     */
    TubeBufferState.Host host() {
        return new TubeBufferState.Host() {
            @Override public IEssentiaTransport connectable(Direction face) {
                return EssentiaTransport.connectable(level, worldPosition, face);
            }

            @Override public Random random() {
                return random;
            }

            // Counts neighbours whose bellows orientation is the direction pointing back at this
            // buffer and which receive no redstone signal.
            @Override public int countBellows() {
                int count = 0;
                for (var dir : Direction.values()) {
                    var p = worldPosition.relative(dir);
                    if (level.getBlockEntity(p) instanceof BellowsEntity bellowsEntity
                            && bellowsEntity.bellows.orientation == dir.getOpposite().get3DDataValue()
                            && !level.hasNeighborSignal(p)) count++;
                }
                return count;
            }

            @Override public void changed() {
                sync();
            }
        };
    }

    /**
     * Marking the entity dirty saves it, and sendBlockUpdated with flag 3 makes the server resend
     * the update packet to clients.
     */
    void sync() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    /**
     * The flag passed to the state is true only on the logical server.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, EssentiaBufferEntity entity) {
        entity.state.tick(entity.host(), !level.isClientSide);
    }

    public void useWand(UseOnContext context) {
        var player = context.getPlayer();
        if (player == null || level == null) return;
        var start = player.getEyePosition();
        var end = start.add(player.getLookAngle().scale(player.blockInteractionRange()));
        int selected = -1;
        double nearest = Double.POSITIVE_INFINITY;
        // Tests only faces with a transport neighbour. Each face's trace box is shifted to this
        // block and clipped against the eye-to-reach ray, and the hit closest to the eye wins.
        for (int index = 0; index < 6; index++) {
            if (!(level.getBlockEntity(worldPosition.relative(Direction.from3DDataValue(index))) instanceof IEssentiaTransport)) continue;
            var hit = EssentiaTubeEntity.traceBox(index).move(worldPosition).clip(start, end);
            if (hit.isPresent() && start.distanceToSqr(hit.get()) < nearest) {
                nearest = start.distanceToSqr(hit.get());
                selected = index;
            }
        }
        // A miss on every face leaves the wand use with no effect and no swing.
        if (selected < 0) return;
        player.swing(context.getHand());
        if (player.isShiftKeyDown()) {
            // The client only plays the sound; the server alone changes the choke level, and both
            // sides return here.
            if (level.isClientSide) level.playLocalSound(
                    worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5,
                    SoundEvent.createVariableRangeEvent(AlchemyContent.id("squeek")),
                            SoundSource.BLOCKS, 0.6F, 1.1F + level.random.nextFloat() * 0.2F, false);
            else {
                // Cycles the choke level 0, 1, 2, 0.
                state.chokedSides[selected]++;
                if (state.chokedSides[selected] > 2) state.chokedSides[selected] = 0;
                sync();
            }
            return;
        }
        if (level.isClientSide) {
            level.playLocalSound(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5,
                    SoundEvent.createVariableRangeEvent(AlchemyContent.id("tool")),
                            SoundSource.BLOCKS, 0.5F, 0.9F + level.random.nextFloat() * 0.2F, false);
            return;
        }
        // Toggles only on the server, after the client-side branch above has returned.
        state.openSides[selected] = !state.openSides[selected];
        var dir = Direction.from3DDataValue(selected);
        // Copies the new flag onto the neighbour's facing side so both ends of the connection
        // agree; a tube and a buffer are checked separately.
        if (level.getBlockEntity(worldPosition.relative(dir)) instanceof EssentiaTubeEntity tube) {
            tube.state.openSides[dir.getOpposite().get3DDataValue()] = state.openSides[selected];
            tube.sync();
        }
        if (level.getBlockEntity(worldPosition.relative(dir)) instanceof EssentiaBufferEntity buffer) {
            buffer.state.openSides[dir.getOpposite().get3DDataValue()] = state.openSides[selected];
            buffer.sync();
        }
        sync();
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        state.aspects.writeToNBT(tag);
        // Open sides are stored as one byte each, 1 for open and 0 for closed.
        byte[] sides = new byte[6];
        for (int i = 0; i < 6; i++) sides[i] = state.openSides[i] ? (byte) 1 : (byte) 0;
        tag.putByteArray("open", sides);
        tag.putByteArray("choke", state.chokedSides);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Clearing first means an aspect missing from the tag does not survive a reload.
        state.aspects.aspects.clear();
        state.aspects.readFromNBT(tag);
        byte[] sides = tag.getByteArray("open");
        // An array of the wrong length leaves the current open flags untouched.
        if (sides.length == 6) for (int i = 0; i < 6; i++) state.openSides[i] = sides[i] == 1;
        byte[] choke = tag.getByteArray("choke");
        // A choke array shorter than 6 is replaced by all zeros; a longer one is kept as it is.
        state.chokedSides = choke.length < 6 ? new byte[6] : choke;
    }

    /**
     * The client receives the full saved tag, including aspects and side settings, both on chunk
     * load and with each sync packet.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override public boolean isConnectable(Direction side) {
        return state.isConnectable(side);
    }

    @Override public boolean canInputFrom(Direction side) {
        return state.canInputFrom(side);
    }

    @Override public boolean canOutputTo(Direction side) {
        return state.canOutputTo(side);
    }

    /**
     * Suction is not stored here; the buffer's suction comes from the state's getSuctionAmount,
     * and it reports no suction type.
     */
    @Override public void setSuction(Aspect aspect, int amount) {}

    @Override public Aspect getSuctionType(Direction side) {
        return null;
    }

    @Override public int getSuctionAmount(Direction side) {
        return state.getSuctionAmount(side);
    }

    @Override public int takeEssentia(Aspect aspect, int amount, Direction side) {
        return state.takeEssentia(host(), aspect, amount, side);
    }

    @Override public int addEssentia(Aspect aspect, int amount, Direction side) {
        return state.addEssentia(host(), aspect, amount, side);
    }

    @Override public Aspect getEssentiaType(Direction side) {
        var aspects = state.aspects.size() > 0 ? state.aspects.getAspects() : null;
        // Picks one stored aspect at random, whatever the side; before a level is set, the
        // entity's own Random is used.
        return aspects == null ? null : aspects[level == null ? random.nextInt(aspects.length) : level.random.nextInt(aspects.length)];
    }

    @Override public int getEssentiaAmount(Direction side) {
        // Reports the visSize of the whole aspect list, whatever side is asked.
        return state.aspects.visSize();
    }

    @Override public int getMinimumSuction() {
        return 0;
    }

    @Override public boolean renderExtendedTube() {
        return false;
    }

    public AspectList getAspects() {
        return state.aspects;
    }
}

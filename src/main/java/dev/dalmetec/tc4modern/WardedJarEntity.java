/*
 * Block entity for an essentia jar that keeps its contents in a JarState, or a VoidJarState when
 * the block is the void jar, and exposes them through IEssentiaTransport only on its top face.
 * Each server tick lets the state act on whatever is connectable above. Any change goes through
 * changed, which marks the entity dirty and sends a block update so clients receive the update
 * tag. The same write and read pair serves both saving to disk and client sync.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.IEssentiaTransport;
import thaumcraft.common.tiles.essentia.JarState;
import thaumcraft.common.tiles.essentia.VoidJarState;

public final class WardedJarEntity extends BlockEntity implements IEssentiaTransport {
    public final JarState state;

    public WardedJarEntity(BlockPos pos, BlockState blockState) {
        super(EssentiaDevices.JAR_ENTITY.get(), pos, blockState);
        // The state type is chosen once, from the block state at construction.
        this.state = blockState.is(AlchemyMachines.VOID_JAR.get()) ? new VoidJarState() : new JarState();
    }

    public void changed() {
        setChanged();
        // The level is null before the entity is added to a world; marking it dirty still happens
        // in that case.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, WardedJarEntity jar) {
        // tick reports whether the contents changed, and only then is the jar saved and synced.
        if (jar.state.tick(EssentiaTransport.connectable(level, pos, Direction.UP))) jar.changed();
    }

    @Override public boolean isConnectable(Direction face) { return face == Direction.UP; }
    @Override public boolean canInputFrom(Direction face) { return face == Direction.UP; }
    @Override public boolean canOutputTo(Direction face) { return face == Direction.UP; }
    /**
     * Suction requests are ignored, because suction is always derived from the state.
     */
    @Override public void setSuction(Aspect aspect, int priority) {}
    @Override public Aspect getSuctionType(Direction face) { return state.getSuctionType(); }
    @Override public int getSuctionAmount(Direction face) { return state.getSuctionAmount(); }
    @Override public Aspect getEssentiaType(Direction face) { return state.aspect; }
    @Override public int getEssentiaAmount(Direction face) { return state.amount; }

    @Override
    public int takeEssentia(Aspect aspect, int amount, Direction face) {
        // Taking is all or nothing: the caller gets the full amount or 0.
        if (!canOutputTo(face) || !state.takeFromContainer(aspect, amount)) return 0;
        changed();
        return amount;
    }

    @Override
    public int addEssentia(Aspect aspect, int amount, Direction face) {
        if (!canInputFrom(face)) return 0;
        // Returns amount minus whatever addToContainer returns. For example, 5 requested with 2
        // returned gives 3, and changed runs only when this result is positive.
        int remaining = amount - state.addToContainer(aspect, amount);
        if (remaining > 0) changed();
        return remaining;
    }

    @Override public int getMinimumSuction() { return state.getMinimumSuction(); }
    @Override public boolean renderExtendedTube() { return true; }

    void write(CompoundTag tag) {
        if (state.aspect != null) tag.putString("Aspect", state.aspect.getTag());
        if (state.aspectFilter != null) tag.putString("AspectFilter", state.aspectFilter.getTag());
        // The amount is stored as a short and facing as a byte, and read restores them with the
        // matching getters.
        tag.putShort("Amount", (short) state.amount);
        tag.putByte("facing", (byte) state.facing);
    }

    void read(CompoundTag tag) {
        // read overwrites all four fields even when keys are absent, because write omits Aspect
        // and AspectFilter when they are null.
        state.aspect = Aspect.getAspect(tag.getString("Aspect"));
        state.aspectFilter = Aspect.getAspect(tag.getString("AspectFilter"));
        state.amount = tag.getShort("Amount");
        // Facing defaults to 2 when the tag has no facing key.
        state.facing = tag.contains("facing") ? tag.getByte("facing") : 2;
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) { super.saveAdditional(tag, registries); write(tag); }
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) { super.loadAdditional(tag, registries); read(tag); }
    /**
     * Clients receive the same fields as the saved data, through write.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}

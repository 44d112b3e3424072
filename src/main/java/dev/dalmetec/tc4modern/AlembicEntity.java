package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.IEssentiaTransport;
import thaumcraft.common.tiles.essentia.AlchemyFurnaceState;
import thaumcraft.common.tiles.essentia.JarState;

/**
 * An alembic on an alchemical furnace: it catches the essentia the furnace boils off, one aspect
 * at a time up to State.CAPACITY, and gives it up to phials, golems and devices that pull from
 * its top or sides. It never pulls essentia itself.
 */
public final class AlembicEntity extends BlockEntity implements IEssentiaTransport {
    /**
     * Contents of an alembic: a jar's rules (one aspect, an optional label that limits it, the
     * label's side 2-5), with half a jar's room.
     */
    public static final class State extends JarState {
        /** Essentia an alembic holds. */
        public static final int CAPACITY = 32;

        @Override
        public int addToContainer(Aspect added, int count) {
            if (count <= 0) return 0;
            if (!doesContainerAccept(added)) return count;
            int fits = Math.min(count, CAPACITY - Math.max(0, amount));
            if (fits <= 0) return count;
            aspect = added;
            amount = Math.max(0, amount) + fits;
            return count - fits;
        }
    }

    public final State state = new State();

    public AlembicEntity(BlockPos pos, BlockState blockState) {
        super(EssentiaDevices.ALEMBIC_ENTITY.get(), pos, blockState);
    }

    /** Saves and sends the contents to clients. */
    public void changed() {
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    /** This alembic as the furnace below sees it; anything that goes in is saved and synced. */
    public AlchemyFurnaceState.Alembic bound() {
        return (aspect, amount) -> {
            int left = state.addToContainer(aspect, amount);
            if (left < amount) changed();
            return left;
        };
    }

    /** Whether an alchemical furnace is directly below, so the renderer draws the feed pipe. */
    public boolean aboveFurnace() {
        return level != null && level.getBlockState(worldPosition.below()).is(EssentiaDevices.FURNACE.get());
    }

    /** Whether another alembic is directly below, so the renderer joins the two. */
    public boolean aboveAlembic() {
        return level != null && level.getBlockState(worldPosition.below()).is(EssentiaDevices.ALEMBIC.get());
    }

    /** Tubes and devices reach the alembic from any side but the bottom, where the furnace sits. */
    @Override public boolean isConnectable(Direction face) { return face != Direction.DOWN; }
    @Override public boolean canInputFrom(Direction face) { return false; }
    @Override public boolean canOutputTo(Direction face) { return face != Direction.DOWN; }
    /** An alembic pulls nothing, so its suction stays 0 whatever is set. */
    @Override public void setSuction(Aspect aspect, int amount) {}
    @Override public Aspect getSuctionType(Direction face) { return null; }
    @Override public int getSuctionAmount(Direction face) { return 0; }
    @Override public int getMinimumSuction() { return 0; }
    @Override public Aspect getEssentiaType(Direction face) { return state.amount > 0 ? state.aspect : null; }
    @Override public int getEssentiaAmount(Direction face) { return state.amount; }
    @Override public boolean renderExtendedTube() { return false; }

    /** Hands out as much of the asked amount as it holds of that aspect. */
    @Override
    public int takeEssentia(Aspect aspect, int amount, Direction face) {
        if (face != null && !canOutputTo(face)) return 0;
        int taken = Math.min(amount, state.amount);
        if (aspect == null || aspect != state.aspect || taken <= 0 || !state.takeFromContainer(aspect, taken)) return 0;
        changed();
        return taken;
    }

    /** Only the furnace below fills an alembic. */
    @Override
    public int addEssentia(Aspect aspect, int amount, Direction face) {
        return 0;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (state.aspect != null) tag.putString("Aspect", state.aspect.getTag());
        if (state.aspectFilter != null) tag.putString("AspectFilter", state.aspectFilter.getTag());
        tag.putShort("Amount", (short) state.amount);
        tag.putByte("facing", (byte) state.facing);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys give no aspect and no label, so an emptied alembic syncs as empty.
        state.aspect = Aspect.getAspect(tag.getString("Aspect"));
        state.aspectFilter = Aspect.getAspect(tag.getString("AspectFilter"));
        state.amount = tag.getShort("Amount");
        state.facing = tag.contains("facing") ? tag.getByte("facing") : 2;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

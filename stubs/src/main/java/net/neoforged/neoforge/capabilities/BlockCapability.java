// Stand-in for net.neoforged.neoforge.capabilities.BlockCapability (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A capability of blocks. Providers registered for a block, and for a block entity type (asked whenever the block
 * entity at the position is of that type), answer in registration order; the first non-null answer wins.
 */
public class BlockCapability<T, C> extends BaseCapability<T, C> {
    public Map<Block, List<IBlockCapabilityProvider<T, C>>> providers = new HashMap<>();
    public Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> blockEntityProviders = new HashMap<>();

    protected BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        super(name, typeClass, contextClass);
    }

    /**
     * Each call makes a new capability; NeoForge returns the existing one for an equal name, type
     * class and context class.
     */
    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return new BlockCapability<>(name, typeClass, contextClass);
    }

    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    public static <T> BlockCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    /** Asks the providers; a missing state or block entity is read from the level. */
    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, C context) {
        // A missing state is read from the level even when a block entity is given; NeoForge takes
        // it from that block entity.
        if (state == null) {
            state = level.getBlockState(pos);
        }
        if (blockEntity == null && state.hasBlockEntity()) {
            blockEntity = level.getBlockEntity(pos);
        }
        // All block entity type providers answer before any block provider; NeoForge asks both
        // kinds in one per-block list in registration order.
        if (blockEntity != null) {
            List<ICapabilityProvider<BlockEntity, C, T>> list = blockEntityProviders.get(blockEntity.getType());
            if (list != null) {
                for (ICapabilityProvider<BlockEntity, C, T> provider : list) {
                    T result = provider.getCapability(blockEntity, context);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        List<IBlockCapabilityProvider<T, C>> list = providers.get(state.getBlock());
        if (list != null) {
            for (IBlockCapabilityProvider<T, C> provider : list) {
                T result = provider.getCapability(level, pos, state, blockEntity, context);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    public void register(Block block, IBlockCapabilityProvider<T, C> provider) {
        providers.computeIfAbsent(block, b -> new ArrayList<>()).add(provider);
    }

    @SuppressWarnings("unchecked")
    public <BE extends BlockEntity> void register(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        blockEntityProviders.computeIfAbsent(type, t -> new ArrayList<>())
                .add((be, context) -> ((ICapabilityProvider<BE, C, T>) provider).getCapability((BE) be, context));
    }
}

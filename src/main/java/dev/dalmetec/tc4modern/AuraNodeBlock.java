package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An aura node: a small, intangible block whose AuraNodeEntity holds the node and whose renderer
 * draws it. The charged obsidian totem and the silverwood knot are nodes too; they extend this
 * block and bring their own model and break effects.
 */
public class AuraNodeBlock extends BaseEntityBlock {
    public static final MapCodec<AuraNodeBlock> CODEC = simpleCodec(AuraNodeBlock::new);

    public AuraNodeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    /** The node itself has no block model; AuraNodeRenderer draws it. */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return NodeBlockEffects.SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AuraNodeEntity(pos, state);
    }

    /** Both sides tick: the server runs the node, the client its effects and beam colour. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return createTickerHelper(type, TC4Modern.AURA_NODE_ENTITY.get(), AuraNodeEntity::tick);
    }

    /**
     * Breaking a plain node bursts it, and outside creative mode its aspects condense into wisp
     * essence while the block entity can still be read. The totem and the knot subclasses do
     * their own break effects before calling this, so only the plain node does it here.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (getClass() == AuraNodeBlock.class) {
            NodeBlockEffects.destroyed(level, pos);
            if (!player.getAbilities().instabuild && level.getBlockEntity(pos) instanceof AuraNodeEntity node) {
                NodeBlockEffects.dropWispEssence(level, pos, node.reservoir.aspects);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}

/*
 * A jar block that holds a captured node in a NodeJarEntity and carries the node's data between
 * block and item. On placement the item's tag becomes the entity's snapshot and is synced. On
 * breaking, the drop is rebuilt from the entity so the snapshot survives. A plain jar drops only
 * when no jar entity is supplied.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NodeJarBlock extends BaseEntityBlock {
    public static final MapCodec<NodeJarBlock> CODEC = simpleCodec(NodeJarBlock::new);

    public NodeJarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // MODEL makes the baked jar model draw, while NodeJarRenderer adds the stored node inside
        // it.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NodeJarEntity(pos, state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline is centred and spans 3 to 13 pixels on X and Z and 0 to 12 in height.
        return Block.box(3, 0, 3, 13, 12, 13);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack item) {
        if (!(level.getBlockEntity(pos) instanceof NodeJarEntity entity)) return;
        // The tag read from the placed item becomes the snapshot, and changed() marks it dirty and
        // sends it to clients.
        entity.snapshot = NoteData.tag(item);
        entity.changed();
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        var entity = builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        // The loot context may carry no block entity, and in that case an empty jar item drops
        // instead of one holding the snapshot.
        return entity instanceof NodeJarEntity node ? List.of(node.item()) : List.of(new ItemStack(this));
    }
}

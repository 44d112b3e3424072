package dev.dalmetec.tc4modern;

import java.util.List;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * The warded jar and the void jar (one class; WardedJarEntity picks the jar rules by block).
 * A jar keeps its essentia and label when broken: the dropped item carries them in its custom
 * data (the usual "Aspects" list plus "AspectFilter"), and placing that item puts them back.
 */
public final class WardedJarBlock extends BaseEntityBlock {
    public static final MapCodec<WardedJarBlock> CODEC = simpleCodec(WardedJarBlock::new);
    private static final VoxelShape SHAPE = box(3, 0, 3, 13, 12, 13);

    public WardedJarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WardedJarEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Jars only draw from the tube above, which happens on the server.
        return level.isClientSide ? null : createTickerHelper(type, EssentiaDevices.JAR_ENTITY.get(), WardedJarEntity::serverTick);
    }

    /** The jar item for a jar entity's contents; an empty unlabelled jar gives a plain item. */
    static ItemStack item(Block block, WardedJarEntity jar) {
        ItemStack stack = new ItemStack(block);
        CompoundTag tag = new CompoundTag();
        if (jar.state.aspect != null && jar.state.amount > 0) {
            new AspectList().add(jar.state.aspect, jar.state.amount).writeToNBT(tag);
        }
        if (jar.state.aspectFilter != null) tag.putString("AspectFilter", jar.state.aspectFilter.getTag());
        if (!tag.isEmpty()) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * Puts back what the item carries: its first aspect with its amount, and its label. The label
     * faces the placer.
     */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (!(level.getBlockEntity(pos) instanceof WardedJarEntity jar)) return;
        AspectList aspects = EssentiaItems.getAspects(stack);
        if (aspects != null) {
            Aspect aspect = aspects.getAspects()[0];
            jar.state.aspect = aspect;
            jar.state.amount = aspects.getAmount(aspect);
        }
        CompoundTag tag = NoteData.tag(stack);
        if (tag.contains("AspectFilter")) jar.state.aspectFilter = Aspect.getAspect(tag.getString("AspectFilter"));
        if (placer != null) jar.state.facing = placer.getDirection().getOpposite().get3DDataValue();
        jar.changed();
    }

    /** The drop carries the contents; without a jar entity in the loot context it is a plain jar. */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        var entity = builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        return List.of(entity instanceof WardedJarEntity jar ? item(this, jar) : new ItemStack(this));
    }

    /**
     * Creative players get no block drops, so a jar with essentia or a label is dropped here
     * instead; an empty creative-broken jar gives nothing.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide && player.getAbilities().instabuild && level.getBlockEntity(pos) instanceof WardedJarEntity jar
                && (jar.state.amount > 0 || jar.state.aspectFilter != null)) {
            popResource(level, pos, item(this, jar));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * A label with an aspect goes on an unlabelled jar, facing the clicked side when that is a
     * side. A blank label takes the aspect the jar holds.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        if (!stack.is(EssentiaDevices.LABEL.get()) || !(level.getBlockEntity(pos) instanceof WardedJarEntity jar)
                || jar.state.aspectFilter != null) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        AspectList aspects = EssentiaItems.getAspects(stack);
        Aspect label = aspects != null ? aspects.getAspects()[0] : jar.state.amount > 0 ? jar.state.aspect : null;
        if (label == null) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide) {
            jar.state.aspectFilter = label;
            if (hit.getDirection().getAxis().isHorizontal()) jar.state.facing = hit.getDirection().get3DDataValue();
            if (!player.getAbilities().instabuild) stack.shrink(1);
            jar.changed();
            level.playSound(null, pos, SoundEvent.createVariableRangeEvent(AlchemyContent.id("page")), SoundSource.BLOCKS, 1F, 1F);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Sneaking with an empty hand peels the label off; it drops as a label of its aspect. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!player.isShiftKeyDown() || !(level.getBlockEntity(pos) instanceof WardedJarEntity jar)
                || jar.state.aspectFilter == null) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide) {
            ItemStack label = new ItemStack(EssentiaDevices.LABEL.get());
            EssentiaItems.setAspects(label, new AspectList().add(jar.state.aspectFilter, 1));
            jar.state.aspectFilter = null;
            jar.changed();
            popResourceFromFace(level, pos, hit.getDirection(), label);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** The jar's block item: shows the carried essentia in its tooltip. */
    public static final class JarItem extends BlockItem {
        public JarItem(Block block, Item.Properties properties) {
            super(block, properties);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
            EssentiaItems.tooltip(stack, lines);
        }
    }
}

package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * A tallow candle in one of the sixteen dye colours: candle_0 (white) to candle_15 (black), the
 * number being the DyeColor id. Candles give light, steady an infusion altar, and are tinted by
 * their colour on the block and the item. This class registers all sixteen with their items.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class ThaumicCandleBlock extends Block {
    private static final VoxelShape SHAPE = box(6, 0, 6, 10, 8, 10);

    /** RGB tint of the wax, from the dye colour. */
    public final int color;

    public ThaumicCandleBlock(BlockBehaviour.Properties properties, int color) {
        super(properties);
        this.color = color;
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            for (DyeColor dye : DyeColor.values()) {
                helper.register(AlchemyContent.id("candle_" + dye.getId()), new ThaumicCandleBlock(BlockBehaviour.Properties.of()
                        .strength(0.1F).sound(SoundType.CANDLE).lightLevel(state -> 14).noOcclusion(),
                        dye.getTextureDiffuseColor() & 0xFFFFFF));
            }
        });
        // Blocks are registered before items, so each candle block is there to be named.
        event.register(Registries.ITEM, helper -> {
            for (DyeColor dye : DyeColor.values()) {
                var id = AlchemyContent.id("candle_" + dye.getId());
                helper.register(id, new BlockItem(net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(id), new Item.Properties()));
            }
        });
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /** A candle stands on the centre of a solid top. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return canSupportCenter(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return direction == Direction.DOWN && !state.canSurvive(level, pos) ? Blocks.AIR.defaultBlockState() : state;
    }

    /** The wick burns with a small flame and a wisp of smoke. */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        double x = pos.getX() + 0.5, y = pos.getY() + 0.7, z = pos.getZ() + 0.5;
        level.addParticle(ParticleTypes.SMOKE, x, y, z, 0, 0, 0);
        level.addParticle(ParticleTypes.SMALL_FLAME, x, y, z, 0, 0, 0);
    }
}

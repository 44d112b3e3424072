package dev.dalmetec.tc4modern;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.random.RandomGenerator;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import thaumcraft.common.blocks.TaintFibresSpread;

/**
 * Taint fibres: the creeping growth of tainted land. VARIANT 0 is the fibre mat that clings to
 * the solid faces around it (FACES), 1 and 2 are tainted grass (2 glows), 3 is a spore stalk and 4
 * a stalk carrying a spore. Each tick runs TaintFibresSpread through TaintWorld: the biome and the
 * fibres spread, fibres outside tainted land die back, and stalks release spores when the spawn
 * config allows.
 */
public final class TaintFibresBlock extends Block {
    public static final IntegerProperty VARIANT = IntegerProperty.create("variant", 0, 4);
    /** Per side, whether the fibres cling to the neighbour's face on that side. */
    public static final Map<Direction, BooleanProperty> FACES;
    public static final MapCodec<TaintFibresBlock> CODEC = simpleCodec(TaintFibresBlock::new);
    /** One pixel thick plate against each side. */
    private static final Map<Direction, VoxelShape> PLATES = new EnumMap<>(Direction.class);

    static {
        Map<Direction, BooleanProperty> faces = new EnumMap<>(Direction.class);
        faces.put(Direction.DOWN, BlockStateProperties.DOWN);
        faces.put(Direction.UP, BlockStateProperties.UP);
        faces.put(Direction.NORTH, BlockStateProperties.NORTH);
        faces.put(Direction.SOUTH, BlockStateProperties.SOUTH);
        faces.put(Direction.WEST, BlockStateProperties.WEST);
        faces.put(Direction.EAST, BlockStateProperties.EAST);
        FACES = Collections.unmodifiableMap(faces);
        PLATES.put(Direction.DOWN, box(0, 0, 0, 16, 1, 16));
        PLATES.put(Direction.UP, box(0, 15, 0, 16, 16, 16));
        PLATES.put(Direction.NORTH, box(0, 0, 0, 16, 16, 1));
        PLATES.put(Direction.SOUTH, box(0, 0, 15, 16, 16, 16));
        PLATES.put(Direction.WEST, box(0, 0, 0, 1, 16, 16));
        PLATES.put(Direction.EAST, box(15, 0, 0, 16, 16, 16));
    }

    public TaintFibresBlock(BlockBehaviour.Properties properties) {
        super(properties);
        BlockState state = stateDefinition.any().setValue(VARIANT, 0);
        for (BooleanProperty face : FACES.values()) state = state.setValue(face, false);
        registerDefaultState(state);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(VARIANT);
        for (BooleanProperty face : FACES.values()) builder.add(face);
    }

    /**
     * The state with each face set by whether the neighbour on that side offers a sturdy face to
     * cling to. Works on a live level and during generation alike.
     */
    public BlockState attach(BlockState state, BlockGetter level, BlockPos pos) {
        for (Direction side : Direction.values()) {
            BlockPos neighbour = pos.relative(side);
            state = state.setValue(FACES.get(side), level.getBlockState(neighbour).isFaceSturdy(level, neighbour, side.getOpposite()));
        }
        return state;
    }

    /** Fibres set by code or by spreading come without faces; they find their hold here. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        BlockState attached = attach(state, level, pos);
        if (attached != state) level.setBlock(pos, attached, Block.UPDATE_ALL);
    }

    /** A changed neighbour may give or take a hold; fibres left with none die back on their tick. */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        return state.setValue(FACES.get(direction), neighbor.isFaceSturdy(level, neighborPos, direction.getOpposite()));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int variant = state.getValue(VARIANT);
        if (variant != 0) return box(2, 0, 2, 14, variant >= 3 ? 16 : 12, 14);
        VoxelShape shape = Shapes.empty();
        for (Direction side : Direction.values()) {
            if (state.getValue(FACES.get(side))) shape = Shapes.or(shape, PLATES.get(side));
        }
        return shape;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Random ticks run the same logic as scheduled ones.
        tick(state, level, pos, random);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        RandomGenerator rng = new RandomGenerator() {
            @Override public long nextLong() { return random.nextLong(); }
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
        };
        // The spread rate and the spore switch are read from the config on every tick.
        TaintFibresSpread.tick(new TaintWorld(level, pos.getY()), pos.getX(), pos.getY(), pos.getZ(),
                state.getValue(VARIANT), TaintConfig.spreadRate(), SpawnConfig.spores(), rng);
    }
}

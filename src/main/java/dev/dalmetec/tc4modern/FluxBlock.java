package dev.dalmetec.tc4modern;

import java.util.random.RandomGenerator;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import thaumcraft.common.blocks.FiniteFlux;
import thaumcraft.common.blocks.FluxGooDecay;
import thaumcraft.common.entities.monster.EntityThaumicSlime;

/**
 * Flux gas (direction 1, rises) and flux goo (direction -1, sinks): the finite pollution that
 * spilt essentia leaves behind. AMOUNT is how much flux the cell holds; it flows by FiniteFlux,
 * spreading out level by level, and wears away: goo by FluxGooDecay (which may make slimes or,
 * when the config allows, taint), gas by thinning into nothing.
 */
public final class FluxBlock extends Block {
    /** Flux in the cell. A fresh spill is 1; bursting nodes and rotting taint leave 9. */
    public static final IntegerProperty AMOUNT = IntegerProperty.create("amount", 1, 9);
    /** One in this many random ticks takes a unit out of gas. */
    private static final int GAS_THINNING = 20;
    /** A codec needs a one-argument constructor, so it builds the gas; the goo is made in code only. */
    public static final MapCodec<FluxBlock> CODEC = simpleCodec(properties -> new FluxBlock(properties, 1));

    /** Vertical flow: 1 for gas, which rises, and -1 for goo, which sinks. */
    public final int direction;

    public FluxBlock(BlockBehaviour.Properties properties, int direction) {
        super(properties);
        this.direction = direction;
        registerDefaultState(stateDefinition.any().setValue(AMOUNT, 1));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AMOUNT);
    }

    /** Flux has no outline, so it can neither be clicked nor stop a ray. */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    /** Ticks between two flow steps: gas moves faster than goo. */
    int delay() {
        return direction > 0 ? 12 : 30;
    }

    /** New flux starts flowing at once. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        if (!oldState.is(this)) level.scheduleTick(pos, this, delay());
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Random ticks run the same flow and decay as scheduled ones.
        tick(state, level, pos, random);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        RandomGenerator rng = new RandomGenerator() {
            @Override public long nextLong() { return random.nextLong(); }
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
            @Override public boolean nextBoolean() { return random.nextBoolean(); }
        };
        FiniteFlux.tick(new Flow(level), pos.getX(), pos.getY(), pos.getZ(), direction, rng);
        // Whatever flowed away, what is left in the cell wears on.
        BlockState now = level.getBlockState(pos);
        if (!now.is(this)) return;
        if (direction < 0) {
            FluxGooDecay.tick(new Decay(level, pos), TaintConfig.fromFlux(), rng);
        } else if (random.nextInt(GAS_THINNING) == 0) {
            int amount = now.getValue(AMOUNT);
            level.setBlock(pos, amount > 1 ? now.setValue(AMOUNT, amount - 1) : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /** The level as FiniteFlux sees it: cells of this flux with their amount, and what it may push aside. */
    private final class Flow implements FiniteFlux.World {
        private final ServerLevel level;

        Flow(ServerLevel level) {
            this.level = level;
        }

        @Override
        public int quantity(int x, int y, int z) {
            BlockState state = level.getBlockState(new BlockPos(x, y, z));
            if (state.is(FluxBlock.this)) return state.getValue(AMOUNT);
            // Anything else takes no flux: air only after displace clears it, so it counts as
            // empty here.
            return state.isAir() ? 0 : Integer.MAX_VALUE;
        }

        /** Plants and other replaceable, dry blocks give way and drop what they would drop. */
        @Override
        public boolean displace(int x, int y, int z) {
            BlockPos at = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(at);
            if (state.isAir() || state.getBlock() instanceof FluxBlock || !state.canBeReplaced()
                    || !state.getFluidState().isEmpty()) return false;
            dropResources(state, level, at);
            return true;
        }

        @Override
        public boolean outside(int y) {
            return level.isOutsideBuildHeight(y);
        }

        @Override
        public void set(int x, int y, int z, int quantity) {
            BlockState state = quantity <= 0 ? Blocks.AIR.defaultBlockState()
                    : defaultBlockState().setValue(AMOUNT, Math.min(quantity, 9));
            level.setBlock(new BlockPos(x, y, z), state, Block.UPDATE_ALL);
        }

        @Override
        public void schedule(int x, int y, int z) {
            level.scheduleTick(new BlockPos(x, y, z), FluxBlock.this, delay());
        }

        /** Gas rising into goo, or goo sinking into gas, trade places. */
        @Override
        public boolean swapVertical(int x, int y, int z, int flow, int quantity) {
            BlockPos from = new BlockPos(x, y, z);
            BlockPos to = from.offset(0, flow, 0);
            BlockState other = level.getBlockState(to);
            if (!(other.getBlock() instanceof FluxBlock flux) || flux.direction == direction) return false;
            level.setBlock(to, defaultBlockState().setValue(AMOUNT, Math.min(quantity, 9)), Block.UPDATE_ALL);
            level.setBlock(from, other, Block.UPDATE_ALL);
            level.scheduleTick(to, FluxBlock.this, delay());
            level.scheduleTick(from, flux, flux.delay());
            return true;
        }
    }

    /** One goo cell as FluxGooDecay sees it; metadata is AMOUNT - 1. */
    private final class Decay implements FluxGooDecay.World {
        private final ServerLevel level;
        private final BlockPos pos;

        Decay(ServerLevel level, BlockPos pos) {
            this.level = level;
            this.pos = pos;
        }

        @Override
        public int metadata() {
            return level.getBlockState(pos).getValue(AMOUNT) - 1;
        }

        @Override
        public boolean airAbove() {
            return level.isEmptyBlock(pos.above());
        }

        @Override
        public void remove() {
            level.removeBlock(pos, false);
        }

        /** A thaumic slime of the given size crawls out where the goo was. */
        @Override
        public void slime(int size) {
            EntityThaumicSlime slime = new EntityThaumicSlime(TC4Modern.THAUMIC_SLIME.get(), level);
            slime.setSlimeSize(size);
            slime.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.random.nextFloat() * 360.0F, 0.0F);
            level.addFreshEntity(slime);
        }

        /** The goo becomes taint fibres and the column's biome turns to tainted land. */
        @Override
        public void taint() {
            level.setBlock(pos, TC4Modern.TAINT_FIBRES.get().defaultBlockState(), Block.UPDATE_ALL);
            TaintBiomes.spread(level, pos);
        }

        @Override
        public void decrement() {
            BlockState state = level.getBlockState(pos);
            level.setBlock(pos, state.setValue(AMOUNT, state.getValue(AMOUNT) - 1), Block.UPDATE_ALL);
        }

        /** A wisp of gas rises from the goo. */
        @Override
        public void gasAbove() {
            level.setBlock(pos.above(), TC4Modern.FLUX_GAS.get().defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}

/*
 * Defines the furnace's multiblock block, where the PART property marks the core (0) and the
 * surrounding body pieces, and LAYER and OUTLET record height and output side. Only the core gets
 * a block entity and ticker. The core also feeds dropped items into that entity, burns living
 * things inside it, and revalidates the structure whenever a neighbor changes. Removing the core
 * on the server spawns a buffed blaze and calls InfernalFurnaceLifecycle.restore, and every real
 * removal notifies the surroundings. Body parts are full cubes, except part 10, whose collision
 * keeps only the half toward an adjacent core.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Blaze;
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
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

// Multiblock body model and behavior ("dummy" blocks). Core is 4 px high.
public final class InfernalFurnaceBlock extends BaseEntityBlock {
    /**
     * LAYER is the row height within the 3x3x3 structure, 0 to 2, which InfernalFurnaceCreation
     * writes from its yy loop.
     */
    public static final IntegerProperty LAYER = IntegerProperty.create("layer", 0, 2);
    public static final DirectionProperty OUTLET = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * PART 0 is the core and the rest, up to 10, are body pieces; part 10 gets a half-block
     * collision in getCollisionShape.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 10);
    public static final MapCodec<InfernalFurnaceBlock> CODEC = simpleCodec(InfernalFurnaceBlock::new);
    /**
     * The core collides only in its bottom 4 pixels, so entities can stand inside its block space,
     * where entityInside reaches them.
     */
    private static final VoxelShape CORE = box(0, 0, 0, 16, 4, 16);

    public InfernalFurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(PART, 0).setValue(LAYER, 1).setValue(OUTLET, Direction.SOUTH));
    }

    @Override protected MapCodec<InfernalFurnaceBlock> codec() { return CODEC; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART, LAYER, OUTLET);
    }

    /**
     * The outline is a full cube for every part, so for the core and part 10 the selection box
     * differs from the collision shape.
     */
    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    /**
     * Only the core holds a block entity; other parts return null, so each structure has one
     * inventory.
     */
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(PART) == 0 ? new InfernalFurnaceEntity(pos, state) : null;
    }

    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    /**
     * The ticker follows the same core-only rule, and createTickerHelper also yields null if the
     * requested type is not INFERNAL_ENTITY.
     */
    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return state.getValue(PART) == 0
                ? createTickerHelper(type, TC4Modern.INFERNAL_ENTITY.get(),
                    (ticLevel, pos, blockState, be) -> InfernalFurnaceEntity.tick(ticLevel, pos, blockState, be))
                : null;
    }

    @Override protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (state.getValue(PART) != 0) return;
        // Nudge entities toward the center.
        Vec3 m = entity.getDeltaMovement();
        double x = m.x, z = m.z;
        // Each call adds 0.0001 toward the middle when the entity is outside the 0.3–0.7 band on
        // an axis; at pos.x + 0.2 the x velocity grows by 0.0001, and inside the band it is
        // untouched.
        if (entity.getX() < pos.getX() + 0.3f) x += 0.0001f;
        if (entity.getX() > pos.getX() + 0.7f) x -= 0.0001f;
        if (entity.getZ() < pos.getZ() + 0.3f) z += 0.0001f;
        if (entity.getZ() > pos.getZ() + 0.7f) z -= 0.0001f;
        entity.setDeltaMovement(x, m.y, z);
        if (entity instanceof ItemEntity item) {
            // Items get a fixed 0.025 upward speed, replacing the y just set, so they keep bobbing
            // in the core.
            entity.setDeltaMovement(x, 0.025f, z);
            // Insertion runs only on the server and only once the item is onGround; the entity is
            // discarded only if accept takes the stack, otherwise it stays and is tried again on
            // later calls.
            if (!level.isClientSide && entity.onGround()
                    && level.getBlockEntity(pos) instanceof InfernalFurnaceEntity tile
                    && tile.accept(item.getItem())) {
                entity.discard();
            }
        } else if (entity instanceof LivingEntity && !entity.fireImmune()) {
            // Living entities that are not fire immune take 3 lava damage and are set burning for
            // 10 seconds on every call while inside.
            entity.hurt(level.damageSources().lava(), 3);
            entity.igniteForSeconds(10);
        }
    }

    @Override protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        // Any neighbor update makes the core re-check the structure; body parts only pass the
        // update to super.
        if (state.getValue(PART) == 0) InfernalFurnaceLifecycle.validate(level, pos);
        super.neighborChanged(state, level, pos, block, from, moving);
    }

    @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // A same-block replacement, such as a property change, is not a removal, so the blaze,
        // restore and neighbor notice are all skipped.
        if (state.is(newState.getBlock())) return;
        // This check runs before super.onRemove, where the base class drops the block entity, so
        // the furnace entity can still be found.
        if (state.getValue(PART) == 0 && !level.isClientSide
                && level.getBlockEntity(pos) instanceof InfernalFurnaceEntity) {
            Blaze blaze = EntityType.BLAZE.create(level);
            if (blaze != null) {
                // The blaze appears one block above the core's center, with Regeneration III for
                // 6000 ticks and Fire Resistance for 12000 ticks.
                blaze.moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 0, 0);
                blaze.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 6000, 2));
                blaze.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 12000));
                level.addFreshEntity(blaze);
            }
            InfernalFurnaceLifecycle.restore(level, pos);
        }
        super.onRemove(state, level, pos, newState, moving);
        // The notice goes out after super.onRemove and for body parts as well as the core.
        InfernalFurnaceLifecycle.notifySurroundings(level, pos);
    }

    // True if pos holds the furnace's core block.
    private boolean core(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // The state.is(this) guard keeps getValue off foreign states, which have no PART property.
        return state.is(this) && state.getValue(PART) == 0;
    }

    // Part 10 keeps only the half facing the core; other parts are full blocks.
    @Override protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int p = state.getValue(PART);
        if (p == 0) return CORE;
        if (p != 10) return Shapes.block();
        // Neighbors are tried west, east, then north, and south is assumed without a check; a core
        // to the east gives the box from x 8 to 16, the eastern half.
        if (core(level, pos.west())) return box(0, 0, 0, 8, 16, 16);
        if (core(level, pos.east())) return box(8, 0, 0, 16, 16, 16);
        if (core(level, pos.north())) return box(0, 0, 0, 16, 16, 8);
        return box(0, 0, 8, 16, 16, 16);
    }
}

/*
 * Registers three essentia-fed lamps, an invisible light block and two amber blocks, and runs the
 * lamps' server-side behaviour from one shared block entity. The plain lamp needs no essentia:
 * each tick it places invisible light blocks in dark empty spots near it, and breaking it sweeps
 * them away again. The growth lamp pulls PLANT essentia through its facing side, and each unit
 * pays for 100 extra random ticks on unripe plants within six blocks. The fertility lamp pulls
 * LIFE essentia into up to four charges and spends two per pair of idle adult animals it puts in
 * love. Facing and lit state live in the block state, while charges and reserve are saved with the
 * entity.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.GrassBlock;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.IEssentiaTransport;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class ArcaneLamps {
    static final DeferredHolder<Block, LampBlock> LAMP = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("arcane_lamp"));
    static final DeferredHolder<Block, LampBlock> GROWTH = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("lamp_growth"));
    static final DeferredHolder<Block, LampBlock> FERTILITY = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("lamp_fertility"));
    static final DeferredHolder<Block, Block> LIGHT = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("lamp_light"));
    static final DeferredHolder<Block, Block> AMBER = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("amber_block"));
    static final DeferredHolder<Block, Block> AMBER_BRICKS = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("amber_bricks"));
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LampEntity>> ENTITY = DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("arcane_lamp"));

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            // The light-level lambda captures each holder and compares it by identity, so the
            // plain lamp always gives 15 while the other two give 15 only while LIT and 8
            // otherwise.
            for (var lamp : List.of(LAMP, GROWTH, FERTILITY)) {
                helper.register(lamp.getId(), new LampBlock(BlockBehaviour.Properties.of()
                        .strength(3F, TC4SoundTypes.res(17F))
                        .sound(SoundType.METAL)
                        .requiresCorrectToolForDrops()
                        .noOcclusion()
                        .lightLevel(state -> lamp == LAMP ? 15 : state.getValue(LampBlock.LIT) ? 15 : 8)));
            }
            // Marked as air and replaceable with no collision, so it can be walked through and
            // built over, and it drops nothing.
            helper.register(LIGHT.getId(), new LightBlock(BlockBehaviour.Properties.of()
                    .noCollission().noOcclusion().replaceable().air().noLootTable().lightLevel(state -> 15)));
            for (var block : List.of(AMBER, AMBER_BRICKS)) {
                helper.register(block.getId(), new AmberBlock(BlockBehaviour.Properties.of()
                        .strength(1.5F, TC4SoundTypes.res(5F))
                        .sound(SoundType.STONE)
                        .requiresCorrectToolForDrops()
                        .noOcclusion()));
            }
        });
        event.register(Registries.ITEM, helper -> {
            // LIGHT is left out here, so the invisible block never gets an item.
            for (var block : List.of(LAMP, GROWTH, FERTILITY, AMBER, AMBER_BRICKS)) {
                helper.register(block.getId(), new BlockItem(block.get(), new Item.Properties()));
            }
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> helper.register(
                ENTITY.getId(),
                BlockEntityType.Builder.of(LampEntity::new, LAMP.get(), GROWTH.get(), FERTILITY.get()).build(null)));
    }

    static final class AmberBlock extends HalfTransparentBlock {
        AmberBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        /**
         * Every amber block that light passes through lowers it by 3, so amber dims light without
         * blocking it like an opaque block.
         */
        @Override
        protected int getLightBlock(BlockState state, BlockGetter getter, BlockPos pos) {
            return 3;
        }
    }

    static final class LightBlock extends Block {
        LightBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.INVISIBLE;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
            return Shapes.empty();
        }
    }

    /**
     * FACING points at the block the lamp hangs on, which is also the only side where essentia can
     * enter. LIT drives the model and, for the growth and fertility lamps, the light level.
     */
    static final class LampBlock extends BaseEntityBlock {
        static final MapCodec<LampBlock> CODEC = simpleCodec(LampBlock::new);
        static final BooleanProperty LIT = BlockStateProperties.LIT;

        LampBlock(BlockBehaviour.Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any()
                    .setValue(BlockStateProperties.FACING, Direction.DOWN)
                    .setValue(LIT, false));
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.FACING, LIT);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // Placement turns the lamp toward the face that was clicked; clicking the underside of
            // a block gives FACING UP. Only the plain lamp starts lit, because it needs no
            // essentia.
            return defaultBlockState()
                    .setValue(BlockStateProperties.FACING, context.getClickedFace().getOpposite())
                    .setValue(LIT, this == LAMP.get());
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.MODEL;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
            // Pixel coordinates inside the block: an 8 by 12 by 8 column, centred on X and Z and
            // raised 2 pixels off the floor.
            return Block.box(4, 2, 4, 12, 14, 12);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new LampEntity(pos, state);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            // The ticker is created only on the server, so all essentia drawing, growth and
            // breeding run there; createTickerHelper also checks that the entity type matches
            // ENTITY.
            return level.isClientSide ? null : createTickerHelper(type, ENTITY.get(), (given0, given1, given2, given3) ->
                    LampEntity.tick(given0, given1, given2, given3));
        }

        @Override
        protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
            // Runs only when a plain lamp is really replaced by another block, and not when only
            // its state changes, so turning LIT on keeps the lights. The cube reaches 15 blocks in
            // each direction, which covers the whole range where lightTick places lights. It
            // checks 31 cubed, 29,791 positions, and also clears lights left by other plain lamps
            // in reach.
            if (!state.is(newState.getBlock()) && state.is(LAMP.get()) && !level.isClientSide) {
                for (int x = -15; x <= 15; x++) {
                    for (int y = -15; y <= 15; y++) {
                        for (int z = -15; z <= 15; z++) {
                            var candidate = pos.offset(x, y, z);
                            if (level.getBlockState(candidate).is(LIGHT.get())) {
                                level.removeBlock(candidate, false);
                            }
                        }
                    }
                }
            }
            super.onRemove(state, level, pos, newState, moving);
        }
    }

    /**
     * charges holds different things per kind. On the growth lamp it counts plant boosts left, and
     * -1 means empty. On the fertility lamp it holds 0 to 4 units of LIFE. A lamp is lit while
     * charges is above 0.
     */
    static final class LampEntity extends BlockEntity implements IEssentiaTransport {
        int charges = -1;
        /**
         * Fertility tick counter, advanced only while charges is above 1, so breeding is tried on
         * the first such tick and then every 300 more.
         */
        int count;
        /**
         * Advanced on every drawEssentia call, which allows a real draw only on every fifth call.
         */
        int drawDelay;
        /**
         * Index of the next column in checklist; a new shuffled list is built once the cursor
         * reaches its end.
         */
        int cursor;
        /**
         * A growth lamp holds one extra PLANT unit here, so it can refill 100 charges at once when
         * charges runs out.
         */
        boolean reserve;
        final List<BlockPos> checklist = new ArrayList<>();
        /**
         * last and lastState remember the plant boosted most recently, so a change to it on a
         * later call can be shown with sparkles.
         */
        BlockPos last = BlockPos.ZERO;
        /**
         * Plant chosen for a boost, ticked once the game time reaches due; null when nothing is
         * waiting.
         */
        BlockPos pending;
        BlockState lastState = Blocks.AIR.defaultBlockState();
        long due;

        LampEntity(BlockPos pos, BlockState state) {
            super(ENTITY.get(), pos, state);
            // A growth lamp starts empty at -1. Other lamps start at 0, and loadAdditional
            // overwrites both values when saved data exists.
            charges = state.is(GROWTH.get()) ? -1 : 0;
        }

        boolean growth() {
            return getBlockState().is(GROWTH.get());
        }

        boolean normal() {
            return getBlockState().is(LAMP.get());
        }

        Direction facing() {
            return getBlockState().getValue(BlockStateProperties.FACING);
        }

        /**
         * The plain lamp only places lights and then returns, so it never draws essentia or runs
         * the LIT update at the end; lightTick sets LIT itself.
         */
        static void tick(Level level, BlockPos pos, BlockState state, LampEntity entity) {
            if (entity.normal()) {
                entity.lightTick();
                return;
            }
            if (entity.growth()) {
                // The boost chosen by updatePlant on an earlier tick fires here, at least one tick
                // later, as a single random tick on whatever block now stands at that spot.
                if (entity.pending != null && level.getGameTime() >= entity.due) {
                    var plant = level.getBlockState(entity.pending);
                    if (plant.isRandomlyTicking()) {
                        plant.randomTick((ServerLevel) level, entity.pending, level.random);
                    }
                    entity.pending = null;
                }
                // When empty, the stored reserve unit is used first, and a fresh draw only if
                // there is none. Either way one unit becomes 100 boosts.
                if (entity.charges <= 0) {
                    if (entity.reserve) {
                        entity.charges = 100;
                        entity.reserve = false;
                    } else if (entity.drawEssentia()) {
                        entity.charges = 100;
                    }
                }
                // A second draw can refill the reserve in the same tick. drawEssentia may run
                // twice in a tick, and each call moves drawDelay on.
                if (!entity.reserve && entity.drawEssentia()) {
                    entity.reserve = true;
                }
                // Turns a charge count that reached exactly 0 into the empty marker -1; either
                // value starts a refill attempt on the next tick.
                if (entity.charges == 0) {
                    entity.charges = -1;
                }
                if (entity.charges > 0) {
                    entity.updatePlant();
                }
            } else {
                // Each LIFE unit adds one charge, up to 4. Breeding needs more than 1 because a
                // pair costs 2.
                if (entity.charges < 4 && entity.drawEssentia()) {
                    entity.charges++;
                }
                // count++ is reached only while charges is above 1, so ticks with too few charges
                // do not move the 300-tick schedule.
                if (entity.charges > 1 && entity.count++ % 300 == 0) {
                    entity.updateAnimals();
                }
            }

            // Flag 3 updates clients and neighbours. The block is only rewritten when LIT really
            // changes, so a steady state causes no updates.
            boolean lit = entity.charges > 0;
            if (state.getValue(LampBlock.LIT) != lit) {
                level.setBlock(pos, state.setValue(LampBlock.LIT, lit), 3);
            }
            entity.setChanged();
        }

        /**
         * Places at most one light per tick, at a random spot near the lamp, and keeps the plain
         * lamp LIT.
         */
        void lightTick() {
            RandomSource random = level.random;
            int x = worldPosition.getX() + random.nextInt(16) - random.nextInt(16);
            int y = worldPosition.getY() + random.nextInt(16) - random.nextInt(16);
            int z = worldPosition.getZ() + random.nextInt(16) - random.nextInt(16);
            // Each random offset above lies in -15..15 and clusters near 0. The height is clamped
            // to at least 5 and at most 4 above the motion-blocking surface of that column, so
            // lights are not placed deep underground or high in the sky. It is then kept within
            // 15 of the lamp's height, the vertical range that onRemove sweeps.
            y = Math.max(5, Math.min(y, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) + 4));
            y = Math.max(worldPosition.getY() - 15, Math.min(y, worldPosition.getY() + 15));
            BlockPos p = new BlockPos(x, y, z);
            // LIGHT counts as air, so isEmptyBlock alone would accept a spot that already holds a
            // light. The extra check skips it, and the brightness limit keeps lights out of spots
            // that are already lit to 9 or more.
            if (level.isEmptyBlock(p) && !level.getBlockState(p).is(LIGHT.get()) && level.getMaxLocalRawBrightness(p) < 9) {
                level.setBlock(p, LIGHT.get().defaultBlockState(), 3);
            }
            if (!getBlockState().getValue(LampBlock.LIT)) {
                level.setBlock(worldPosition, getBlockState().setValue(LampBlock.LIT, true), 3);
            }
        }

        /**
         * Draws at most one unit per call and only on every fifth call. The neighbour on the
         * facing side must output toward the lamp, have lower suction than the lamp, and give up
         * exactly 1 unit of PLANT for a growth lamp or LIFE otherwise.
         */
        boolean drawEssentia() {
            if (++drawDelay % 5 != 0) {
                return false;
            }
            Direction face = facing();
            IEssentiaTransport source = EssentiaTransport.connectable(level, worldPosition, face);
            return source != null
                    && source.canOutputTo(face.getOpposite())
                    && source.getSuctionAmount(face.getOpposite()) < getSuctionAmount(face)
                    && source.takeEssentia(growth() ? Aspect.PLANT : Aspect.LIFE, 1, face.getOpposite()) == 1;
        }

        /**
         * GrassBlock is bonemealable but is left out on purpose, so a lawn under the lamp does not
         * eat charges.
         */
        boolean isPlant(BlockPos pos) {
            BlockState state = level.getBlockState(pos);
            Block block = state.getBlock();
            return !(block instanceof GrassBlock) && (block instanceof BonemealableBlock
                    || block instanceof SugarCaneBlock
                    || block instanceof CactusBlock
                    || block instanceof BushBlock
                    || block instanceof ManaPodBlock
                    || block instanceof VineBlock);
        }

        /**
         * Decides whether a plant is fully grown and should be skipped. For sugar cane and cactus
         * only the bottom block counts as growing; any block with the same block below counts as
         * grown. Stems never count as grown. Other bonemealable blocks count as grown once
         * bonemeal would do nothing. A block that matches none of these checks never counts as
         * grown.
         */
        boolean grown(BlockPos pos) {
            BlockState state = level.getBlockState(pos);
            Block block = state.getBlock();
            if (block instanceof ManaPodBlock) {
                return state.getValue(ManaPodBlock.AGE) == 7;
            }
            if (block instanceof CropBlock crop) {
                return crop.isMaxAge(state);
            }
            if (block instanceof NetherWartBlock) {
                return state.getValue(NetherWartBlock.AGE) >= 3;
            }
            if (block instanceof CocoaBlock) {
                return state.getValue(CocoaBlock.AGE) >= 2;
            }
            if (block instanceof SugarCaneBlock || block instanceof CactusBlock) {
                return level.getBlockState(pos.below()).is(block);
            }
            if (block instanceof StemBlock) {
                return false;
            }
            return block instanceof BonemealableBlock plant && !plant.isValidBonemealTarget(level, pos, state);
        }

        void updatePlant() {
            // If the last boosted plant has changed, such as a crop stage going up, green sparkles
            // are shown there, but only when a player is within 32 blocks.
            if (lastState != level.getBlockState(last)) {
                if (level.getNearestPlayer(last.getX(), last.getY(), last.getZ(), 32, false) != null) {
                    FociWorld.sparkle((ServerLevel) level, last, 0x40FF40, 7);
                }
                lastState = level.getBlockState(last);
            }
            // Builds 13 by 13 = 169 columns, each starting 6 above the lamp, and shuffles them
            // with the level's random source through a Random whose nextInt is redirected, so each
            // column is tried once per pass in a random order.
            if (cursor >= checklist.size()) {
                checklist.clear();
                cursor = 0;
                for (int x = -6; x <= 6; x++) {
                    for (int z = -6; z <= 6; z++) {
                        checklist.add(worldPosition.offset(x, 6, z));
                    }
                }
                Collections.shuffle(checklist, new Random() {
                    @Override
                    public int nextInt(int bound) {
                        return level.random.nextInt(bound);
                    }
                });
            }
            // Only one column is scanned per call, from 6 above the lamp down to 6 below it. A
            // column with no plant uses up nothing.
            BlockPos column = checklist.get(cursor++);
            for (int y = column.getY(); y >= worldPosition.getY() - 6; y--) {
                BlockPos p = new BlockPos(column.getX(), y, column.getZ());
                // The check is a squared distance under 36, so a sphere of radius below 6.
                // Example: at offset (3, y, 3) the sum is 18 + y², so only heights -4 to 4 count,
                // while (6, 0, 0) gives exactly 36 and is left out.
                if (!level.isEmptyBlock(p) && isPlant(p) && !(worldPosition.distSqr(p) >= 36) && !grown(p)) {
                    charges--;
                    last = p;
                    lastState = level.getBlockState(p);
                    pending = p;
                    // Picking the plant and ticking it happen on different ticks: the random tick
                    // is given on a later call, as soon as the game time reaches due.
                    due = level.getGameTime() + 1L;
                    return;
                }
            }
        }

        /**
         * Looks for animals in the lamp's block box grown by 7 on every side, and starts at most
         * one pair per call. An age of 0 means an adult that is not waiting out a breeding delay.
         */
        void updateAnimals() {
            List<Animal> animals = level.getEntitiesOfClass(Animal.class, new AABB(worldPosition).inflate(7));
            for (Animal candidate : animals) {
                if (candidate.getAge() == 0 && !candidate.isInLove()) {
                    // Animals are grouped by exact class, and a group counts the candidate itself.
                    // If more than 7 of one kind are nearby, that kind is skipped, which caps the
                    // crowd.
                    List<Animal> same = animals.stream().filter(other -> other.getClass() == candidate.getClass()).toList();
                    if (same.size() > 7) {
                        continue;
                    }
                    Animal partner = null;
                    for (Animal animal : same) {
                        if (animal.getAge() == 0 && !animal.isInLove()) {
                            if (partner == null) {
                                partner = animal;
                                continue;
                            }
                            // The first idle adult found is kept as partner, and the second makes
                            // the pair; both are set in love with no player and 2 charges are
                            // spent.
                            charges -= 2;
                            animal.setInLove(null);
                            partner.setInLove(null);
                            return;
                        }
                    }
                }
            }
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            // Facing is kept in the block state, so loading reads back only charges and reserve.
            tag.putInt("orientation", facing().get3DDataValue());
            tag.putInt("charges", charges);
            tag.putBoolean("reserve", reserve);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            // If the tag has no charges entry, getInt returns 0, so a growth lamp starts at 0 here
            // rather than -1; both values start a refill.
            charges = tag.getInt("charges");
            reserve = tag.getBoolean("reserve");
        }

        /**
         * The plain lamp takes no essentia at all. The others connect only on the side they face.
         */
        @Override
        public boolean isConnectable(Direction face) {
            return !normal() && face == facing();
        }

        @Override
        public boolean canInputFrom(Direction face) {
            return isConnectable(face);
        }

        /**
         * The lamp only takes essentia, through its own drawEssentia, and never gives any out.
         */
        @Override
        public boolean canOutputTo(Direction face) {
            return false;
        }

        @Override
        public void setSuction(Aspect aspect, int amount) {
        }

        @Override
        public Aspect getSuctionType(Direction face) {
            return growth() ? Aspect.PLANT : Aspect.LIFE;
        }

        /**
         * The growth lamp stops pulling with 0 once it holds both charges and a reserve, and pulls
         * with 128 otherwise. The fertility lamp pulls less as it fills: 128 when empty and 88 at
         * 4 charges. drawEssentia compares this value with the source's suction.
         */
        @Override
        public int getSuctionAmount(Direction face) {
            return normal() || face != facing()
                    ? 0
                    : growth()
                    ? reserve && charges > 0 ? 0 : 128
                    : 128 - charges * 10;
        }

        @Override
        public int getMinimumSuction() {
            return 0;
        }

        @Override
        public boolean renderExtendedTube() {
            return false;
        }

        @Override
        public Aspect getEssentiaType(Direction face) {
            return null;
        }

        @Override
        public int getEssentiaAmount(Direction face) {
            return 0;
        }

        @Override
        public int takeEssentia(Aspect aspect, int amount, Direction face) {
            return 0;
        }

        @Override
        public int addEssentia(Aspect aspect, int amount, Direction face) {
            return 0;
        }
    }
}

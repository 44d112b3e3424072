// Stand-in for net.minecraft.world.level.block.state.BlockBehaviour (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;

/**
 * The overridable behaviour of a block. The level reaches it through {@link BlockStateBase}, whose public methods call the
 * protected hooks here, as in the game.
 */
public abstract class BlockBehaviour {
    public Properties properties;
    public boolean hasCollision;
    public float explosionResistance;
    public boolean isRandomlyTicking;
    public SoundType soundType;
    public float friction;
    public float speedFactor;
    public float jumpFactor;
    public boolean dynamicShape;

    public BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.isRandomlyTicking = properties.isRandomlyTicking;
        this.soundType = properties.soundType;
        this.friction = properties.friction;
        this.speedFactor = properties.speedFactor;
        this.jumpFactor = properties.jumpFactor;
        this.dynamicShape = properties.dynamicShape;
    }

    protected abstract MapCodec<? extends Block> codec();

    public Block asBlock() {
        return (Block) this;
    }

    public Properties properties() {
        return properties;
    }

    /** The loot table key: {@code <ns>:blocks/<path>} of the registry name, or null for {@code noLootTable()}. */
    public ResourceKey<LootTable> getLootTable() {
        if (properties.noLootTable) {
            return null;
        }
        if (properties.drops != null) {
            return properties.drops;
        }
        ResourceLocation id = standinId();
        return id == null ? null : ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, id.withPrefix("blocks/"));
    }

    /** The registry name of this block, or null before it is registered. */
    public ResourceLocation standinId() {
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(asBlock());
    }

    public float getMaxHorizontalOffset() {
        return 0.25F;
    }

    public float getMaxVerticalOffset() {
        return 0.2F;
    }

    protected boolean isAir(BlockState state) {
        return properties.isAir;
    }

    protected void updateIndirectNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
    }

    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state;
    }

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
                                     BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    protected boolean skipRendering(BlockState state, BlockState adjacent, Direction direction) {
        return false;
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
                                   boolean movedByPiston) {
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /** Drops the block entity with its block (the game's default when the block changes). */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) {
            level.removeBlockEntity(pos);
        }
    }

    /** Drops what the block drops to an explosion (loot with the explosion radius when it decays) and lets the block explode. */
    protected void onExplosionHit(BlockState state, Level level, BlockPos pos, Explosion explosion,
                                  java.util.function.BiConsumer<ItemStack, BlockPos> dropConsumer) {
        if (!state.isAir() && explosion.getBlockInteraction() != Explosion.BlockInteraction.TRIGGER_BLOCK) {
            if (state.canDropFromExplosion(level, pos, explosion) && level instanceof ServerLevel server) {
                BlockEntity be = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
                LootParams.Builder params = new LootParams.Builder(server)
                    .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN,
                        net.minecraft.world.phys.Vec3.atCenterOf(pos))
                    .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.TOOL, ItemStack.EMPTY)
                    .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_ENTITY, be)
                    .withOptionalParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY,
                        explosion.getDirectSourceEntity());
                if (explosion.getBlockInteraction() == Explosion.BlockInteraction.DESTROY_WITH_DECAY) {
                    params.withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.EXPLOSION_RADIUS,
                        explosion.radius());
                }
                state.spawnAfterBreak(server, pos, ItemStack.EMPTY, explosion.getIndirectSourceEntity() instanceof Player);
                for (ItemStack stack : state.getDrops(params)) {
                    dropConsumer.accept(stack, pos);
                }
            }
            state.onBlockExploded(level, pos, explosion);
        }
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hitResult) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        return false;
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    protected boolean useShapeForLightOcclusion(BlockState state) {
        return false;
    }

    protected boolean isSignalSource(BlockState state) {
        return false;
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected boolean hasAnalogOutputSignal(BlockState state) {
        return false;
    }

    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return state.canBeReplaced() && (context.getItemInHand().isEmpty() || !context.getItemInHand().is(asItem()));
    }

    protected boolean canBeReplaced(BlockState state, Fluid fluid) {
        return state.canBeReplaced() || !state.isSolid();
    }

    /**
     * Drops from the block's loot table; a block whose table the server does not have drops its own item (in an explosion
     * that decays drops, with chance 1 / radius, as the game's tables say).
     */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        ResourceKey<LootTable> key = getLootTable();
        if (key == null) {
            return List.of();
        }
        ServerLevel level = params.getLevel();
        LootTable table = level.getServer() == null ? LootTable.EMPTY : level.getServer().reloadableRegistries().getLootTable(key);
        // If the server lacks the table, this stub drops the block's own item. In the game a
        // missing key resolves to LootTable.EMPTY, so the block drops nothing.
        if (table == LootTable.EMPTY) {
            Item item = asItem();
            Float radius = params.getOptionalParameter(
                net.minecraft.world.level.storage.loot.parameters.LootContextParams.EXPLOSION_RADIUS);
            if (item == null || new ItemStack(item).isEmpty() || radius != null && level.random.nextFloat() > 1.0F / radius) {
                return List.of();
            }
            return List.of(new ItemStack(item));
        }
        LootParams lootParams = params.withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_STATE, state)
            .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.BLOCK);
        return table.getRandomItems(lootParams);
    }

    /**
     * Returns the packed position itself, where the game returns a hash of the position
     * (Mth.getSeed). Anything seeded from this value therefore gets a different sequence than in
     * the game.
     */
    protected long getSeed(BlockState state, BlockPos pos) {
        return pos.asLong();
    }

    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getShape(level, pos);
    }

    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return getCollisionShape(state, level, pos, CollisionContext.empty());
    }

    protected VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }

    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.isSolidRender(level, pos)) {
            return 15;
        }
        return propagatesSkylightDown(state, level, pos) ? 0 : 1;
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    protected net.minecraft.world.MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        return null;
    }

    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return state.isCollisionShapeFullBlock(level, pos) ? 0.2F : 1.0F;
    }

    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return 0;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.isAir ? Shapes.empty() : Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos) : Shapes.empty();
    }

    protected boolean isCollisionShapeFullBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return Block.isShapeFullBlock(state.getCollisionShape(level, pos));
    }

    protected boolean isOcclusionShapeFullBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return Block.isShapeFullBlock(state.getOcclusionShape(level, pos));
    }

    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float speed = state.getDestroySpeed(level, pos);
        if (speed == -1.0F) {
            return 0.0F;
        }
        int div = player.hasCorrectToolForDrops(state) ? 30 : 100;
        return player.getDigSpeed(state, pos) / speed / div;
    }

    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack stack, boolean dropExperience) {
    }

    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
    }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
    }

    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected boolean isRandomlyTicking(BlockState state) {
        return isRandomlyTicking;
    }

    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return !Block.isShapeFullBlock(state.getShape(level, pos)) && state.getFluidState().isEmpty();
    }

    protected void onProjectileHit(Level level, BlockState state, BlockHitResult hit,
            net.minecraft.world.entity.projectile.Projectile projectile) {
    }

    public abstract Item asItem();

    public MapColor defaultMapColor() {
        return properties.mapColor.apply(asBlock().defaultBlockState());
    }

    public float defaultDestroyTime() {
        return properties.destroyTime;
    }

    /** Tests a block state against a position in a level. */
    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    /** Tests a block state at a position against an argument (an entity type for spawn rules). */
    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A value);
    }

    public enum OffsetType {
        NONE, XZ, XYZ
    }

    /** The settings a block is built with. */
    public static class Properties {
        public Function<BlockState, MapColor> mapColor = state -> MapColor.NONE;
        public boolean hasCollision = true;
        public SoundType soundType = SoundType.STONE;
        public ToIntFunction<BlockState> lightEmission = state -> 0;
        public float explosionResistance;
        public float destroyTime;
        public boolean requiresCorrectToolForDrops;
        public boolean isRandomlyTicking;
        public float friction = 0.6F;
        public float speedFactor = 1.0F;
        public float jumpFactor = 1.0F;
        public ResourceKey<LootTable> drops;
        public boolean noLootTable;
        public boolean canOcclude = true;
        public boolean isAir;
        public boolean ignitedByLava;
        public boolean liquid;
        public boolean forceSolidOff;
        public boolean forceSolidOn;
        public PushReaction pushReaction = PushReaction.NORMAL;
        public boolean spawnTerrainParticles = true;
        public NoteBlockInstrument instrument = NoteBlockInstrument.HARP;
        public boolean replaceable;
        public StateArgumentPredicate<EntityType<?>> isValidSpawn =
            (state, level, pos, type) -> state.isFaceSturdy(level, pos, Direction.UP) && state.getLightEmission() < 14;
        public StatePredicate isRedstoneConductor = (state, level, pos) -> state.isCollisionShapeFullBlock(level, pos);
        public StatePredicate isSuffocating = (state, level, pos) -> state.blocksMotion() && state.isCollisionShapeFullBlock(level, pos);
        public StatePredicate isViewBlocking = isSuffocating;
        public StatePredicate hasPostProcess = (state, level, pos) -> false;
        public StatePredicate emissiveRendering = (state, level, pos) -> false;
        public boolean dynamicShape;
        public OffsetType offsetType = OffsetType.NONE;

        public Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        /** A copy of every setting of the given block. */
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties p = ofLegacyCopy(block);
            Properties o = block.properties;
            p.mapColor = o.mapColor;
            p.instrument = o.instrument;
            p.replaceable = o.replaceable;
            p.pushReaction = o.pushReaction;
            p.forceSolidOn = o.forceSolidOn;
            p.forceSolidOff = o.forceSolidOff;
            p.ignitedByLava = o.ignitedByLava;
            p.liquid = o.liquid;
            return p;
        }

        public static Properties ofLegacyCopy(BlockBehaviour block) {
            Properties o = block.properties;
            Properties p = new Properties();
            p.destroyTime = o.destroyTime;
            p.explosionResistance = o.explosionResistance;
            p.hasCollision = o.hasCollision;
            p.isRandomlyTicking = o.isRandomlyTicking;
            p.lightEmission = o.lightEmission;
            p.soundType = o.soundType;
            p.friction = o.friction;
            p.speedFactor = o.speedFactor;
            p.jumpFactor = o.jumpFactor;
            p.dynamicShape = o.dynamicShape;
            p.canOcclude = o.canOcclude;
            p.isAir = o.isAir;
            p.requiresCorrectToolForDrops = o.requiresCorrectToolForDrops;
            p.isValidSpawn = o.isValidSpawn;
            p.isRedstoneConductor = o.isRedstoneConductor;
            p.isSuffocating = o.isSuffocating;
            p.isViewBlocking = o.isViewBlocking;
            p.offsetType = o.offsetType;
            return p;
        }

        public Properties mapColor(MapColor color) {
            this.mapColor = state -> color;
            return this;
        }

        public Properties mapColor(Function<BlockState, MapColor> color) {
            this.mapColor = color;
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties friction(float friction) {
            this.friction = friction;
            return this;
        }

        public Properties speedFactor(float speedFactor) {
            this.speedFactor = speedFactor;
            return this;
        }

        public Properties jumpFactor(float jumpFactor) {
            this.jumpFactor = jumpFactor;
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            return destroyTime(destroyTime).explosionResistance(explosionResistance);
        }

        public Properties instabreak() {
            return strength(0.0F);
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties randomTicks() {
            this.isRandomlyTicking = true;
            return this;
        }

        public Properties dynamicShape() {
            this.dynamicShape = true;
            return this;
        }

        public Properties noLootTable() {
            this.noLootTable = true;
            return this;
        }

        public Properties dropsLike(Block block) {
            this.drops = block.getLootTable();
            this.noLootTable = this.drops == null;
            return this;
        }

        public Properties ignitedByLava() {
            this.ignitedByLava = true;
            return this;
        }

        public Properties liquid() {
            this.liquid = true;
            return this;
        }

        public Properties forceSolidOn() {
            this.forceSolidOn = true;
            return this;
        }

        public Properties forceSolidOff() {
            this.forceSolidOff = true;
            return this;
        }

        public Properties pushReaction(PushReaction pushReaction) {
            this.pushReaction = pushReaction;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> predicate) {
            this.isValidSpawn = predicate;
            return this;
        }

        public Properties isRedstoneConductor(StatePredicate predicate) {
            this.isRedstoneConductor = predicate;
            return this;
        }

        public Properties isSuffocating(StatePredicate predicate) {
            this.isSuffocating = predicate;
            return this;
        }

        public Properties isViewBlocking(StatePredicate predicate) {
            this.isViewBlocking = predicate;
            return this;
        }

        public Properties hasPostProcess(StatePredicate predicate) {
            this.hasPostProcess = predicate;
            return this;
        }

        public Properties emissiveRendering(StatePredicate predicate) {
            this.emissiveRendering = predicate;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties destroyTime(float destroyTime) {
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties explosionResistance(float explosionResistance) {
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties offsetType(OffsetType offsetType) {
            this.offsetType = offsetType;
            return this;
        }

        public Properties noTerrainParticles() {
            this.spawnTerrainParticles = false;
            return this;
        }

        public Properties instrument(NoteBlockInstrument instrument) {
            this.instrument = instrument;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }
    }

    /** The public face of a block state: each call goes to the owning block's hook. */
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, java.util.Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected BlockState asState() {
            return (BlockState) this;
        }

        public Block getBlock() {
            return owner;
        }

        public net.minecraft.core.Holder<Block> getBlockHolder() {
            return owner.builtInRegistryHolder();
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean is(TagKey<Block> tag) {
            return owner.builtInRegistryHolder().is(tag);
        }

        public boolean is(TagKey<Block> tag, java.util.function.Predicate<BlockStateBase> predicate) {
            return is(tag) && predicate.test(this);
        }

        public boolean is(net.minecraft.core.HolderSet<Block> set) {
            return set.contains(owner.builtInRegistryHolder());
        }

        public boolean is(net.minecraft.core.Holder<Block> holder) {
            return holder.value() == owner;
        }

        public boolean is(ResourceKey<Block> key) {
            return owner.builtInRegistryHolder().is(key);
        }

        public Stream<TagKey<Block>> getTags() {
            return owner.builtInRegistryHolder().tags();
        }

        public boolean isAir() {
            return owner.isAir(asState());
        }

        public boolean hasBlockEntity() {
            return owner instanceof EntityBlock;
        }

        public int getLightEmission() {
            return owner.properties.lightEmission.applyAsInt(asState());
        }

        public int getLightEmission(BlockGetter level, BlockPos pos) {
            return owner.getLightEmission(asState(), level, pos);
        }

        public boolean ignitedByLava() {
            return owner.properties.ignitedByLava;
        }

        public boolean liquid() {
            return owner.properties.liquid;
        }

        public PushReaction getPistonPushReaction() {
            return owner.properties.pushReaction;
        }

        public MapColor getMapColor(BlockGetter level, BlockPos pos) {
            return owner.properties.mapColor.apply(asState());
        }

        public NoteBlockInstrument instrument() {
            return owner.properties.instrument;
        }

        public boolean canBeReplaced() {
            return owner.properties.replaceable;
        }

        public boolean canBeReplaced(BlockPlaceContext context) {
            return owner.canBeReplaced(asState(), context);
        }

        public boolean canBeReplaced(Fluid fluid) {
            return owner.canBeReplaced(asState(), fluid);
        }

        /** Solid: has a collision shape that is not tiny, or was forced solid; liquids and replaceable plants are not. */
        public boolean isSolid() {
            if (owner.properties.forceSolidOn) {
                return true;
            }
            if (owner.properties.forceSolidOff || isAir() || liquid()) {
                return false;
            }
            VoxelShape shape = getCollisionShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            if (shape.isEmpty()) {
                return false;
            }
            AABB box = shape.bounds();
            double ys = box.maxY - box.minY;
            return ((box.maxX - box.minX) + ys + (box.maxZ - box.minZ)) / 3.0 >= 0.7291666666666666 || ys >= 1.0;
        }

        public boolean blocksMotion() {
            // Only cobweb is excluded here, while the game also treats the bamboo sapling as not
            // blocking motion.
            return !is(net.minecraft.world.level.block.Blocks.COBWEB) && isSolid();
        }

        public boolean canOcclude() {
            return owner.properties.canOcclude;
        }

        public boolean useShapeForLightOcclusion() {
            return owner.useShapeForLightOcclusion(asState());
        }

        public boolean isSolidRender(BlockGetter level, BlockPos pos) {
            return canOcclude() && owner.isOcclusionShapeFullBlock(asState(), level, pos);
        }

        public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) {
            return owner.propagatesSkylightDown(asState(), level, pos);
        }

        public int getLightBlock(BlockGetter level, BlockPos pos) {
            return owner.getLightBlock(asState(), level, pos);
        }

        public VoxelShape getFaceOcclusionShape(BlockGetter level, BlockPos pos, Direction direction) {
            // The direction is ignored: this returns the whole occlusion shape, or nothing when
            // the block cannot occlude. The game returns the occlusion shape's slice on the given
            // face.
            return canOcclude() ? getOcclusionShape(level, pos) : Shapes.empty();
        }

        public VoxelShape getOcclusionShape(BlockGetter level, BlockPos pos) {
            return owner.getOcclusionShape(asState(), level, pos);
        }

        public boolean isSignalSource() {
            return owner.isSignalSource(asState());
        }

        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getSignal(asState(), level, pos, direction);
        }

        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getDirectSignal(asState(), level, pos, direction);
        }

        public boolean hasAnalogOutputSignal() {
            return owner.hasAnalogOutputSignal(asState());
        }

        public int getAnalogOutputSignal(Level level, BlockPos pos) {
            return owner.getAnalogOutputSignal(asState(), level, pos);
        }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return owner.properties.destroyTime;
        }

        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
            return owner.getDestroyProgress(asState(), player, level, pos);
        }

        public RenderShape getRenderShape() {
            return owner.getRenderShape(asState());
        }

        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
            return owner.properties.isRedstoneConductor.test(asState(), level, pos);
        }

        public boolean isSuffocating(BlockGetter level, BlockPos pos) {
            return owner.properties.isSuffocating.test(asState(), level, pos);
        }

        public boolean isViewBlocking(BlockGetter level, BlockPos pos) {
            return owner.properties.isViewBlocking.test(asState(), level, pos);
        }

        public boolean isValidSpawn(BlockGetter level, BlockPos pos, EntityType<?> type) {
            return owner.properties.isValidSpawn.test(asState(), level, pos, type);
        }

        public boolean requiresCorrectToolForDrops() {
            return owner.properties.requiresCorrectToolForDrops;
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return getShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getShape(asState(), level, pos, context);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getCollisionShape(asState(), level, pos, context);
        }

        public VoxelShape getBlockSupportShape(BlockGetter level, BlockPos pos) {
            return owner.getBlockSupportShape(asState(), level, pos);
        }

        public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getVisualShape(asState(), level, pos, context);
        }

        public VoxelShape getInteractionShape(BlockGetter level, BlockPos pos) {
            return owner.getInteractionShape(asState(), level, pos);
        }

        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            return owner.isCollisionShapeFullBlock(asState(), level, pos);
        }

        public boolean entityCanStandOn(BlockGetter level, BlockPos pos, Entity entity) {
            // Uses the support shape and ignores the entity. The game instead tests whether the
            // collision shape seen by that entity fills the top face.
            return isFaceSturdy(level, pos, Direction.UP);
        }

        /** Whether the support shape covers the whole given face of the cell. */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
            // Only the bounding box of the support shape is tested, within 1.0E-7 of the cell
            // edges. A shape with a gap whose bounds still reach every edge of the face counts as
            // sturdy here, where the game tests how much of the face the shape really covers
            // (Block.isFaceFull).
            VoxelShape shape = getBlockSupportShape(level, pos);
            if (shape.isEmpty()) {
                return false;
            }
            AABB b = shape.bounds();
            double e = 1.0E-7;
            return switch (direction.getAxis()) {
                case X -> b.minY <= e && b.maxY >= 1 - e && b.minZ <= e && b.maxZ >= 1 - e
                    && (direction == Direction.WEST ? b.minX <= e : b.maxX >= 1 - e);
                case Y -> b.minX <= e && b.maxX >= 1 - e && b.minZ <= e && b.maxZ >= 1 - e
                    && (direction == Direction.DOWN ? b.minY <= e : b.maxY >= 1 - e);
                case Z -> b.minX <= e && b.maxX >= 1 - e && b.minY <= e && b.maxY >= 1 - e
                    && (direction == Direction.NORTH ? b.minZ <= e : b.maxZ >= 1 - e);
            };
        }

        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.randomTick(asState(), level, pos, random);
        }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.tick(asState(), level, pos, random);
        }

        public void entityInside(Level level, BlockPos pos, Entity entity) {
            owner.entityInside(asState(), level, pos, entity);
        }

        public void onExplosionHit(Level level, BlockPos pos, Explosion explosion, java.util.function.BiConsumer<ItemStack,
                BlockPos> dropConsumer) {
            owner.onExplosionHit(asState(), level, pos, explosion, dropConsumer);
        }

        public void spawnAfterBreak(ServerLevel level, BlockPos pos, ItemStack stack, boolean dropExperience) {
            owner.spawnAfterBreak(asState(), level, pos, stack, dropExperience);
        }

        public List<ItemStack> getDrops(LootParams.Builder params) {
            return owner.getDrops(asState(), params);
        }

        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public void onProjectileHit(Level level, BlockState state, BlockHitResult hit,
                net.minecraft.world.entity.projectile.Projectile projectile) {
            owner.onProjectileHit(level, state, hit, projectile);
        }

        public void attack(Level level, BlockPos pos, Player player) {
            owner.attack(asState(), level, pos, player);
        }

        public boolean triggerEvent(Level level, BlockPos pos, int id, int param) {
            return owner.triggerEvent(asState(), level, pos, id, param);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
            owner.neighborChanged(asState(), level, pos, neighborBlock, neighborPos, movedByPiston);
        }

        public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {
            updateNeighbourShapes(level, pos, flags, 512);
        }

        /** Calls {@code updateShape} on each of the six neighbours and sets what they return. */
        public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
            // Neighbours are visited in Direction.values() order (down, up, north, south, west,
            // east). The game visits west, east, north, south, down, up, and the order matters
            // when one neighbour's change alters what a later one sees.
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                BlockState neighbour = level.getBlockState(n);
                BlockState updated = neighbour.updateShape(d.getOpposite(), asState(), level, n, pos);
                Block.updateOrDestroy(neighbour, updated, level, n, flags & ~Block.UPDATE_NEIGHBORS, recursionLeft);
            }
        }

        public void updateIndirectNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {
            owner.updateIndirectNeighbourShapes(asState(), level, pos, flags, 512);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace(asState(), level, pos, oldState, movedByPiston);
        }

        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
            owner.onRemove(asState(), level, pos, newState, movedByPiston);
        }

        public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos,
                BlockPos neighborPos) {
            return owner.updateShape(asState(), direction, neighborState, level, pos, neighborPos);
        }

        public net.minecraft.world.MenuProvider getMenuProvider(Level level, BlockPos pos) {
            return owner.getMenuProvider(asState(), level, pos);
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) {
            return owner.canSurvive(asState(), level, pos);
        }

        public boolean isRandomlyTicking() {
            return owner.isRandomlyTicking(asState());
        }

        public long getSeed(BlockPos pos) {
            return owner.getSeed(asState(), pos);
        }

        public SoundType getSoundType() {
            return owner.getSoundType(asState());
        }

        public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) {
            return owner.getSoundType(asState(), level, pos, entity);
        }

        public FluidState getFluidState() {
            return owner.getFluidState(asState());
        }

        public BlockState rotate(Rotation rotation) {
            return owner.rotate(asState(), rotation);
        }

        public BlockState rotate(LevelAccessor level, BlockPos pos, Rotation rotation) {
            return owner.rotate(asState(), level, pos, rotation);
        }

        public <T extends BlockEntity> net.minecraft.world.level.block.entity.BlockEntityTicker<T> getTicker(Level level,
                net.minecraft.world.level.block.entity.BlockEntityType<T> type) {
            return owner instanceof EntityBlock entityBlock ? entityBlock.getTicker(level, asState(), type) : null;
        }

        // NeoForge block state extension methods.

        public float getFriction(LevelReader level, BlockPos pos, Entity entity) {
            return owner.getFriction(asState(), level, pos, entity);
        }

        public boolean isLadder(LevelReader level, BlockPos pos, LivingEntity entity) {
            return owner.isLadder(asState(), level, pos, entity);
        }

        public boolean canHarvestBlock(BlockGetter level, BlockPos pos, Player player) {
            return owner.canHarvestBlock(asState(), level, pos, player);
        }

        public boolean onDestroyedByPlayer(Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
            return owner.onDestroyedByPlayer(asState(), level, pos, player, willHarvest, fluid);
        }

        public void onBlockExploded(Level level, BlockPos pos, Explosion explosion) {
            owner.onBlockExploded(asState(), level, pos, explosion);
        }

        public boolean canDropFromExplosion(BlockGetter level, BlockPos pos, Explosion explosion) {
            return owner.canDropFromExplosion(asState(), level, pos, explosion);
        }

        public boolean canEntityDestroy(BlockGetter level, BlockPos pos, Entity entity) {
            return owner.canEntityDestroy(asState(), level, pos, entity);
        }

        public ItemStack getCloneItemStack(HitResult target, LevelReader level, BlockPos pos, Player player) {
            return owner.getCloneItemStack(asState(), target, level, pos, player);
        }

        public net.neoforged.neoforge.common.util.TriState canSustainPlant(BlockGetter level, BlockPos soilPos, Direction facing,
                                                                            BlockState plant) {
            return owner.canSustainPlant(asState(), level, soilPos, facing, plant);
        }

        public boolean isFertile(BlockGetter level, BlockPos pos) {
            return owner.isFertile(asState(), level, pos);
        }

        public float getEnchantPowerBonus(LevelReader level, BlockPos pos) {
            return owner.getEnchantPowerBonus(asState(), level, pos);
        }

        public int getExpDrop(LevelAccessor level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
            return owner.getExpDrop(asState(), level, pos, blockEntity, breaker, tool);
        }

        public int getFlammability(BlockGetter level, BlockPos pos, Direction face) {
            return owner.getFlammability(asState(), level, pos, face);
        }

        public boolean isFlammable(BlockGetter level, BlockPos pos, Direction face) {
            return owner.isFlammable(asState(), level, pos, face);
        }

        public int getFireSpreadSpeed(BlockGetter level, BlockPos pos, Direction face) {
            return owner.getFireSpreadSpeed(asState(), level, pos, face);
        }

        public boolean canConnectRedstone(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.canConnectRedstone(asState(), level, pos, direction);
        }

        public net.minecraft.world.level.pathfinder.PathType getBlockPathType(BlockGetter level, BlockPos pos,
                                                                              net.minecraft.world.entity.Mob mob) {
            return owner.getBlockPathType(asState(), level, pos, mob);
        }
    }
}

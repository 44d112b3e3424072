package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractSkullBlock;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.tiles.infusion.InfusionEnchantments;
import thaumcraft.common.tiles.infusion.InfusionMatrixLogic;

/**
 * The infusion altar: the runic matrix, the arcane pedestal, the two pillar blocks the altar is
 * formed into, salis mundus, their block entities and the infusion FX packet.
 *
 * <p>The altar is built as a 3x3x3 blueprint: a runic matrix two blocks above an arcane pedestal,
 * with an arcane stone brick under an arcane stone at each diagonal corner of the pedestal. A
 * charged wand on the matrix turns the corners into pillars ({@link #createAltar}) and activates
 * the matrix; the next wand click starts a craft. The matrix entity runs
 * {@link InfusionMatrixLogic} as its {@link InfusionMatrixLogic.Host}.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class InfusionContent {
    private InfusionContent() {
    }

    private static DeferredHolder<Block, Block> block(String name) {
        return DeferredHolder.create(Registries.BLOCK, AlchemyContent.id(name));
    }

    public static final DeferredHolder<Block, Block> MATRIX = block("runic_matrix");
    public static final DeferredHolder<Block, Block> PEDESTAL = block("arcane_pedestal");
    /** The lower pillar block, which {@link InfusionMatrixLogic#validLocation} looks for. */
    public static final DeferredHolder<Block, Block> PILLAR = block("infusion_pillar");
    public static final DeferredHolder<Block, Block> PILLAR_TOP = block("infusion_pillar_top");
    public static final DeferredHolder<Item, Item> SALIS = DeferredHolder.create(Registries.ITEM, AlchemyContent.id("salis_mundus"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MatrixEntity>> MATRIX_ENTITY =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, MATRIX.getId());
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PedestalEntity>> PEDESTAL_ENTITY =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, PEDESTAL.getId());
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PillarEntity>> PILLAR_ENTITY =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, PILLAR.getId());

    /** Blocks within this many blocks of the matrix are searched for essentia jars and reservoirs. */
    static final int ESSENTIA_RANGE = 12;

    /**
     * Fresh stone properties for each block, since the builder methods change the object they are
     * called on. None of the blocks hides its neighbours' faces: the matrix and pedestal are
     * smaller than a block.
     */
    private static BlockBehaviour.Properties stone() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.STONE)
                .strength(2.0F, TC4SoundTypes.res(10.0F))
                .sound(SoundType.STONE)
                .requiresCorrectToolForDrops()
                .noOcclusion();
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            helper.register(MATRIX.getId(), new MatrixBlock(stone().lightLevel(state -> 8)));
            helper.register(PEDESTAL.getId(), new PedestalBlock(stone()));
            helper.register(PILLAR.getId(), new PillarBlock(stone()));
            helper.register(PILLAR_TOP.getId(), new Block(stone()));
        });
        // Blocks are registered before block entity types and items, so get() resolves here.
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            helper.register(MATRIX_ENTITY.getId(), BlockEntityType.Builder.of(MatrixEntity::new, MATRIX.get()).build(null));
            helper.register(PEDESTAL_ENTITY.getId(), BlockEntityType.Builder.of(PedestalEntity::new, PEDESTAL.get()).build(null));
            helper.register(PILLAR_ENTITY.getId(), BlockEntityType.Builder.of(PillarEntity::new, PILLAR.get()).build(null));
        });
        event.register(Registries.ITEM, helper -> {
            helper.register(MATRIX.getId(), new BlockItem(MATRIX.get(), new Item.Properties()));
            helper.register(PEDESTAL.getId(), new BlockItem(PEDESTAL.get(), new Item.Properties()));
            helper.register(SALIS.getId(), new Item(new Item.Properties()));
        });
    }

    @SubscribeEvent
    static void payloads(RegisterPayloadHandlersEvent event) {
        // The client draws each event near its own camera; see InfusionFx.handle for the kinds.
        event.registrar("tc4-infusion-1").playToClient(FxPayload.TYPE, FxPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> InfusionFx.handle(payload)));
    }

    /**
     * One infusion FX event. Kind 0 is an essentia trail from a source block (x0..z0) into its
     * consumer (x1..z1) in the colour {@code data}; 1 a bore from a pedestal (x0..z0) into the
     * matrix (x1..z1); 2 a zap bolt between the two points; 3 a sparkle burst on the block at
     * x0..z0, x1 rounds in colour {@code data} (-9999 for random colours); 4 a bore from the
     * player whose entity id is {@code data} into the matrix at x1..z1.
     */
    public record FxPayload(int kind, double x0, double y0, double z0, double x1, double y1, double z1, int data)
            implements CustomPacketPayload {
        public static final Type<FxPayload> TYPE = new Type<>(AlchemyContent.id("infusion_fx"));
        /**
         * Write and read order must match. The data field is a plain int because the random-colour
         * marker -9999 is negative.
         */
        public static final StreamCodec<FriendlyByteBuf, FxPayload> CODEC = StreamCodec.of(
                (buffer, payload) -> {
                    buffer.writeVarInt(payload.kind);
                    buffer.writeDouble(payload.x0);
                    buffer.writeDouble(payload.y0);
                    buffer.writeDouble(payload.z0);
                    buffer.writeDouble(payload.x1);
                    buffer.writeDouble(payload.y1);
                    buffer.writeDouble(payload.z1);
                    buffer.writeInt(payload.data);
                },
                buffer -> new FxPayload(buffer.readVarInt(), buffer.readDouble(), buffer.readDouble(),
                        buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                        buffer.readInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Sends an FX event to the players within 32 blocks of the block centre. Does nothing on a
     * client level, where the server's copy of the event arrives anyway.
     */
    public static void sendFx(Level level, BlockPos pos, FxPayload payload) {
        if (level instanceof ServerLevel server) {
            PacketDistributor.sendToPlayersNear(server, null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    32.0, payload);
        }
    }

    /**
     * Whether the altar blueprint stands with its lowest corner at (x, y, z): arcane stone bricks
     * at the four corners of the bottom layer with an arcane pedestal in its middle, arcane stone
     * on the four corners of the middle layer, and a runic matrix in the middle of the top layer.
     * The other cells of the 3x3x3 box are not checked.
     */
    public static boolean fitAltar(BlockGetter level, int x, int y, int z) {
        for (int dx = 0; dx <= 2; dx += 2) {
            for (int dz = 0; dz <= 2; dz += 2) {
                if (!level.getBlockState(new BlockPos(x + dx, y, z + dz)).is(TC4Modern.ARCANE_STONE_BRICKS.get())
                        || !level.getBlockState(new BlockPos(x + dx, y + 1, z + dz)).is(TC4Modern.ARCANE_STONE.get())) {
                    return false;
                }
            }
        }
        return level.getBlockState(new BlockPos(x + 1, y, z + 1)).is(PEDESTAL.get())
                && level.getBlockState(new BlockPos(x + 1, y + 2, z + 1)).is(MATRIX.get());
    }

    /**
     * Forms the altar under the matrix at {@code pos}: needs the INFUSION research, the blueprint
     * ({@link #fitAltar}) and 25 vis of each primal aspect in the wand, after the wand's discounts.
     * On the server the vis is spent and each corner column becomes a pillar with a pillar top.
     * Returns whether the altar could be formed; the client only checks.
     */
    public static boolean createAltar(ItemStack wand, Player player, Level level, BlockPos pos) {
        if (!ResearchProgress.completed(player.getPersistentData()).contains("INFUSION")) return false;
        if (!fitAltar(level, pos.getX() - 1, pos.getY() - 2, pos.getZ() - 1)) return false;
        AspectList cost = new AspectList();
        for (Aspect aspect : Aspect.getPrimalAspects()) cost.add(aspect, 25);
        if (!WandData.consumeCrafting(wand, cost, false, player)) return false;
        if (level.isClientSide) return true;
        WandData.consumeCrafting(wand, cost, true, player);
        for (int dx = -1; dx <= 1; dx += 2) {
            for (int dz = -1; dz <= 1; dz += 2) {
                BlockPos bottom = pos.offset(dx, -2, dz);
                // Flag 3 updates neighbours and sends both blocks to clients.
                level.setBlock(bottom, PILLAR.get().defaultBlockState(), 3);
                level.setBlock(bottom.above(), PILLAR_TOP.get().defaultBlockState(), 3);
                FociWorld.sparkle((ServerLevel) level, bottom.above(), -9999, 4);
            }
        }
        level.playSound(null, pos, sound("wand"), SoundSource.BLOCKS, 1.0F, 1.0F);
        return true;
    }

    /** Variable-range sound event for a mod sound id. */
    static SoundEvent sound(String id) {
        return FociContent.sound(id);
    }

    // ============================================================================================
    // Blocks
    // ============================================================================================

    /** The runic matrix: drawn by its renderer, driven by the wand. */
    public static final class MatrixBlock extends BaseEntityBlock {
        private static final VoxelShape SHAPE = box(2.0, 2.0, 2.0, 14.0, 14.0, 14.0);

        MatrixBlock(Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return simpleCodec(MatrixBlock::new);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.ENTITYBLOCK_ANIMATED;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return SHAPE;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new MatrixEntity(pos, state);
        }

        /** The server runs the infusion logic; the client only animates. */
        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            return createTickerHelper(type, MATRIX_ENTITY.get(), level.isClientSide
                    ? MatrixEntity::clientTick : MatrixEntity::serverTick);
        }

        /**
         * A wand forms the altar if it is not formed yet, then hands the click to the logic, which
         * activates the matrix or starts a craft. Anything else is left to the default handling.
         */
        @Override
        protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
                                                  Player player, InteractionHand hand, BlockHitResult hit) {
            if (!WandData.isWand(held) || !(level.getBlockEntity(pos) instanceof MatrixEntity matrix)) {
                return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            }
            // The client cannot judge research or recipes, so it only swings the arm.
            if (level.isClientSide) return ItemInteractionResult.SUCCESS;
            if (!matrix.logic.validLocation(matrix) && !createAltar(held, player, level, pos)) {
                return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            }
            matrix.logic.wand(matrix, player);
            return ItemInteractionResult.SUCCESS;
        }
    }

    /** The arcane pedestal: holds one item, the centre item or a component of an infusion. */
    public static final class PedestalBlock extends BaseEntityBlock {
        private static final VoxelShape SHAPE = Shapes.or(
                box(0.0, 0.0, 0.0, 16.0, 4.0, 16.0),
                box(4.0, 4.0, 4.0, 12.0, 12.0, 12.0),
                box(2.0, 12.0, 2.0, 14.0, 16.0, 14.0));

        PedestalBlock(Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return simpleCodec(PedestalBlock::new);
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
            return new PedestalEntity(pos, state);
        }

        /**
         * An occupied pedestal gives its item to the player; an empty one takes one item from the
         * hand. An empty hand passes, so that the game goes on to {@link #useWithoutItem}.
         */
        @Override
        protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
                                                  Player player, InteractionHand hand, BlockHitResult hit) {
            if (!(level.getBlockEntity(pos) instanceof PedestalEntity pedestal) || held.isEmpty()) {
                return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            }
            if (level.isClientSide) return ItemInteractionResult.SUCCESS;
            if (!pedestal.item().isEmpty()) {
                give(pedestal, level, pos, player);
            } else {
                pedestal.setItem(held.split(1));
                // Inserting plays the pickup sound slightly higher than taking.
                level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.2F, pitch(level) * 1.07F);
            }
            return ItemInteractionResult.SUCCESS;
        }

        /** An empty hand takes the item off an occupied pedestal; on an empty one it passes. */
        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                                   BlockHitResult hit) {
            if (!(level.getBlockEntity(pos) instanceof PedestalEntity pedestal) || pedestal.item().isEmpty()) {
                return InteractionResult.PASS;
            }
            if (level.isClientSide) return InteractionResult.SUCCESS;
            give(pedestal, level, pos, player);
            return InteractionResult.SUCCESS;
        }

        /** Moves the pedestal's item into the player's inventory, or drops it when that is full. */
        private static void give(PedestalEntity pedestal, Level level, BlockPos pos, Player player) {
            ItemStack taken = pedestal.item();
            if (!player.getInventory().add(taken)) player.drop(taken, false);
            pedestal.setItem(ItemStack.EMPTY);
            level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.2F, pitch(level));
        }

        /** A pickup pitch between 0.45 and 2.55. */
        private static float pitch(Level level) {
            return ((level.random.nextFloat() - level.random.nextFloat()) * 0.7F + 1.0F) * 1.5F;
        }

        /** Drops the held item when a different block replaces the pedestal. */
        @Override
        protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
            if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof PedestalEntity pedestal
                    && !pedestal.item().isEmpty()) {
                Block.popResource(level, pos, pedestal.item());
            }
            super.onRemove(state, level, pos, newState, moved);
        }
    }

    /** The lower block of an altar pillar; its entity only lets the renderer draw the glow. */
    public static final class PillarBlock extends BaseEntityBlock {
        PillarBlock(Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return simpleCodec(PillarBlock::new);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.MODEL;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new PillarEntity(pos, state);
        }
    }

    // ============================================================================================
    // Block entities
    // ============================================================================================

    /** Marks a pillar for {@link InfusionRenderers.PillarRenderer}; it stores nothing. */
    public static final class PillarEntity extends BlockEntity {
        public PillarEntity(BlockPos pos, BlockState state) {
            super(PILLAR_ENTITY.get(), pos, state);
        }

        /**
         * The matrix this pillar serves: the pillars stand at the diagonals two blocks below it.
         * Null when none of the four candidates holds a matrix.
         */
        public MatrixEntity matrix() {
            if (level == null) return null;
            for (int dx = -1; dx <= 1; dx += 2) {
                for (int dz = -1; dz <= 1; dz += 2) {
                    if (level.getBlockEntity(worldPosition.offset(dx, 2, dz)) instanceof MatrixEntity matrix) {
                        return matrix;
                    }
                }
            }
            return null;
        }
    }

    /** One pedestal item, saved and sent to clients. */
    public static final class PedestalEntity extends BlockEntity {
        private ItemStack stack = ItemStack.EMPTY;

        public PedestalEntity(BlockPos pos, BlockState state) {
            super(PEDESTAL_ENTITY.get(), pos, state);
        }

        public ItemStack item() {
            return stack;
        }

        /** Replaces the held item and sends the change to clients. */
        public void setItem(ItemStack item) {
            stack = item;
            setChanged();
            if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }

        /** The item key is left out when the pedestal is empty. */
        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            if (!stack.isEmpty()) tag.put("Item", stack.save(registries));
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            stack = tag.contains("Item") ? ItemStack.parseOptional(registries, tag.getCompound("Item")) : ItemStack.EMPTY;
        }

        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
            return saveWithoutMetadata(registries);
        }

        @Override
        public ClientboundBlockEntityDataPacket getUpdatePacket() {
            return ClientboundBlockEntityDataPacket.create(this);
        }
    }

    /**
     * The runic matrix: runs {@link InfusionMatrixLogic} on the server and hands it the world
     * through the {@link InfusionMatrixLogic.Host} methods. Clients get the logic's saved state and
     * animate from it.
     */
    public static final class MatrixEntity extends BlockEntity implements InfusionMatrixLogic.Host {
        public final InfusionMatrixLogic logic = new InfusionMatrixLogic();
        /** Client animation: 0 when idle, rising to 1 while a craft runs, and falling back after. */
        public float startUp;
        /** Client animation: ticks the current craft has run, 0 when idle. */
        public int craftCount;

        public MatrixEntity(BlockPos pos, BlockState state) {
            super(MATRIX_ENTITY.get(), pos, state);
        }

        /** Variable-range sound event for a mod sound id; shared by many callers. */
        public static SoundEvent sound(String id) {
            return InfusionContent.sound(id);
        }

        static void serverTick(Level level, BlockPos pos, BlockState state, MatrixEntity matrix) {
            matrix.logic.serverTick(matrix);
        }

        static void clientTick(Level level, BlockPos pos, BlockState state, MatrixEntity matrix) {
            if (matrix.logic.crafting) {
                matrix.startUp = Math.min(1.0F, matrix.startUp + 0.025F);
                matrix.craftCount++;
            } else {
                matrix.startUp = Math.max(0.0F, matrix.startUp - 0.025F);
                matrix.craftCount = 0;
            }
        }

        // ---- host: world access ----------------------------------------------------------------

        @Override
        public Level level() {
            return level;
        }

        @Override
        public BlockPos pos() {
            return worldPosition;
        }

        @Override
        public boolean isPedestal(BlockPos at) {
            return level.getBlockState(at).is(PEDESTAL.get());
        }

        @Override
        public boolean isPillar(BlockPos at) {
            return level.getBlockState(at).is(PILLAR.get());
        }

        @Override
        public ItemStack pedestalItem(BlockPos at) {
            return level.getBlockEntity(at) instanceof PedestalEntity pedestal ? pedestal.item() : ItemStack.EMPTY;
        }

        @Override
        public void setPedestalItem(BlockPos at, ItemStack stack) {
            if (level.getBlockEntity(at) instanceof PedestalEntity pedestal) pedestal.setItem(stack);
        }

        /** Skulls, candles, crystal clusters and eldritch crystals steady the altar. */
        @Override
        public boolean stabilises(BlockPos at) {
            Block block = level.getBlockState(at).getBlock();
            return block instanceof AbstractSkullBlock || block instanceof ThaumicCandleBlock
                    || block instanceof CrystalClusterBlock || block instanceof OuterCrystal.CrystalBlock;
        }

        /** Takes one unit from a jar, reservoir or essentia mirror near the matrix. */
        @Override
        public boolean drainEssentia(Aspect aspect) {
            return EssentiaSources.drain(this, aspect, ESSENTIA_RANGE);
        }

        @Override
        public boolean researchComplete(Player player, String key) {
            return ResearchProgress.completed(player.getPersistentData()).contains(key);
        }

        /**
         * The first fitting recipe among the item recipes, the brain jar, runic augmentation and
         * infusion enchanting, in that order; null if none fits or none is researched.
         */
        @Override
        public InfusionMatrixLogic.InfusionRecipeMatch findRecipe(List<ItemStack> components, ItemStack input, Player player) {
            Set<String> research = ResearchProgress.completed(player.getPersistentData());
            InfusionItemRecipes.Recipe recipe = InfusionItemRecipes.match(components, input, research);
            if (recipe != null) {
                return new InfusionMatrixLogic.InfusionRecipeMatch(0, recipe.componentStacks(),
                        recipe.outputStack(input), null, recipe.instability(), recipe.aspects(), 0);
            }
            if (research.contains("JARBRAIN") && ItemStack.isSameItem(input, BrainJarRecipe.input())
                    && exactly(components, BrainJarRecipe.ingredients())) {
                return new InfusionMatrixLogic.InfusionRecipeMatch(0, BrainJarRecipe.ingredients(),
                        BrainJarRecipe.output(), null, BrainJarRecipe.INSTABILITY, BrainJarRecipe.cost(), 0);
            }
            if (RunicAugmentation.matches(components, input, research)) {
                return new InfusionMatrixLogic.InfusionRecipeMatch(0, RunicAugmentation.components(input),
                        RunicAugmentation.output(input), null, RunicAugmentation.instability(input),
                        RunicAugmentation.cost(input), 0);
            }
            if (!research.contains("INFUSIONENCHANTMENT")) return null;
            var enchantments = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            for (InfusionEnchantments.Recipe enchanting : InfusionEnchantments.all(() -> SALIS.get())) {
                Holder<Enchantment> holder = enchantments.get(enchanting.enchantment()).orElse(null);
                if (holder == null || !enchanting.acceptsCentral(input, holder)) continue;
                List<ItemStack> parts = new ArrayList<>();
                for (var part : enchanting.components()) parts.add(new ItemStack(part.get()));
                if (!exactly(components, parts)) continue;
                // Enchantments already on the item raise the essentia: each unit of the recipe
                // becomes 1 + modifier units, so a plain item pays exactly the recipe.
                float modifier = enchanting.getEssentiaMod(input, holder);
                AspectList essentia = new AspectList();
                for (Aspect aspect : enchanting.aspects().getAspects()) {
                    essentia.add(aspect, (int) (enchanting.aspects().getAmount(aspect) * (1.0F + modifier)));
                }
                return new InfusionMatrixLogic.InfusionRecipeMatch(1, parts, null, holder,
                        enchanting.calcInstability(input), essentia, enchanting.calcXP(input, holder));
            }
            return null;
        }

        /**
         * Whether the collected stacks match the required ones one for one, in any order, with
         * nothing left over.
         */
        static boolean exactly(List<ItemStack> have, List<ItemStack> need) {
            List<ItemStack> left = new ArrayList<>(have);
            for (ItemStack wanted : need) {
                int index = -1;
                for (int i = 0; i < left.size(); i++) {
                    if (InfusionMatrixLogic.sameIngredient(left.get(i), wanted)) {
                        index = i;
                        break;
                    }
                }
                if (index < 0) return false;
                left.remove(index);
            }
            return left.isEmpty();
        }

        /** Saves and sends the change; flag 3 makes clients read the update tag. */
        @Override
        public void sync() {
            setChanged();
            if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }

        @Override
        public void sound(String id, float volume, float pitch) {
            level.playSound(null, worldPosition, sound(id), SoundSource.BLOCKS, volume, pitch);
        }

        // ---- host: effects ---------------------------------------------------------------------

        /** Target 0 means a pedestal feeding the matrix; anything else is the id of a player being drained. */
        @Override
        public void fxSource(BlockPos from, int target) {
            sendFx(level, worldPosition, new FxPayload(target == 0 ? 1 : 4, from.getX(), from.getY(), from.getZ(),
                    worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), target));
        }

        @Override
        public void fxZap(double fx, double fy, double fz, double tx, double ty, double tz) {
            sendFx(level, worldPosition, new FxPayload(2, fx, fy, fz, tx, ty, tz, 0));
        }

        /** One round of purple sparkles on the block. */
        @Override
        public void fxSparkle(BlockPos at) {
            sendFx(level, at, new FxPayload(3, at.getX(), at.getY(), at.getZ(), 0, 0, 0, 0x9933CC));
        }

        /** The completion cue: five rounds of random-colour sparkles on the centre pedestal and the wand sound. */
        @Override
        public void fxFinish(BlockPos center) {
            sendFx(level, center, new FxPayload(3, center.getX(), center.getY(), center.getZ(), 5, 0, 0, -9999));
            level.playSound(null, worldPosition, sound("wand"), SoundSource.BLOCKS, 0.5F, 1.0F);
        }

        // ---- host: instability consequences ----------------------------------------------------

        /** Replaces whatever is above the pedestal. */
        @Override
        public void fluxGoo(BlockPos above) {
            level.setBlock(above, TC4Modern.FLUX_GOO.get().defaultBlockState(), 3);
        }

        @Override
        public void fluxGas(BlockPos above) {
            level.setBlock(above, TC4Modern.FLUX_GAS.get().defaultBlockState(), 3);
        }

        /** Six seconds of flux taint. */
        @Override
        public void taint(LivingEntity entity) {
            entity.addEffect(new MobEffectInstance(TC4Modern.FLUX_TAINT, 120, 0, false, true));
        }

        /** Two minutes of vis exhaustion that milk does not cure. */
        @Override
        public void visExhaust(LivingEntity entity) {
            MobEffectInstance effect = new MobEffectInstance(TC4Modern.VIS_EXHAUST, 2400, 0, true, true);
            effect.getCures().clear();
            entity.addEffect(effect);
        }

        /** The lasting warp of an infusion is sticky: it stays until removed, unlike temporary warp. */
        @Override
        public void warp(Player player, int amount, boolean permanent) {
            PlayerWarp.add(player, permanent ? WarpState.Kind.STICKY : WarpState.Kind.TEMPORARY, amount);
        }

        /** Lets the result react to being made, as it would when crafted at a table. */
        @Override
        public void playerCrafted(Player player, ItemStack center) {
            if (!center.isEmpty()) center.getItem().onCraftedBy(center, level, player);
        }

        // ---- saving and sync -------------------------------------------------------------------

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            logic.save(tag, registries);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            logic.load(tag, registries);
        }

        /** Clients get the full logic state, which drives the renderer and the goggles readout. */
        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
            return saveWithoutMetadata(registries);
        }

        @Override
        public ClientboundBlockEntityDataPacket getUpdatePacket() {
            return ClientboundBlockEntityDataPacket.create(this);
        }
    }
}

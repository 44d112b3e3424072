/*
 * Defines a levelled death liquid whose amount (1 to 4) lives in the block state and is copied
 * into the fluid state. Its block, fluid, fluid type, bucket and crystal item are registered when
 * the mod-bus RegisterEvent fires. Placement, neighbour changes and random ticks all lead into the
 * block's tick, which runs the shared FiniteFlux simulation through an adapter that reads cell
 * amounts, decides what may be displaced and writes results back to the level. The fluid class
 * supplies flow direction, height and collision shape from the same amount, and living entities
 * inside the block take damage equal to it.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.random.RandomGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.blocks.FiniteFlux;

/**
 * Liquid Death: a levelled finite fluid (amount 1 to 4) driven by the shared
 * {@link FiniteFlux} simulation, which hurts living entities standing in it. Also
 * registers its bucket and the crystal essence item.
 *
 * <p>The block renders invisibly; the visible surface comes from the fluid state, whose
 * height scales with the amount (4 -> 0.875).</p>
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class LiquidDeath {

    /**
     * Bubbling animation hook; a no-op until client code replaces it.
     */
    public static BiConsumer<Level, BlockPos> bubbles = (level, pos) -> {};

    /**
     * Shared by the block state and the fluid state; getFluidState and createLegacyBlock copy it
     * both ways, so both definitions must keep the same range.
     */
    public static final IntegerProperty AMOUNT = IntegerProperty.create("amount", 1, 4);

    /**
     * Holders are bound by id only, so each resolves once register adds an entry under that same
     * id.
     */
    public static final DeferredHolder<Block, DeathBlock> BLOCK =
            DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("liquid_death"));
    public static final DeferredHolder<Fluid, DeathFluid> FLUID =
            DeferredHolder.create(Registries.FLUID, AlchemyContent.id("liquid_death"));
    public static final DeferredHolder<FluidType, FluidType> TYPE =
            DeferredHolder.create(NeoForgeRegistries.Keys.FLUID_TYPES, AlchemyContent.id("liquid_death"));
    public static final DeferredHolder<Item, Item> BUCKET =
            DeferredHolder.create(Registries.ITEM, AlchemyContent.id("bucket_death"));
    public static final DeferredHolder<Item, Item> CRYSTAL =
            DeferredHolder.create(Registries.ITEM, AlchemyContent.id("crystal_essence"));

    /**
     * Looked up in the level's registry at damage time, so the damage type must exist in data or
     * the lookup throws.
     */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE, AlchemyContent.id("dissolve"));

    /**
     * Each lambda runs only when the event fires for its own registry key, so every entry is added
     * once, in its own registry's phase.
     */
    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(NeoForgeRegistries.Keys.FLUID_TYPES, registry -> registry.register(TYPE.getId(),
                new FluidType(FluidType.Properties.create().lightLevel(8).viscosity(1500).density(1000)
                        .rarity(Rarity.RARE))));
        event.register(Registries.FLUID, registry -> registry.register(FLUID.getId(), new DeathFluid()));
        event.register(Registries.BLOCK, registry -> registry.register(BLOCK.getId(), new DeathBlock()));
        event.register(Registries.ITEM, registry -> {
            registry.register(BUCKET.getId(), new DeathBucket());
            // The crystal keeps its aspect in item data through EssentiaItems, with one anonymous
            // class handling assignment, crafting and tooltip.
            registry.register(CRYSTAL.getId(), new Item(new Item.Properties()) {
                @Override
                public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
                    // A crystal without data picks a random aspect.
                    if (!level.isClientSide && !stack.has(DataComponents.CUSTOM_DATA)) {
                        // Draws uniformly from every registered aspect; the check above tests for
                        // custom data of any kind, so a stack already carrying some is left alone.
                        Aspect[] all = Aspect.aspects.values().toArray(new Aspect[0]);
                        EssentiaItems.setAspects(stack, new AspectList().add(all[level.random.nextInt(all.length)], 1));
                    }
                }

                @Override
                public void onCraftedBy(ItemStack stack, Level level, Player player) {
                    // Crafting reuses the tick logic, so a fresh crystal gets its aspect at once
                    // instead of on its first inventory tick; slot and selected are ignored there.
                    inventoryTick(stack, level, player, 0, false);
                }

                @Override
                public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                            TooltipFlag flag) {
                    EssentiaItems.tooltip(stack, tooltip);
                }
            });
        });
    }

    /**
     * Builds a stack of the given count whose data holds the single aspect at one unit, regardless
     * of count.
     */
    public static ItemStack crystal(Aspect aspect, int count) {
        ItemStack stack = new ItemStack(CRYSTAL.get(), count);
        EssentiaItems.setAspects(stack, new AspectList().add(aspect, 1));
        return stack;
    }

    /**
     * Bucket of liquid death: places a full cell next to the targeted block face.
     */
    public static final class DeathBucket extends Item {
        DeathBucket() {
            super(new Item.Properties().stacksTo(1));
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            // Fluid.ANY lets the ray stop on fluid surfaces, so clicking water targets the water
            // block itself.
            BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.ANY);
            if (hit.getType() != HitResult.Type.BLOCK) {
                return InteractionResultHolder.pass(stack);
            }
            // The liquid goes into the cell in front of the clicked face, not into the clicked
            // block.
            BlockPos pos = hit.getBlockPos().relative(hit.getDirection());
            BlockState state = level.getBlockState(pos);
            // Fails on missing permission or when a motion-blocking block fills the target; grass,
            // fluids and other passable occupants are allowed.
            if (!level.mayInteract(player, pos) || !player.mayUseItemAt(pos, hit.getDirection(), stack)
                    || (!state.isAir() && state.blocksMotion())) {
                return InteractionResultHolder.fail(stack);
            }
            // Only the server changes the world; the client still returns success so the use
            // animation plays.
            if (!level.isClientSide) {
                // Non-fluid occupants are broken and drop their items.
                if (!state.isAir() && state.getFluidState().isEmpty()) {
                    level.destroyBlock(pos, true);
                }
                // Always a full cell (amount 4); flag 3 both updates neighbours and sends the
                // change to clients.
                level.setBlock(pos, BLOCK.get().defaultBlockState().setValue(AMOUNT, 4), 3);
            }
            // Creative players keep the filled bucket; otherwise the stack, limited to one,
            // becomes an empty bucket.
            return InteractionResultHolder.sidedSuccess(
                    player.getAbilities().instabuild ? stack : new ItemStack(Items.BUCKET), level.isClientSide);
        }
    }

    public static final class DeathFluid extends Fluid {
        @Override
        protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
            builder.add(AMOUNT);
        }

        @Override
        public FluidType getFluidType() {
            return TYPE.get();
        }

        @Override
        public Item getBucket() {
            return BUCKET.get();
        }

        /**
         * No other fluid may ever flow into a cell holding this liquid.
         */
        @Override
        protected boolean canBeReplacedWith(FluidState fluidState, BlockGetter blockReader, BlockPos pos, Fluid fluid, Direction direction) {
            return false;
        }

        /**
         * Encodes a cell as 0 for air, 1 to 4 for this liquid and -1 for anything else, the same
         * scheme as the adapter's quantity.
         */
        private int quantity(BlockGetter world, BlockPos pos) {
            BlockState state = world.getBlockState(pos);
            if (state.isAir()) return 0;
            return state.is(BLOCK.get()) ? state.getValue(AMOUNT) : -1;
        }

        /**
         * Horizontal flow from the amount differences to neighbouring cells, dropping
         * over open edges; with more liquid above and a wall beside, the flow is also
         * pulled downward.
         */
        @Override
        protected Vec3 getFlow(BlockGetter world, BlockPos pos, FluidState fluidState) {
            // Works in decay = 4 - amount, so lower decay means fuller; power toward a neighbour
            // is its decay minus ours, pointing flow at emptier cells.
            Vec3 flow = Vec3.ZERO;
            int decay = 4 - fluidState.getValue(AMOUNT);
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos relative = pos.relative(direction);
                int otherDecay = 4 - quantity(world, relative);
                int power = 0;
                // Air gives otherDecay 4 and a foreign block 5, so this branch covers both.
                if (otherDecay >= 4) {
                    // Empty or foreign neighbour: look one block lower if it can be passed.
                    if (!world.getBlockState(relative).blocksMotion()) {
                        otherDecay = 4 - quantity(world, relative.below());
                        // Adding 4 favours drops: a full cell (decay 0) beside air over air gets
                        // power 8, against 4 when the lower cell is full.
                        if (otherDecay >= 0) power = otherDecay - (decay - 4);
                    }
                } else if (otherDecay >= 0) {
                    // Example: own amount 3 (decay 1), east neighbour amount 1 (decay 3) gives
                    // power 2, pushing flow 2 units east.
                    power = otherDecay - decay;
                }
                flow = flow.add(direction.getStepX() * power, 0, direction.getStepZ() * power);
            }
            // Only cells covered by the same liquid get the downward pull, and a single blocked
            // side or blocked cell above a side is enough.
            if (world.getFluidState(pos.above()).getType() == this) {
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    BlockPos relative = pos.relative(direction);
                    if (world.getBlockState(relative).blocksMotion() || world.getBlockState(relative.above()).blocksMotion()) {
                        // Normalising first keeps the horizontal part at most unit length, so the
                        // -6 dominates the direction.
                        flow = flow.normalize().add(0, -6, 0);
                        break;
                    }
                }
            }
            return flow.normalize();
        }

        @Override
        public int getTickDelay(LevelReader world) {
            // Matches the 7-tick delay the block uses for all its scheduled ticks.
            return 7;
        }

        @Override
        protected float getExplosionResistance() {
            return 100;
        }

        @Override
        public float getHeight(FluidState fluidState, BlockGetter world, BlockPos pos) {
            // A covered cell reports full height, so a stacked column renders without gaps between
            // layers.
            return world.getFluidState(pos.above()).getType() == this ? 1 : getOwnHeight(fluidState);
        }

        @Override
        public float getOwnHeight(FluidState fluidState) {
            // Amounts 1, 2 and 3 give 0.21875, 0.4375 and 0.65625.
            return fluidState.getValue(AMOUNT) * 0.875F / 4;
        }

        @Override
        protected BlockState createLegacyBlock(FluidState fluidState) {
            return BLOCK.get().defaultBlockState().setValue(AMOUNT, fluidState.getValue(AMOUNT));
        }

        @Override
        public boolean isSource(FluidState fluidState) {
            // Only a full cell counts as a source, the same rule pickupBlock uses.
            return fluidState.getValue(AMOUNT) == 4;
        }

        @Override
        public int getAmount(FluidState fluidState) {
            // Maps amount 1 to 4 onto 2 to 8, so a full cell reports 8.
            return fluidState.getValue(AMOUNT) * 2;
        }

        @Override
        public VoxelShape getShape(FluidState fluidState, BlockGetter world, BlockPos pos) {
            // Uses getHeight, so a covered cell gets a full cube shape.
            return Shapes.box(0, 0, 0, 1, getHeight(fluidState, world, pos), 1);
        }
    }

    /**
     * Holds the real state of the liquid: no collision or occlusion, replaceable, random-ticking
     * and with no loot table.
     */
    public static final class DeathBlock extends Block implements BucketPickup {
        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
            // An empty shape means the block cannot be targeted or outlined.
            return Shapes.empty();
        }

        DeathBlock() {
            // Light is 2 * (amount - 1): amount 1 gives 0, amount 4 gives 6.
            super(BlockBehaviour.Properties.of().noCollission().noOcclusion().replaceable().strength(100).lightLevel(state -> 2 * (state.getValue(AMOUNT) - 1)).randomTicks().noLootTable());
            // Default amount 4 matches what the bucket places.
            registerDefaultState(stateDefinition.any().setValue(AMOUNT, 4));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(AMOUNT);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.INVISIBLE;
        }

        @Override
        protected FluidState getFluidState(BlockState state) {
            // Built fresh from the block state on each call, so the block state is the single
            // source of the amount.
            return FLUID.get().defaultFluidState().setValue(AMOUNT, state.getValue(AMOUNT));
        }

        @Override
        protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
            // Every placement schedules a simulation step, including cells written by the
            // simulation itself.
            level.scheduleTick(pos, this, 7);
        }

        @Override
        protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block fromBlock, BlockPos fromPos,
                                       boolean moving) {
            // Any neighbour change wakes the cell, so removing a wall or adding liquid nearby
            // makes it flow again.
            level.scheduleTick(pos, this, 7);
        }

        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
            // Runs on the client; does nothing until the hook is replaced.
            LiquidDeath.bubbles.accept(level, pos);
        }

        @Override
        protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
            // Server-side and living entities only; damage equals the amount, so a full cell deals
            // 4 per call.
            if (!level.isClientSide && entity instanceof LivingEntity) {
                entity.hurt(new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DAMAGE)), state.getValue(AMOUNT));
            }
        }

        @Override
        public ItemStack pickupBlock(Player player, LevelAccessor level, BlockPos pos, BlockState state) {
            // Only a full cell can be picked up; a partial cell returns an empty stack and stays
            // in place.
            if (state.getValue(AMOUNT) != 4) return ItemStack.EMPTY;
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            return new ItemStack(BUCKET.get());
        }

        @Override
        public Optional<SoundEvent> getPickupSound() {
            // Pickup is silent.
            return Optional.empty();
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // Random ticks run the same step as scheduled ones, so cells that nothing has woken
            // still get re-evaluated.
            tick(state, level, pos, random);
        }

        /**
         * Overrides the scheduled-tick hook; the adapter maps FiniteFlux's integer coordinates
         * onto level calls.
         */
        protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            FiniteFlux.tick(new FiniteFlux.World() {
                @Override
                public int quantity(int x, int y, int z) {
                    BlockState other = level.getBlockState(new BlockPos(x, y, z));
                    return other.isAir() ? 0 : other.is(DeathBlock.this) ? other.getValue(AMOUNT) : -1;
                }

                @Override
                public boolean displace(int x, int y, int z) {
                    BlockPos other = new BlockPos(x, y, z);
                    BlockState occupant = level.getBlockState(other);
                    // Air always gives way.
                    if (occupant.isAir()) return true;
                    // Its own liquid, solid blocks and portal blocks never give way.
                    if (occupant.is(DeathBlock.this) || occupant.blocksMotion() || occupant.is(Blocks.NETHER_PORTAL)) return false;
                    // Flux blocks only give way on the ticking cell's own level.
                    if (occupant.getBlock() instanceof FluxBlock) return y == pos.getY();
                    // Non-fluid blocks drop their resources before being replaced.
                    if (occupant.getFluidState().isEmpty()) Block.dropResources(occupant, level, other);
                    // Any other occupant, fluids included, gives way; fluids are replaced with no
                    // drops.
                    return true;
                }

                @Override
                public boolean outside(int y) {
                    // The minimum build height is inside the world and the maximum is outside it.
                    return y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight();
                }

                @Override
                public void set(int x, int y, int z, int value) {
                    // A value of 0 clears the cell to air; any other value must lie within the
                    // property's 1 to 4 range.
                    level.setBlock(new BlockPos(x, y, z), value == 0 ? Blocks.AIR.defaultBlockState() : DeathBlock.this.defaultBlockState().setValue(AMOUNT, value), 3);
                }

                @Override
                public void schedule(int x, int y, int z) {
                    // Cells touched by the simulation use the same 7-tick delay as onPlace and
                    // neighborChanged.
                    level.scheduleTick(new BlockPos(x, y, z), DeathBlock.this, 7);
                }

                @Override
                public boolean swapVertical(int x, int y, int z, int towardY, int mine) {
                    // Moves this liquid towardY blocks vertically, but only by swapping with a
                    // flux block at the target.
                    BlockPos from = new BlockPos(x, y, z);
                    BlockPos to = from.offset(0, towardY, 0);
                    BlockState other = level.getBlockState(to);
                    if (other.getBlock() instanceof FluxBlock flux) {
                        // Trade places with the flux block and schedule both halves.
                        level.setBlock(to, DeathBlock.this.defaultBlockState().setValue(AMOUNT, mine), 3);
                        level.setBlock(from, other, 3);
                        level.scheduleTick(to, DeathBlock.this, 7);
                        // The flux block is rescheduled after 12 ticks when its direction is
                        // positive, otherwise after 30.
                        level.scheduleTick(from, flux, flux.direction > 0 ? 12 : 30);
                        return true;
                    }
                    // Any other occupant refuses the swap and nothing is changed.
                    return false;
                }
            }, pos.getX(), pos.getY(), pos.getZ(), -1, 4, new RandomGenerator() {
                // Only nextLong and bounded nextInt forward to the level's RandomSource; other
                // RandomGenerator methods fall back to defaults built on nextLong.
                @Override
                public long nextLong() {
                    return random.nextLong();
                }

                @Override
                public int nextInt(int bound) {
                    return random.nextInt(bound);
                }
            });
        }
    }
}

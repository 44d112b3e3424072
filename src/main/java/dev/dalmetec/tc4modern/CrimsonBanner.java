/*
 * Stores a cult banner's color, optional aspect, facing and wall flag in the nested block entity,
 * and carries color and aspect on the item in custom data. When the nested item is placed, it
 * copies that data into the new block entity. It also derives the facing, either one of 16
 * rotation steps from the player's yaw or one of four wall steps from the clicked face. The block
 * reads facing and wall for its outline, writes color and aspect back onto the dropped item, and
 * lets a crystal or a sneaking click change the aspect. Each change goes through setFacing, which
 * saves and pushes the full saved data to clients.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * The crimson cult banner: a tall banner, free-standing or on a wall, whose color and optional aspect
 * are kept in its block entity and on the dropped item. A crystal sets the aspect; sneaking clears it.
 */
public final class CrimsonBanner extends BaseEntityBlock {
    public static final MapCodec<CrimsonBanner> CODEC = simpleCodec(CrimsonBanner::new);

    /** Fence-ish post up the middle. */
    private static final VoxelShape STANDING = box(5.28, 0, 5.28, 10.56, 32, 10.56);

    /**
     * A banner of the given color id (stored in CUSTOM_DATA).
     */
    public static ItemStack colored(int color) {
        ItemStack stack = new ItemStack(CrimsonContent.BANNER.get());
        CompoundTag tag = new CompoundTag();
        // The int is narrowed to a byte, so values outside -128..127 wrap; the item name only uses
        // ids 0..15.
        tag.putByte("color", (byte) color);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * The dropped item keeps the banner's color and aspect.
     */
    @Override
    protected List<ItemStack> getDrops(BlockState s, LootParams.Builder builder) {
        ItemStack stack = new ItemStack(this);
        // A banner with color -1 and no aspect drops a plain item without custom data, so it
        // carries nothing back when placed.
        if (builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof Entity banner
                && (banner.color >= 0 || banner.aspect != null)) {
            CompoundTag tag = new CompoundTag();
            tag.putByte("color", banner.color);
            if (banner.aspect != null) {
                // The aspect travels as its tag string and is turned back into an Aspect by
                // Aspect.getAspect when the item is placed.
                tag.putString("aspect", banner.aspect.getTag());
            }
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return List.of(stack);
    }

    /**
     * On a colored banner, a crystal sets the aspect (consuming one crystal) and sneaking clears it.
     * Uncolored banners take no aspect.
     */
    private InteractionResult interact(ItemStack held, Level level, BlockPos pos, Player p) {
        // Uncolored banners, or a position without this block entity, ignore the click but still
        // report SUCCESS.
        if (!(level.getBlockEntity(pos) instanceof Entity banner) || banner.color < 0) {
            return InteractionResult.SUCCESS;
        }
        // A click that is neither sneaking nor holding a crystal changes nothing.
        if (!p.isShiftKeyDown() && !held.is(LiquidDeath.CRYSTAL.get())) {
            return InteractionResult.SUCCESS;
        }
        if (!level.isClientSide) {
            if (p.isShiftKeyDown()) {
                banner.aspect = null;
            } else {
                // Only the first aspect of the crystal is used, and one crystal is consumed only
                // when it has at least one aspect. A crystal without aspects leaves the aspect as
                // it was, but the sound and sync below still run.
                AspectList aspects = EssentiaItems.getAspects(held);
                if (aspects != null && aspects.size() > 0) {
                    banner.aspect = aspects.getAspects()[0];
                    held.shrink(1);
                }
            }
            // Re-setting the current facing changes nothing itself; it marks the entity changed
            // and sends a block update, since aspect has no setter of its own.
            banner.setFacing(banner.facing);
            level.playSound(null, pos, SoundEvents.WOOL_STEP, SoundSource.BLOCKS, 1, 1);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState s, Level l, BlockPos pos,
            Player p, InteractionHand hand, BlockHitResult hit) {
        // The result of interact is dropped and sidedSuccess is returned in every case, so a click
        // with any held item counts as handled here.
        interact(held, l, pos, p);
        return ItemInteractionResult.sidedSuccess(l.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState s, Level l, BlockPos pos, Player p, BlockHitResult hit) {
        return interact(ItemStack.EMPTY, l, pos, p);
    }

    public CrimsonBanner(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the baked block model and leaves drawing to the block entity
        // renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Entity(pos, state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Wall facings are 0, 4, 8 or 12 as set in place. Each maps to a 4-pixel slab, two blocks
        // tall, on the side of the supporting block. For example, clicking a north face stores 8,
        // giving the slab at z 12..16. Any other facing falls back to the standing post.
        if (level.getBlockEntity(pos) instanceof Entity banner && banner.wall) {
            return switch (banner.facing) {
                case 4 -> box(12, 0, 0, 16, 32, 16);
                case 0 -> box(0, 0, 0, 16, 32, 4);
                case 8 -> box(0, 0, 12, 16, 32, 16);
                case 12 -> box(0, 0, 0, 4, 32, 16);
                default -> STANDING;
            };
        }
        return STANDING;
    }

    /**
     * No collision, so entities pass through; outline and targeting still use {@link #getShape}.
     */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    /**
     * Item form: named after its color, and restores color, aspect and facing when placed.
     */
    public static final class Item extends BlockItem {
        public Item(Block block, Properties properties) {
            super(block, properties);
        }

        @Override
        public Component getName(ItemStack stack) {
            CompoundTag data = dev.dalmetec.tc4modern.NoteData.tag(stack);
            // A missing color key reads as -1; ids outside 0..15 fall back to the block's default
            // name.
            int color = data.contains("color") ? data.getByte("color") : -1;
            return color >= 0 && color < 16
                    ? Component.translatable("block.tc4modern.crimson_banner.color." + color)
                    : super.getName(stack);
        }

        @Override
        public InteractionResult place(BlockPlaceContext context) {
            // The data is read before super.place, which can shrink the held stack.
            CompoundTag data = dev.dalmetec.tc4modern.NoteData.tag(context.getItemInHand()).copy();
            InteractionResult result = super.place(context);
            if (result.consumesAction()
                    && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof Entity banner) {
                banner.color = data.contains("color") ? data.getByte("color") : (byte) -1;
                banner.aspect = Aspect.getAspect(data.getString("aspect"));
                Direction face = context.getClickedFace();
                if (face.getAxis().isVertical()) {
                    // The yaw is shifted by 180 degrees, scaled to sixteenths of a turn, rounded,
                    // then masked into 0..15. For example, yaw 0 gives 180*16/360+0.5 = 8.5, so 8;
                    // yaw 180 gives 16.5, so 16, and 16 & 15 is 0.
                    banner.setFacing((byte) (Mth.floor((context.getRotation() + 180.0F) * 16.0F / 360.0F + 0.5) & 15));
                } else {
                    banner.wall = true;
                    // Same 16-step scale in quarter turns: north 8, east 12, west 4, and south or
                    // anything else 0.
                    banner.setFacing(switch (face) {
                        case NORTH -> (byte) 8;
                        case EAST -> (byte) 12;
                        case WEST -> (byte) 4;
                        default -> (byte) 0;
                    });
                }
            }
            return result;
        }
    }

    public static final class Entity extends BlockEntity {
        /**
         * 0..15 rotation step when standing, or 0, 4, 8 or 12 when wall-mounted.
         */
        public byte facing;
        /** Color id (0..15), or -1 for none. */
        public byte color = -1;
        /**
         * Null means no aspect; the shape and drop code test for null.
         */
        public Aspect aspect;
        /** Wall-mounted rather than free-standing. */
        public boolean wall;

        public Entity(BlockPos pos, BlockState state) {
            super(CrimsonContent.BANNER_ENTITY.get(), pos, state);
        }

        /**
         * Updates are only sent from the server side; the client receives the new values through
         * getUpdateTag.
         */
        public void setFacing(byte facing) {
            this.facing = facing;
            this.setChanged();
            if (level != null && !level.isClientSide) {
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
            }
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            tag.putByte("facing", facing);
            tag.putByte("color", color);
            // A null aspect is written as an empty string, and loadAdditional passes whatever
            // string is stored back through Aspect.getAspect.
            tag.putString("aspect", aspect == null ? "" : aspect.getTag());
            tag.putBoolean("wall", wall);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            this.facing = tag.getByte("facing");
            // A missing color key reads as -1, the same as the field default.
            this.color = tag.contains("color") ? tag.getByte("color") : (byte) -1;
            this.aspect = Aspect.getAspect(tag.getString("aspect"));
            this.wall = tag.getBoolean("wall");
        }

        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
            // The full save data is the update tag, so clients receive facing, color, aspect and
            // wall, which getShape and rendering read on their side.
            return this.saveWithoutMetadata(registries);
        }

        @Override
        public ClientboundBlockEntityDataPacket getUpdatePacket() {
            return ClientboundBlockEntityDataPacket.create(this);
        }

        /** The flag reaches higher than the base block, so the culling box must too. */
        public AABB getRenderBoundingBox() {
            // The box grows one block upward, covering the two-block height that the 32-pixel
            // shapes also use.
            return new AABB(worldPosition).expandTowards(0, 1, 0);
        }
    }
}

package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

// Breaking a block also harvests the surrounding 3x3 of shovel-mineable blocks
// on the face that was hit; right-click fills a 3x3 with the clicked block.
// The layout follows a stored orientation (0-2) that toggle() cycles.
public final class ElementalShovel extends ShovelItem implements Warding.Architect {

    /**
     * Face last recorded by capture(), as a 3D data value (0 down, 1 up, 2-3 north/south, 4-5
     * west/east). It is held on the item rather than the stack, and mineBlock() lays out its grid
     * from it.
     */
    int side;

    ElementalShovel() {
        super(ElementalTools.TIER, ElementalTools.properties(1.0F, -3.0F));
    }

    /**
     * A missing tag or key reads as 0, so a fresh stack uses orientation 0.
     */
    static byte orientation(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getByte("or");
    }

    static void toggle(ItemStack stack) {
        // Cycles 0, 1, 2, 0: from 2, (2 + 1) % 3 = 0.
        byte or = (byte) ((orientation(stack) + 1) % 3);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putByte("or", or));
    }

    // Maps a cell (x, z) of the 3x3 grid to a block offset, depending on the hit face
    // (0/1 = down/up, 2+ = horizontal), the orientation and, for some cases, the player's yaw.
    static BlockPos offset(int x, int z, int side, int or, net.minecraft.world.entity.player.Player player) {
        // Orientation 0 lays the grid flat on the hit face. 1 turns the grid so it contains the
        // face normal. 2 makes it horizontal on side faces. On up/down faces, 1 and 2 both give a
        // vertical plane chosen from the yaw.
        if (or == 1 || (or == 2 && side < 2)) {
            if (side < 2) {
                // Yaw quadrant: 90 gives floor(1.5) = 1, a plane along y and z. -90 gives
                // floor(-0.5) = -1, which & 3 maps to 3.
                int pitch = Mth.floor((player.getYRot() * 4.0F / 360.0F) + 0.5D) & 3;
                return pitch == 0 || pitch == 2 ? new BlockPos(x, z, 0) : new BlockPos(0, z, x);
            }
            return side < 4 ? new BlockPos(0, z, x) : new BlockPos(x, z, 0);
        }
        return or == 2 ? new BlockPos(x, 0, z) : side < 2 ? new BlockPos(x, 0, z) : side < 4 ? new BlockPos(x, z, 0) : new BlockPos(0, z, x);
    }

    // Where the shovel may place: air, replaceable states, snow, flowers or water.
    static boolean replaceable(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.isAir() || state.canBeReplaced() || state.is(Blocks.SNOW)
                || state.is(BlockTags.FLOWERS) || state.getFluidState().is(FluidTags.WATER);
    }

    // First inventory stack holding the given item, or EMPTY.
    static ItemStack material(net.minecraft.world.entity.player.Player player, Item item) {
        // Only the main inventory list is searched. The stack returned is the inventory's own, so
        // shrinking it consumes the item.
        for (ItemStack slot : player.getInventory().items) {
            if (slot.is(item)) return slot;
        }
        return ItemStack.EMPTY;
    }

    // ---- Right-click: fill the 3x3 with the targeted block ------------------------------
    // Copies the clicked state into the free cells of the 3x3 in front of the clicked face.
    // Each cell uses one matching item from the inventory (not in creative); grass falls
    // back to placing dirt from dirt items.
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) return InteractionResult.PASS;
        Level level = context.getLevel();
        BlockPos origin = context.getClickedPos();
        BlockState state = level.getBlockState(origin);
        // Blocks with a block entity are never copied.
        if (level.getBlockEntity(origin) != null) return InteractionResult.PASS;

        int side = context.getClickedFace().get3DDataValue();
        boolean placedOne = false;
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // The offset is shifted one block out along the clicked face, so cell (0, 0) is
                // the block touching the face, not the clicked block.
                BlockPos target = origin.offset(offset(x, z, side, orientation(context.getItemInHand()), player))
                        .relative(context.getClickedFace());
                // Occupied or disallowed cells are skipped one at a time; the rest of the grid is
                // still filled.
                if (!replaceable(level, target)) continue;
                if (!level.mayInteract(player, target)
                        || !player.mayUseItemAt(target, context.getClickedFace(), context.getItemInHand())) continue;

                ItemStack source = material(player, state.getBlock().asItem());
                BlockState placed = state;
                int spark = 0x803200;
                // Material is looked up per cell, so running out part-way leaves the remaining
                // cells empty. Creative players need none.
                if (!player.getAbilities().instabuild && source.isEmpty()) {
                    // Grass without grass items places dirt instead.
                    if (!state.is(Blocks.GRASS_BLOCK)) continue;
                    source = material(player, Items.DIRT);
                    if (source.isEmpty()) continue;
                    placed = Blocks.DIRT.defaultBlockState();
                    spark = 0x03;
                }

                placedOne = true;
                // The sound follows the clicked block even when dirt is placed.
                SoundType sound = state.getSoundType(level, origin, player);
                level.playSound(player, target, sound.getPlaceSound(), SoundSource.BLOCKS,
                        0.6F, 0.9F + level.random.nextFloat() * 0.2F);
                ElementalToolEffects.sparkle(level, target, spark, 4);
                // The client only plays effects and reports success; inventory, world and
                // durability change on the server.
                if (!level.isClientSide) {
                    if (!player.getAbilities().instabuild) source.shrink(1);
                    // Flag 3 updates neighbours and sends the change to clients.
                    level.setBlock(target, placed, 3);
                    // One durability per filled cell, up to 9 per click.
                    context.getItemInHand().hurtAndBreak(1, player, LivingEntity.getSlotForHand(context.getHand()));
                }
            }
        }
        // PASS when nothing was placed, so the click can fall through to other handling.
        return placedOne
                ? InteractionResult.sidedSuccess(level.isClientSide)
                : InteractionResult.PASS;
    }

    // ---- Block break: 3x3 around the broken block, aligned to the hit face --------------
    public void capture(net.minecraft.world.entity.player.Player player, BlockPos pos) {
        // Fluids are included in the ray; a miss keeps the previous side.
        HitResult hit = player.pick(player.blockInteractionRange(), 0.0F, true);
        if (hit instanceof BlockHitResult blockHit) {
            side = blockHit.getDirection().get3DDataValue();
        }
    }

    @Override
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos origin, LivingEntity user) {
        // Sneaking breaks only the single block.
        if (user.isShiftKeyDown()) return super.mineBlock(stack, level, state, origin, user);

        // Only shovel-mineable, breakable neighbours are harvested, laid out by the
        // face captured when the block was hit.
        if (user instanceof ServerPlayer player && state.is(BlockTags.MINEABLE_WITH_SHOVEL)) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    // Orientation 0 is fixed here, so toggle() never changes the break pattern and
                    // the yaw is never read.
                    BlockPos pos = origin.offset(offset(x, z, side, 0, player));
                    // The centre is the block already being broken.
                    if (pos.equals(origin)) continue;
                    BlockState candidate = level.getBlockState(pos);
                    // A negative destroy speed marks unbreakable blocks.
                    if (!candidate.is(BlockTags.MINEABLE_WITH_SHOVEL) || candidate.getDestroySpeed(level, pos) < 0.0F
                            || !level.mayInteract(player, pos)) continue;
                    // Each extra block costs one durability, charged before it is harvested, up to
                    // 8 per break.
                    stack.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
                    ElementalTools.harvest(player, pos, 3);
                }
            }
        }
        return true;
    }

    @Override
    public boolean showAxis(ItemStack stack, Level level, net.minecraft.world.entity.player.Player player, int side, Warding.Axis axis) {
        return false;
    }

    // ---- Architect ---------------------------------------------------------------------
    @Override
    public List<BlockPos> architectBlocks(ItemStack stack, Level level, BlockPos hit, int side,
                                          net.minecraft.world.entity.player.Player player) {
        List<BlockPos> out = new ArrayList<>();
        // Empty unless sneaking. Covers the same cells as useOn, but without the material,
        // permission or block-entity checks.
        if (!player.isShiftKeyDown()) return out;
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                BlockPos pos = hit.offset(offset(x, z, side, orientation(stack), player))
                        .relative(Direction.from3DDataValue(side));
                if (replaceable(level, pos)) out.add(pos);
            }
        }
        return out;
    }
}

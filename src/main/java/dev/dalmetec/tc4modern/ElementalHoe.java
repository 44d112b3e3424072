/*
 * A hoe with no mining speed or combat use, whose right-click works in three fallbacks. Sneaking
 * tills only the clicked block. Otherwise it tills grass or dirt across a 3x3 square, charging one
 * durability per tile. If nothing was tilled, it applies bone meal, and if that fails on a
 * greatwood or silverwood sapling it tries to grow the tree. The tree attempt runs only with a
 * durability margin above its cost, and it is charged whether or not the tree grows.
 */
package dev.dalmetec.tc4modern;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class ElementalHoe extends HoeItem {
    ElementalHoe() {
        super(ElementalTools.TIER, ElementalTools.properties(-3F, 0F));
    }

    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        // Returns 1 for every block, so the hoe gets no mining speed bonus, even on leaves.
        return 1F;
    }

    @Override
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity user) {
        // Returns false, so mining a block with the hoe doesn't charge durability here.
        return false;
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Returns false and does nothing after a hit, so attacks neither count as a hit nor wear
        // the tool.
        return false;
    }

    @Override
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
    }

    @Override
    public int getEnchantmentValue() {
        return 5;
    }

    /**
     * Shared by the sneaking and 3x3 paths. Returns true on both sides for a tillable block, but
     * only the server changes it to farmland and charges 1.
     */
    static boolean till(UseOnContext context, BlockPos pos) {
        Player player = context.getPlayer();
        Level level = context.getLevel();
        // Refuses a bottom-face click, any block whose space above isn't empty, and positions the
        // player may not edit.
        if (context.getClickedFace() == Direction.DOWN || !level.isEmptyBlock(pos.above())
                || !player.mayUseItemAt(pos,
                context.getClickedFace(), context.getItemInHand())) return false;

        BlockState state = level.getBlockState(pos);
        if (!state.is(Blocks.GRASS_BLOCK) && !state.is(Blocks.DIRT)) return false;
        level.playSound(player, pos, SoundEvents.HOE_TILL, SoundSource.BLOCKS, 1F, 1F);
        if (!level.isClientSide) {
            level.setBlock(pos, Blocks.FARMLAND.defaultBlockState(), Block.UPDATE_ALL);
            context.getItemInHand().hurtAndBreak(1, player,
                    LivingEntity.getSlotForHand(context.getHand()));
        }
        return true;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (player == null) return InteractionResult.PASS;
        Level level = context.getLevel();
        BlockPos at = context.getClickedPos();
        ItemStack stack = context.getItemInHand();
        if (player.isShiftKeyDown()) {
            return till(context, at) ? InteractionResult.sidedSuccess(level.isClientSide)
                    : InteractionResult.PASS;
        }

        boolean did = false;
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            BlockPos pos = at.offset(x, 0, z);
            if (till(context, pos)) {
                ElementalToolEffects.sparkle(level, pos, 8401408, 2);
                did = true;
            }
        }
        if (did) return InteractionResult.sidedSuccess(level.isClientSide);

        // Applies a fresh bone meal stack so that the player's own bone meal is never used up; the
        // hoe pays 1 durability instead.
        did = BoneMealItem.applyBonemeal(new ItemStack(Items.BONE_MEAL), level, at, player);
        if (did) {
            stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(context.getHand()));
            ElementalToolEffects.sparkle(level, at, 0, 3);
        } else {
            BlockState state = level.getBlockState(at);
            boolean great = state.is(TC4Modern.GREATWOOD_SAPLING.get());
            boolean silver = state.is(SilverwoodContent.SAPLING.get());
            // Magical saplings are only grown while enough durability remains
            if (great && stack.getDamageValue() + 20 <= stack.getMaxDamage()
                    || silver && stack.getDamageValue() + 150 <= stack.getMaxDamage()) {
                if (level instanceof ServerLevel server) {
                    // The sapling is removed first so the feature can build from the root, and it
                    // is restored with flag 2 only if growth fails.
                    level.removeBlock(at, false);
                    boolean success;
                    if (great) {
                        var ctx = new FeaturePlaceContext<>(Optional.empty(), server,
                                server.getChunkSource().getGenerator(), server.random, at,
                                NoneFeatureConfiguration.INSTANCE);
                        success = TC4Modern.GREATWOOD_FEATURE.get().grow(ctx, false);
                    } else {
                        success = SilverwoodContent.FEATURE.get().grow(server, server.random,
                                at, false, 7, 5);
                    }
                    if (!success) level.setBlock(at, state, 2);
                }
                // Charged even when growth fails, and also on the client side, which skips the
                // growth attempt.
                stack.hurtAndBreak(great ? 5 : 25, player,
                        LivingEntity.getSlotForHand(context.getHand()));
                ElementalToolEffects.sparkle(level, at, 0, 2);
                did = true;
            }
        }
        // Plays only for bonemeal or tree growth; the tilling paths return before this point.
        if (did) ElementalTools.sound(level, at, "wand", 0.75F,
                0.9F + level.random.nextFloat() * 0.2F);
        return did ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.PASS;
    }
}

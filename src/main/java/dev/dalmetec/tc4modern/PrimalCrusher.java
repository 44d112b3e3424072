/*
 * Defines and registers the primal crusher, a digging tool that works on pickaxe and shovel
 * blocks, taint blocks and obsidian. Unless the player sneaks, it breaks a 3x3 plane of such
 * blocks facing the hit side. It costs one durability per extra block and slowly repairs itself
 * while held.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;
import net.neoforged.neoforge.common.SimpleTier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.IRepairable;
import thaumcraft.api.IWarpingGear;

public final class PrimalCrusher {
    public static final DeferredHolder<Item, Item> ITEM = DeferredHolder.create(Registries.ITEM, AlchemyContent.id("primal_crusher"));
    /**
     * Durability 500, speed 8, attack bonus 4, enchantability 20, repaired with the primal charm;
     * the netherite tag marks the blocks this tier cannot harvest.
     */
    static final Tier TIER = new SimpleTier(BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 500, 8F, 4F, 20, () -> Ingredient.of(WandPedestal.PRIMAL_CHARM.get()));
    @EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD) static final class Registration { @SubscribeEvent static void register(RegisterEvent event) { event.register(Registries.ITEM, helper -> helper.register(ITEM.getId(), new Crusher())); } }
    public static final class Crusher extends DiggerItem implements IRepairable, IWarpingGear {
        /**
         * createAttributes adds 3.5 attack damage and -2.8 attack speed on top of the tier.
         */
        Crusher() { super(TIER, BlockTags.MINEABLE_WITH_PICKAXE, new Item.Properties().rarity(Rarity.EPIC).attributes(DiggerItem.createAttributes(TIER, 3.5F, -2.8F))); }
        /**
         * Effective blocks mine at the tier speed of 8; everything else at hand speed 1.
         */
        @Override public float getDestroySpeed(ItemStack stack, BlockState state) { return effective(state) ? TIER.getSpeed() : 1F; }
        /**
         * Wood, leaves, plants and crops never drop through this tool, even when effective; other
         * blocks drop if effective or if they need no specific tool.
         */
        @Override public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return !state.is(BlockTags.LOGS) && !state.is(BlockTags.PLANKS) && !state.is(BlockTags.LEAVES) && !state.is(BlockTags.REPLACEABLE_BY_TREES) && !state.is(BlockTags.FLOWERS) && !state.is(BlockTags.SAPLINGS) && !state.is(BlockTags.CROPS) && (effective(state) || !state.requiresCorrectToolForDrops()); }
        @Override public boolean canPerformAction(ItemStack stack, ItemAbility action) { return ItemAbilities.DEFAULT_PICKAXE_ACTIONS.contains(action) || ItemAbilities.DEFAULT_SHOVEL_ACTIONS.contains(action); }
        @Override public boolean isValidRepairItem(ItemStack repaired, ItemStack material) { return material.is(WandPedestal.PRIMAL_CHARM.get()) || super.isValidRepairItem(repaired, material); }
        @Override public int getWarp(ItemStack stack, Player player) { return 2; }
        /**
         * While damaged, it regains 1 durability every 20 ticks of the owner's tickCount, about
         * one point per second, only if the owner is a LivingEntity.
         */
        @Override public void inventoryTick(ItemStack stack, Level level, Entity owner, int slot, boolean selected) { super.inventoryTick(stack, level, owner, slot, selected); if (stack.isDamaged() && owner.tickCount % 20 == 0 && owner instanceof LivingEntity) stack.setDamageValue(stack.getDamageValue() - 1); }
        @Override public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity entity) {
            // Sneaking, or a non-server player, gets plain single-block mining.
            if (entity.isShiftKeyDown() || !(entity instanceof ServerPlayer player)) return super.mineBlock(stack, level, state, pos, entity);
            // Returning true here skips the area harvest and the vanilla durability loss for
            // blocks this tool does not handle.
            if (!effective(state) && !state.is(BlockTags.MINEABLE_WITH_PICKAXE)) return true;
            // mineBlock is not told which face was struck, so the player's view is ray-cast again;
            // a miss falls back to UP.
            var hit = player.pick(player.blockInteractionRange(), 0F, false);
            Direction face = hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK ? block.getDirection() : Direction.UP;
            // Harvest the 3x3 plane perpendicular to the face that was hit.
            for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
                // For a face on the X axis the plane spans z and y, for Y it spans x and z, and
                // for Z it spans x and y.
                var position = switch (face.getAxis()) { case X -> pos.offset(0, b, a); case Y -> pos.offset(a, 0, b); case Z -> pos.offset(a, b, 0); };
                var adjacent = level.getBlockState(position);
                // Skips air, unbreakable blocks with negative hardness, and blocks outside the
                // effective set.
                if (adjacent.isAir() || adjacent.getDestroySpeed(level, position) < 0 || !effective(adjacent)) continue;
                // Durability is charged before each harvest, one point per block.
                stack.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
                ElementalTools.harvest(player, position, 2);
                // Stops early when the charge broke the tool, so no block is harvested with an
                // empty stack.
                if (stack.isEmpty()) return true;
            }
            return true;
        }
    }
    /**
     * Pickaxe and shovel tags plus the two taint blocks and obsidian form the set that gets full
     * speed and area mining.
     */
    static boolean effective(BlockState state) { return state.is(BlockTags.MINEABLE_WITH_PICKAXE) || state.is(BlockTags.MINEABLE_WITH_SHOVEL) || state.is(TC4Modern.TAINT.get()) || state.is(TC4Modern.TAINT_FIBRES.get()) || state.is(Blocks.OBSIDIAN); }
}

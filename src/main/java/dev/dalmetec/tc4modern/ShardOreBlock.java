/*
 * An experience-dropping ore block whose loot is computed in code instead of from a loot table.
 * With Silk Touch it drops itself. Otherwise it drops a stack of the shard item for its variant,
 * sized by ShardPalette.drops from the Fortune level and the level's random source.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.Random;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import thaumcraft.common.lib.vis.ShardPalette;

public final class ShardOreBlock extends DropExperienceBlock
{
    /**
     * Index into TC4Modern.SHARDS that picks which shard item this block drops.
     */
    public final int variant;

    public ShardOreBlock(final BlockBehaviour.Properties properties, final int variant)
    {
        // Breaking the block yields 0 to 3 experience, both ends inclusive.
        super(UniformInt.of(0, 3), properties);
        this.variant = variant;
    }

    @Override
    protected List<ItemStack> getDrops(final BlockState state, final LootParams.Builder builder)
    {
        var tool = builder.getOptionalParameter(LootContextParams.TOOL);
        if (tool == null)
        {
            // With no tool in the loot parameters, the empty stack stands in so both enchantment
            // lookups below still have a stack to read.
            tool = ItemStack.EMPTY;
        }
        Registry<Enchantment> enchantments = builder.getLevel().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        // Silk Touch wins outright: one block item, no shards, and Fortune is never read.
        if (EnchantmentHelper.getItemEnchantmentLevel(enchantments.getHolderOrThrow(Enchantments.SILK_TOUCH), tool) > 0)
        {
            return List.of(new ItemStack(this.asItem()));
        }
        var fortune = EnchantmentHelper.getItemEnchantmentLevel(
            enchantments.getHolderOrThrow(Enchantments.FORTUNE), tool);

        // ShardPalette wants a java.util.Random; this one delegates nextInt to
        // the level's RandomSource.
        RandomSource rng = builder.getLevel().random;
        // Only nextInt(int) is routed to the level's RandomSource; any other Random method
        // ShardPalette calls would use this object's own unseeded state.
        Random source = new Random()
        {
            @Override
            public int nextInt(final int bound)
            {
                return rng.nextInt(bound);
            }
        };
        // Shard count comes from ShardPalette.drops with the Fortune level, which stays 0 for an
        // unenchanted or missing tool.
        return List.of(new ItemStack(TC4Modern.SHARDS.get(this.variant).get(),
            ShardPalette.drops(source, fortune)));
    }
}

/*
 * Item that, when used on a block holding an AuraNodeEntity, consumes one pearl, randomly reworks
 * the node's aspect bases and modifier, then sets off a block-breaking explosion and fills nearby
 * empty space with flux. Having completed the PRIMNODE research widens the primal roll ranges and
 * lowers the explosion's maximum power. Use on any other block passes through.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.nodes.NodeModifier;

/** Used on an aura node: reshuffles its aspects and modifier, then explodes and scatters flux around it. */
public final class PrimordialPearl extends Item {
	public PrimordialPearl() {
		super(new Properties().rarity(Rarity.EPIC));
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
		// Adds the translation keys ending in .5 and .6, both in dark purple.
		for (int i = 5; i <= 6; i++) {
			lines.add(Component.translatable("item.ItemEldritchObject.text." + i).withStyle(ChatFormatting.DARK_PURPLE));
		}
	}

	@Override
	public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
		if (context.getLevel().getBlockEntity(context.getClickedPos()) instanceof AuraNodeEntity node) {
			// The client reports success without touching the node; all changes happen on the
			// server.
			if (context.getLevel().isClientSide) return InteractionResult.SUCCESS;
			Level level = context.getLevel();
			BlockPos pos = context.getClickedPos();
			RandomSource random = level.random;
			stack.shrink(1);
			boolean primalResearch = context.getPlayer() != null
					&& ResearchProgress.completed(context.getPlayer().getPersistentData()).contains("PRIMNODE");
			for (Aspect aspect : node.reservoir.aspects.getAspects()) {
				int amount = node.reservoir.getNodeVisBase(aspect);
				// Non-primal bases drop by one half the time. Primal bases shift by -2 to +3, or
				// -2 to +6 with the research, since nextInt(9) yields 0 to 8.
				if (!aspect.isPrimal()) {
					if (random.nextBoolean()) node.reservoir.setNodeVisBase(aspect, (short) (amount - 1));
				} else node.reservoir.setNodeVisBase(aspect, (short) (amount - 2 + random.nextInt(primalResearch ? 9 : 6)));
			}
			// Primals may be raised to a small random base and seeded with one point.
			for (Aspect aspect : Aspect.getPrimalAspects()) {
				// role is 0 to 2, or 0 to 3 with the research, and can only raise a base. For
				// example, base 0 with role 2 becomes base 2 plus one point, while base 2 with
				// role 2 stays as it is.
				int amount = node.reservoir.getNodeVisBase(aspect), role = random.nextInt(primalResearch ? 4 : 3);
				if (role > 0 && role > amount) {
					node.reservoir.setNodeVisBase(aspect, (short) role);
					node.reservoir.addToContainer(aspect, 1);
				}
			}
			// The modifier can improve by at most one step: fading->pale, pale->none, none->bright.
			if (node.reservoir.modifier == NodeModifier.FADING && random.nextBoolean()) {
				node.reservoir.modifier = NodeModifier.PALE;
			} else if (node.reservoir.modifier == NodeModifier.PALE && random.nextBoolean()) {
				node.reservoir.modifier = null;
			} else if (node.reservoir.modifier == null && random.nextInt(5) == 0) node.reservoir.modifier = NodeModifier.BRIGHT;
			// Node changes are committed before the explosion runs.
			node.changed();
			// Power is 3 to 8 without the research and 3 to 6 with it, centred one block above the
			// node.
			level.explode(null, pos.getX() + .5, pos.getY() + 1.5, pos.getZ() + .5, 3.0f + random.nextFloat() * (primalResearch ? 3 : 5), true, Level.ExplosionInteraction.BLOCK);
			for (int i = 0; i < 33; i++) {
				// Each offset is the difference of two 0 to 5 rolls, so it spans -5 to 5 per axis
				// and clusters near zero. Of the 33 tries, only empty blocks get filled.
				BlockPos p = pos.offset(random.nextInt(6) - random.nextInt(6), random.nextInt(6) - random.nextInt(6), random.nextInt(6) - random.nextInt(6));
				// Blocks below the node's level become flux goo and those at or above it become
				// flux gas, each at amount 9.
				if (level.isEmptyBlock(p)) level.setBlock(p, (p.getY() < pos.getY() ? TC4Modern.FLUX_GOO : TC4Modern.FLUX_GAS).get().defaultBlockState().setValue(FluxBlock.AMOUNT, 9), Block.UPDATE_ALL);
			}
			return InteractionResult.CONSUME;
		}
		return InteractionResult.PASS;
	}
}

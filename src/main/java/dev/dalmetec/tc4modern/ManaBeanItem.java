/*
 * A food item that carries one aspect, stored as an AspectList inside the stack's custom data. of
 * builds a tagged stack and aspect reads it back. On the server, inventoryTick gives a random
 * aspect to any bean that lacks one. When eaten, finishUsingItem may apply a random effect and may
 * add the aspect to the player's pool. useOn plants a pod under the clicked block and copies the
 * bean's aspect into the pod's block entity.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.lib.research.PlayerKnowledge;

/**
 * Mana bean: a food that may grant a random potion effect, with a 25% chance to add
 * its aspect to the eater's aspect pool. Using one on a block's underside plants a mana pod.
 */
public final class ManaBeanItem extends Item
{
	public ManaBeanItem(Properties props)
	{
		// One nutrition point, edible even when full, and eaten fast.
		super(props.food(new FoodProperties.Builder().nutrition(1).saturationModifier(0.5f)
			.alwaysEdible().fast().build()));
	}

	/** A bean carrying {@code aspect}, stored in its {@link NoteData} tag. */
	public static ItemStack of(Aspect aspect, int count)
	{
		ItemStack bean = new ItemStack((ItemLike) BasicsContent.MANA_BEAN.get(), count);
		// The aspect is written into the tag from NoteData.tag, then set back as CUSTOM_DATA so
		// that it is stored on the stack.
		CompoundTag tag = NoteData.tag(bean);
		new AspectList().add(aspect, 1).writeToNBT(tag);
		bean.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		return bean;
	}

	/** The aspect a bean carries, or null. */
	public static Aspect aspect(ItemStack bean)
	{
		AspectList al = new AspectList();
		al.readFromNBT(NoteData.tag(bean));
		// Only the first aspect counts; a tag with no aspects gives null.
		return al.size() > 0 ? al.getAspects()[0] : null;
	}

	@Override
	public int getUseDuration(ItemStack stack, LivingEntity entity)
	{
		// Eating takes 10 ticks.
		return 10;
	}

	@Override
	public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean held)
	{
		// beans without an aspect get a random one
		if(!level.isClientSide && aspect(stack) == null)
		{
			// The aspect is drawn uniformly from all registered aspects; with none registered,
			// nextInt(0) would throw.
			Aspect[] all = Aspect.aspects.values().toArray(new Aspect[0]);
			Aspect a = all[level.random.nextInt(all.length)];
			// A one-bean stack is built only to borrow its tag, so the held stack keeps its count.
			CompoundTag tag = NoteData.tag(of(a, 1));
			stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		}
	}

	@Override
	public ItemStack finishUsingItem(ItemStack bean, Level level, LivingEntity eater)
	{
		// The aspect is read before super.finishUsingItem, which consumes the food.
		Aspect aspect = aspect(bean);
		if(!level.isClientSide && eater instanceof ServerPlayer sp)
		{
			// random potion effect, if the drawn slot has one
			Holder<MobEffect> eff = BasicsPotionSlots.pick(level.random.nextInt(40));
			if(eff != null)
			{
				// Instant effects apply at once with amplifier 2; other effects last 160 to 239
				// ticks at amplifier 0.
				if(eff.value().isInstantenous())
					eff.value().applyInstantenousEffect(sp, sp, sp, 2, 3.0);
				else
					sp.addEffect(new MobEffectInstance(eff, 160 + level.random.nextInt(80), 0));
			}
			// 25% chance to add the bean's aspect to the player's pool
			if(aspect != null && level.random.nextFloat() < 0.25f)
			{
				// The knowledge is loaded from the player's persistent data, changed, and saved
				// back, then synced and shown to the player.
				PlayerKnowledge pk = ResearchKnowledge.load(sp.getPersistentData());
				pk.addAspectPool("current", aspect, (short) 1);
				ResearchKnowledge.save(sp.getPersistentData(), pk);
				ThaumometerItem.sync(sp, "");
				AspectGain.send(sp, aspect, 1);
			}
		}
		return super.finishUsingItem(bean, level, eater);
	}

	@Override
	public InteractionResult useOn(UseOnContext ctx)
	{
		Level level = ctx.getLevel();
		// The pod goes into the block below the clicked one, and only when the bottom face is
		// clicked.
		BlockPos pos = ctx.getClickedPos().below();
		if(ctx.getClickedFace() == Direction.DOWN && level.getBlockState(pos).isAir()
			&& BasicsContent.MANA_POD.get().defaultBlockState().canSurvive(level, pos)
			&& ctx.getPlayer() != null
			&& ctx.getPlayer().mayUseItemAt(pos, ctx.getClickedFace(), ctx.getItemInHand()))
		{
			if(!level.isClientSide)
			{
				// Flag 3 updates neighbours and sends the change to clients.
				level.setBlock(pos, BasicsContent.MANA_POD.get().defaultBlockState(), 3);
				if(level.getBlockEntity(pos) instanceof ManaPodEntity pod)
				{
					// The bean's aspect is copied to the pod, even when it is null; changed() then
					// marks the pod dirty and pushes it to clients.
					pod.aspect = aspect(ctx.getItemInHand());
					pod.changed();
				}
				if(!ctx.getPlayer().getAbilities().instabuild)
					ctx.getItemInHand().shrink(1);
			}
			return InteractionResult.sidedSuccess(level.isClientSide);
		}
		return InteractionResult.PASS;
	}
}

package dev.dalmetec.tc4modern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.lib.vis.VisGearDiscount;
import thaumcraft.common.lib.vis.VisStorage;

/**
 * Vis on wand stacks: capacity from the rod (half as much again for a sceptre), stored vis in the
 * stack's custom data in the VisStorage layout (centivis per primal tag), and paying vis costs at
 * the rate the caps, the sceptre, the wearer's gear and vis exhaustion set. Costs and amounts
 * handed to {@link #add} and {@link #consumeCrafting} are in whole vis; {@link #get} and
 * {@link #capacity} answer in centivis, as the data holds them.
 */
public final class WandData {
    private WandData() {
    }

    /** Any wand item: the crafted wand, staff and sceptre, and the two fixed starter wands. */
    public static boolean isWand(ItemStack stack) {
        return stack != null && stack.getItem() instanceof BasicWandItem;
    }

    /**
     * Centivis each primal can hold: the item's own capacity for the fixed wands, otherwise the
     * rod's capacity × 100; a sceptre holds 1.5 times that. 0 for anything that is not a wand.
     */
    public static int capacity(ItemStack stack) {
        if (!(stack.getItem() instanceof BasicWandItem wand)) return 0;
        int base = wand.capacity > 0 ? wand.capacity : WandParts.rod(stack).capacity() * 100;
        return WandParts.isSceptre(stack) ? base * 3 / 2 : base;
    }

    /** Stored centivis of the aspect. */
    public static int get(ItemStack stack, Aspect aspect) {
        return VisStorage.getVis(NoteData.tag(stack), aspect);
    }

    /**
     * Adds whole vis up to the capacity, writing the stack only when doIt is set. Returns the vis
     * that did not fit, rounded up, so 0 means everything went in.
     */
    public static int add(ItemStack stack, Aspect aspect, int amount, boolean doIt) {
        if (!isWand(stack) || amount <= 0) return Math.max(0, amount);
        CompoundTag tag = NoteData.tag(stack);
        int left = VisStorage.addRealVis(tag, aspect, amount * 100, doIt, capacity(stack));
        if (doIt) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return (left + 99) / 100;
    }

    /**
     * Pays a cost in whole vis: each aspect costs amount × 100 × the crafting modifier centivis,
     * truncated. Nothing is taken unless every aspect can be paid, and with doIt unset nothing is
     * taken at all; returns whether the wand could pay.
     */
    public static boolean consumeCrafting(ItemStack wand, AspectList cost, boolean doIt, Player player) {
        if (!isWand(wand) || cost == null) return false;
        CompoundTag tag = NoteData.tag(wand);
        int[] need = new int[cost.size()];
        Aspect[] aspects = cost.getAspects();
        for (int i = 0; i < aspects.length; i++) {
            need[i] = (int) (cost.getAmount(aspects[i]) * 100 * craftingModifier(wand, player, aspects[i]));
            if (VisStorage.getVis(tag, aspects[i]) < need[i]) return false;
        }
        if (doIt) {
            for (int i = 0; i < aspects.length; i++)
                VisStorage.storeVis(tag, aspects[i], VisStorage.getVis(tag, aspects[i]) - need[i]);
            wand.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return true;
    }

    /**
     * The factor on vis costs of the aspect: the caps' rate, less 0.1 for a sceptre and the
     * wearer's gear discount, where vis exhaustion eats into the discount. The player may be null
     * (server-side tooltips), which gives the wand's own rate.
     */
    public static float craftingModifier(ItemStack wand, Player player, Aspect aspect) {
        float discount = VisGearDiscount.armor(player, aspect) + (WandParts.isSceptre(wand) ? 0.1F : 0.0F);
        discount = VisGearDiscount.withExhaustion(discount, level(player, true), level(player, false));
        return WandParts.cap(wand).modifier(aspect) - discount;
    }

    /** Amplifier of the player's (infectious) vis exhaustion, or -1 without it. */
    private static int level(Player player, boolean normal) {
        if (player == null) return -1;
        MobEffectInstance effect = player.getEffect(normal ? TC4Modern.VIS_EXHAUST : WarpEffects.INFECTIOUS_VIS_EXHAUST);
        return effect == null ? -1 : effect.getAmplifier();
    }
}

package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import thaumcraft.api.IRunicArmor;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * The runic augmentation infusion: hardens a piece of runic armour or a runic accessory by one
 * point of runic shielding, kept in the item's RS.HARDEN byte (read by
 * {@link RunicAccessories#charge}). The recipe follows the item: each hardening level costs twice
 * the essentia of the one before, starting from 64.
 */
public final class RunicAugmentation {
    private RunicAugmentation() {
    }

    static final String RESEARCH = "RUNICAUGMENTATION";
    /** Past this level the doubled essentia cost would overflow an int. */
    static final int MAX_LEVEL = 25;

    /** The hardening already on the item; 0 for a plain one. */
    static int level(ItemStack stack) {
        return NoteData.tag(stack).getByte("RS.HARDEN");
    }

    /** A single copy of the item hardened one level further; its other data is kept. */
    public static ItemStack output(ItemStack armour) {
        ItemStack result = armour.copyWithCount(1);
        CompoundTag tag = NoteData.tag(result);
        tag.putByte("RS.HARDEN", (byte) (level(armour) + 1));
        result.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return result;
    }

    /** Salis mundus, a balanced shard and amber, whatever the level. */
    public static List<ItemStack> components(ItemStack armour) {
        return List.of(new ItemStack(InfusionContent.SALIS.get()), new ItemStack(TC4Modern.BALANCED_SHARD.get()),
                new ItemStack(AlchemyContent.AMBER.get()));
    }

    /**
     * Potentia 32, tutamen 16 and praecantatio 16 at level 0, doubling with each level already on
     * the item: level 4 costs 512 potentia.
     */
    public static AspectList cost(ItemStack armour) {
        int level = Math.min(level(armour), MAX_LEVEL);
        return new AspectList().add(Aspect.ENERGY, 32 << level).add(Aspect.ARMOR, 16 << level)
                .add(Aspect.MAGIC, 16 << level);
    }

    /** 5 plus the level already on the item, at most 25. */
    public static int instability(ItemStack armour) {
        return Math.min(25, 5 + level(armour));
    }

    /**
     * Whether the centre item can be augmented with exactly these components: it must be runic,
     * below {@link #MAX_LEVEL}, and the research must be known.
     */
    public static boolean matches(List<ItemStack> components, ItemStack center, Set<String> research) {
        return research.contains(RESEARCH) && center.getItem() instanceof IRunicArmor
                && level(center) < MAX_LEVEL
                && InfusionContent.MatrixEntity.exactly(components, components(center));
    }
}

/*
 * Builds the pieces of one recipe that turns an EssentiaDevices.JAR into a BrainJarContent item.
 * The ingredients are a ZombieBrainContent item, two spider eyes and a water bucket, and the cost
 * is 10 mind, 10 senses and 20 undead aspects, with an instability of 4. Each call builds new
 * stacks and lists.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

final class BrainJarRecipe {
    static final int INSTABILITY = 4;

    private BrainJarRecipe() {}

    static ItemStack input() {
        return new ItemStack((ItemLike) EssentiaDevices.JAR.get());
    }

    static ItemStack output() {
        return new ItemStack((ItemLike) BrainJarContent.ITEM.get());
    }

    static List<ItemStack> ingredients() {
        return List.of(new ItemStack((ItemLike) ZombieBrainContent.ITEM.get()), new ItemStack(Items.SPIDER_EYE), new ItemStack(Items.WATER_BUCKET), new ItemStack(Items.SPIDER_EYE));
    }

    static AspectList cost() {
        return new AspectList().add(Aspect.MIND, 10).add(Aspect.SENSES, 10).add(Aspect.UNDEAD, 20);
    }
}

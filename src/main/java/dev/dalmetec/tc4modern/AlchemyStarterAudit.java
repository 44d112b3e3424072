/*
 * Drives every crucible recipe in a fixed research set through a real crucible and checks its
 * costs and output. run() places a crucible on a nitor block, then for each selected recipe fills
 * the crucible with exactly that recipe's aspects, drops one catalyst and inspects the ejected
 * item entity. It then checks that the three metal clusters smelt into two vanilla ingots, and
 * that a stacked catalyst crafts repeatedly until the aspects run out. The crucible is finally
 * refilled and primed before passed is set.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.phys.AABB;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.crafting.CrucibleRecipe;
import thaumcraft.common.entities.EntitySpecialItem;

final class AlchemyStarterAudit {
    /**
     * Set only at the very end of run(); since check throws, true means every check passed.
     */
    static volatile boolean passed;
    /**
     * Compared with each recipe's key field, while the messages print the map key instead.
     */
    static final Set<String> RESEARCH=Set.of("BATHSALTS","SANESOAP","ARCANESPA","ETHEREALBLOOM","LIQUIDDEATH",
            "BOTTLETAINT","THAUMIUM","PUREIRON","PUREGOLD","PURECOPPER","TRANSIRON","TRANSGOLD","TRANSCOPPER",
            "PHIAL","CRUCIBLE","NITOR","ALUMENTUM","TALLOW","ALCHEMICALDUPLICATION","ALCHEMICALMANUFACTURE",
            "ENTROPICPROCESSING");

    static void check(boolean ok,String msg){if(!ok)throw new IllegalStateException("TC4_ALCHEMY_STARTER FAIL "+msg);System.out.println("TC4_ALCHEMY_STARTER PASS "+msg);}
    static void run(ServerPlayer player){
        ServerLevel level=player.serverLevel();BlockPos pos=FocalAudit.BASE.offset(3,0,2);
        level.setBlock(pos.below(),TC4Modern.NITOR_BLOCK.get().defaultBlockState(),3);
        level.setBlock(pos,TC4Modern.CRUCIBLE.get().defaultBlockState(),3);
        CrucibleEntity tile=(CrucibleEntity)level.getBlockEntity(pos);
        // Each pass resets water to 1000, heat to 200 and aspects to a copy of the recipe's own,
        // so each recipe starts from the same crucible state.
        for(var entry:CrucibleRecipes.byKey().entrySet()){
            CrucibleRecipe recipe=entry.getValue();if(!RESEARCH.contains(recipe.key))continue;
            // Stale items from the previous recipe are discarded so the output count below sees
            // only this craft.
            for(ItemEntity e:level.getEntitiesOfClass(ItemEntity.class,new AABB(pos).inflate(2)))e.discard();
            tile.crucible.water=1000;tile.crucible.heat=200;tile.crucible.aspects=recipe.aspects.copy();
            var catalyst=recipe.catalyst.getItems()[0].copyWithCount(1);
            // With no research held, the same aspects and catalyst must not match.
            check(CrucibleRecipe.findMatching(List.of(recipe),Set.of(),recipe.aspects,catalyst)==null,
                    "research gate "+entry.getKey());
            ItemEntity dropped=new ItemEntity(level,pos.getX()+0.5,pos.getY()+0.5,pos.getZ()+0.5,catalyst);
            // The thrower is set to the player before smelting.
            dropped.setThrower(player);tile.attemptSmelt(dropped);
            var outputs=level.getEntitiesOfClass(EntitySpecialItem.class,new AABB(pos).inflate(2),e->!e.isRemoved());
            System.out.println("TC4_ALCHEMY_OUTPUT "+entry.getKey()+" expected="+recipe.getRecipeOutput()+" found="+outputs.stream().map(e->e.getItem().toString()).toList());
            // One craft must take the catalyst and exactly 50 water (1000 to 950) and leave no
            // aspects behind.
            check(dropped.isRemoved()&&tile.crucible.water==950&&tile.crucible.tagAmount()==0,
                    "exact catalyst, water, aspects "+entry.getKey());
            check(outputs.size()==1&&ItemStack.isSameItemSameComponents(outputs.getFirst().getItem(),recipe.getRecipeOutput())
                    &&outputs.getFirst().getItem().getCount()==recipe.getRecipeOutput().getCount(),
                    "ejected output "+entry.getKey());
            // Feeding the ejected output back in must neither remove it nor use any water.
            EntitySpecialItem result=outputs.getFirst();tile.attemptSmelt(result);
            check(result.isAlive()&&tile.crucible.water==950,"output does not dissolve again "+entry.getKey());
        }
        for(String metal:List.of("Iron","Gold","Copper")){
            var cluster=CrucibleRecipes.byKey().get("Pure"+metal).getRecipeOutput();
            var smelting=level.getRecipeManager().getRecipeFor(RecipeType.SMELTING,
                    new SingleRecipeInput(cluster),level);
            // Builds the vanilla ingot id from the metal name, so "Iron" becomes iron_ingot.
            // Locale.ROOT keeps the lowercasing independent of the system locale.
            Item expected=BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(metal.toLowerCase(Locale.ROOT)+"_ingot"));
            check(smelting.isPresent()&&smelting.get().value().getResultItem(level.registryAccess()).is(expected)
                    &&smelting.get().value().getResultItem(level.registryAccess()).getCount()==2,
                    "cluster smelts into two ingots "+metal);
        }

        var recipe=CrucibleRecipes.byKey().get("AltClay");
        // Twelve aspect points and eight clay balls are given, so crafting stops when the aspects
        // run out, not the stack.
        tile.crucible.water=1000;tile.crucible.heat=200;tile.crucible.aspects=new AspectList().add(Aspect.WATER,4).add(Aspect.EARTH,8);
        ItemEntity stack=new ItemEntity(level,pos.getX()+0.5,pos.getY()+0.5,pos.getZ()+0.5,new ItemStack(Items.CLAY_BALL,8));
        stack.setThrower(player);tile.attemptSmelt(stack);
        // Four crafts at 50 water each take 1000 down to 800 and leave four of the eight clay
        // balls.
        check(stack.getItem().getCount()==4&&tile.crucible.water==800&&tile.crucible.tagAmount()==0,
                "original decreasing stack loop consumes four of eight catalysts");
        // Leaves the crucible full, hot and loaded with the Nitor recipe's aspects, then marks it
        // changed.
        tile.crucible.water=1000;tile.crucible.heat=200;tile.crucible.aspects=CrucibleRecipes.byKey().get("Nitor").aspects.copy();
        tile.changed();passed=true;
    }
}

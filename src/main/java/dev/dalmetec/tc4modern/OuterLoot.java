/*
 * Registers three urn and three crate blocks, one per tier from common to rare, each with a block
 * item whose item rarity and tooltip match its tier. Breaking a container skips any loot table and
 * drops a random number of loot bags of that tier.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Urn and crate loot containers in three rarities, dropping loot bags when broken. */
@EventBusSubscriber(modid="tc4modern", bus=EventBusSubscriber.Bus.MOD)
public final class OuterLoot {
 public static final List<DeferredHolder<Block,Block>> URNS=blocks("urn"), CRATES=blocks("crate");
 /**
  * Holders are created before registration under ids such as loot_urn_common, with list index 0,
  * 1, 2 standing for common, uncommon and rare.
  */
 static List<DeferredHolder<Block,Block>> blocks(String type){return Stream.of("common","uncommon","rare").map(r->DeferredHolder.<Block,Block>create(Registries.BLOCK,AlchemyContent.id("loot_"+type+"_"+r))).toList();}

 @SubscribeEvent static void register(RegisterEvent event){
  // Identity comparison with URNS separates urns from crates, and the list index becomes the
  // container's rarity.
  event.register(Registries.BLOCK,h->{for(var group:List.of(URNS,CRATES))for(int i=0;i<3;i++)h.register(group.get(i).getId(),new Container(group==URNS,i));});
  // Rarity.values() begins COMMON, UNCOMMON, RARE, so index i matches the tier; get() resolves the
  // block registered above, so blocks must be registered before this item callback runs.
  event.register(Registries.ITEM,h->{for(var group:List.of(URNS,CRATES))for(int i=0;i<3;i++)h.register(group.get(i).getId(),new BlockItem(group.get(i).get(),new Item.Properties().rarity(Rarity.values()[i])){
   public void appendHoverText(ItemStack s,Item.TooltipContext c,List<Component> l,TooltipFlag f){super.appendHoverText(s,c,l,f);l.add(Component.literal(s.getRarity()==Rarity.UNCOMMON?"Uncommon":s.getRarity()==Rarity.RARE?"Rare":"Common"));}
  });});
 }

 /**
  * Hardness 0.15 with zero blast resistance lets containers break almost at once.
  */
 static final class Container extends Block{final boolean urn;final int rarity;Container(boolean urn,int rarity){super(BlockBehaviour.Properties.of().strength(.15f,0).noOcclusion().sound(urn?TC4SoundTypes.custom(1,.7f,"urnbreak"):SoundType.WOOD));this.urn=urn;this.rarity=rarity;}
  @Override protected VoxelShape getShape(BlockState s,BlockGetter g,BlockPos p,CollisionContext c){return urn?Block.box(2,1,2,14,13,14):Block.box(1,0,1,15,14,15);}
  /**
   * n is 1 plus the tier plus a roll of 0 to 2, so a rare container rolling 1 drops 4 bags and a
   * common one drops 1 to 3.
   */
  @Override protected List<ItemStack> getDrops(BlockState state,LootParams.Builder builder){ServerLevel level=builder.getLevel();var drops=new ArrayList<ItemStack>();int n=1+rarity+level.random.nextInt(3);for(int i=0;i<n;i++)drops.add(LootBags.generate(rarity,level));return drops;}}
}

/*
 * Finds aspect values for a block state. A lookup key is built from the block's registry id plus
 * an optional variant taken from the two taint blocks. Several sources are then tried in turn,
 * stopping at the first that gives a non-empty map. Items that are dispensible containers are
 * turned into an empty stack, so that recipe lookup does not run on a bucket-like form.
 */
package dev.dalmetec.tc4modern;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.DispensibleContainerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

final class BlockAspectBridge {
   static int variant(BlockState state) {
      if (state.getBlock() instanceof TaintBlock) {
         // Blocks other than TaintBlock and TaintFibresBlock always report variant 0.
         return state.getValue(TaintBlock.VARIANT);
      } else {
         return state.getBlock() instanceof TaintFibresBlock ? state.getValue(TaintFibresBlock.VARIANT) : 0;
      }
   }

   static ItemStack stack(BlockState state) {
      ItemStack stack = new ItemStack(state.getBlock());
      // Dispensible containers give ItemStack.EMPTY in place of their own stack.
      return bucketForm(stack) ? ItemStack.EMPTY : stack;
   }

   static boolean bucketForm(ItemStack stack) {
      return stack.getItem() instanceof DispensibleContainerItem;
   }

   static String key(BlockState state) {
      String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
      int variant = variant(state);
      // Variant 0 leaves the key equal to the plain id. For example, variant 2 of a block with id
      // "x:y" becomes "x:y#variant=2".
      return variant == 0 ? id : id + "#variant=" + variant;
   }

   // Tries the variant key, then the plain id, then recipes, then the bundled catalog.
   static Map<String, Integer> get(BlockState state, Level level) {
      String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
      String key = key(state);
      Map<String, Integer> tags = AspectTable.get(key);
      // An empty map counts as a miss. When the variant is 0, key and id are equal, so this second
      // lookup repeats the first.
      if (tags.isEmpty()) {
         tags = AspectTable.get(id);
      }

      if (tags.isEmpty()) {
         tags = RecipeAspects.block(id, stack(state), level);
      }

      if (tags.isEmpty()) {
         tags = ModernAspectCatalog.get("blocks", key);
      }

      if (tags.isEmpty()) {
         tags = ModernAspectCatalog.get("blocks", id);
      }

      return tags;
   }
}

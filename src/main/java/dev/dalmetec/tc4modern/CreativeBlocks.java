/*
 * Registers block items under the tc4modern namespace. The three simple items each map one block.
 * The taint items share two multi-variant blocks: taint and taint_soil place TAINT with variant 0
 * or 1, and the four fibre names place TAINT_FIBRES with variants 0 to 3. Each Variant item fixes
 * its integer property when placed and takes its name from its own id, not from the block.
 */
package dev.dalmetec.tc4modern;

import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.neoforged.neoforge.registries.DeferredRegister;

final class CreativeBlocks {
    static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("tc4modern");

    static {
        ITEMS.registerSimpleBlockItem("greatwood_leaves", TC4Modern.GREATWOOD_LEAVES);
        ITEMS.registerSimpleBlockItem("flux_goo", TC4Modern.FLUX_GOO);
        ITEMS.registerSimpleBlockItem("flux_gas", TC4Modern.FLUX_GAS);
        ITEMS.register("taint", () -> new Variant((Block)TC4Modern.TAINT.get(), TaintBlock.VARIANT, 0, "taint"));
        ITEMS.register("taint_soil", () -> new Variant((Block)TC4Modern.TAINT.get(), TaintBlock.VARIANT, 1, "taint_soil"));
        String[] names = {"taint_fibres", "taint_grass", "taint_plant", "taint_spore"};

        for (int i = 0; i < names.length; ++i) {
            // Copies the loop index into an effectively final local so each deferred supplier
            // captures its own value: 0 for taint_fibres up to 3 for taint_spore.
            int value = i;
            String name = names[i];
            ITEMS.register(name, () -> new Variant((Block)TC4Modern.TAINT_FIBRES.get(), TaintFibresBlock.VARIANT, value, name));
        }
    }

    // Block item that places one fixed variant of a multi-variant block
    static final class Variant extends BlockItem {
        final IntegerProperty property;
        final int value;
        final String name;

        Variant(Block block, IntegerProperty property, int value, String name) {
            super(block, new Item.Properties());
            this.property = property;
            this.value = value;
            this.name = name;
        }

        /**
         * Gives each variant the translation key of its own name, so items sharing one block still
         * show different names.
         */
        public String getDescriptionId() {
            return "block.tc4modern." + name;
        }

        @Override protected BlockState getPlacementState(BlockPlaceContext context) {
            BlockState state = super.getPlacementState(context);
            // Keeps a null result, which means placement is not allowed, and otherwise forces the
            // fixed variant onto the state the block chose.
            return state == null ? null : state.setValue(property, value);
        }

        // Only the base variant claims the block-to-item mapping
        @Override public void registerBlocks(Map<Block, Item> blocks, Item item) {
            // Several items share one block, and each registration would replace the block's item
            // mapping, so only value 0 (taint and taint_fibres) is written.
            if (value == 0) super.registerBlocks(blocks, item);
        }
    }
}

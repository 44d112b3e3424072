package thaumcraft.common.items;

import net.minecraft.world.item.BlockItem;

import dev.dalmetec.tc4modern.NitorBlock;

/**
 * The item form of nitor, the ever-burning alchemical flame: using it places a nitor block, which
 * gives light and heats a crucible set above it.
 */
public class ItemNitor extends BlockItem {
    public ItemNitor(NitorBlock block, Properties properties) {
        super(block, properties);
    }
}

/*
 * When an item entity expires, a bath salts stack sitting in a water source block turns that block
 * into pure water; flowing water and other items are ignored.
 */
package dev.dalmetec.tc4modern;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/** Bath salts that expire inside a water source block turn it into pure water. */
@EventBusSubscriber(modid = "tc4modern")
public final class BathSaltExpiry {
    @SubscribeEvent
    static void expire(net.neoforged.neoforge.event.entity.item.ItemExpireEvent event) {
        net.minecraft.world.entity.item.ItemEntity item = event.getEntity();
        net.minecraft.world.level.Level level = item.level();
        net.minecraft.core.BlockPos pos = item.blockPosition();
        var state = level.getBlockState(pos);
        // Flag 3 is UPDATE_ALL, which both notifies neighbours and syncs the change to clients.
        if (item.getItem().is(Hygiene.SALTS.get()) && state.is(net.minecraft.world.level.block.Blocks.WATER)
                && state.getFluidState().isSource())
            level.setBlock(pos, PureWater.BLOCK.get().defaultBlockState(), 3);
    }
}

// Stand-in for net.neoforged.neoforge.fluids.FluidUtil (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.fluids;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import org.jetbrains.annotations.Nullable;

import java.util.Optional;

public class FluidUtil {
    /** The fluid handler of a single item, if the item has one. */
    public static Optional<IFluidHandlerItem> getFluidHandler(ItemStack itemStack) {
        return Optional.ofNullable(Capabilities.FluidHandler.ITEM.getCapability(itemStack, null));
    }

    public static Optional<IFluidHandler> getFluidHandler(Level level, BlockPos blockPos, @Nullable Direction side) {
        return Optional.ofNullable(Capabilities.FluidHandler.BLOCK.getCapability(level, blockPos, null, null, side));
    }

    /** What the item holds, as its fluid handler would give it up. */
    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        if (container.isEmpty()) {
            return Optional.empty();
        }
        return getFluidHandler(container.copyWithCount(1)).map(handler -> handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE))
                .filter(stack -> !stack.isEmpty());
    }

    /** A bucket full of the fluid, or empty if the fluid has no bucket. */
    public static ItemStack getFilledBucket(FluidStack fluidStack) {
        if (fluidStack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        var bucket = fluidStack.getFluid().getBucket();
        return bucket == null ? ItemStack.EMPTY : new ItemStack(bucket);
    }
}

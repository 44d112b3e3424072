/*
 * Exposes the crucible's water as a single 1000-unit water tank for fluid transfer. Reads and
 * writes go straight to the CrucibleState's water field, and executed changes call changed() so
 * clients and comparators update.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class CrucibleFluidHandler implements IFluidHandler {
    private final CrucibleEntity tile;

    public CrucibleFluidHandler(CrucibleEntity tile) {
        this.tile = tile;
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public int getTankCapacity(int tank) {
        return tank == 0 ? 1000 : 0;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        // A new stack is built on each call from the current water level, and an empty crucible
        // returns FluidStack.EMPTY.
        return tank == 0 && tile.crucible.water > 0 ? new FluidStack(Fluids.WATER, tile.crucible.water) : FluidStack.EMPTY;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return tank == 0 && stack.is(Fluids.WATER);
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (!isFluidValid(0, resource)) {
            return 0;
        }
        // Accepts only the free space: with 700 stored, offering 500 fills 300. Math.max keeps the
        // result from going negative if water is above 1000.
        int accepted = Math.max(0, Math.min(resource.getAmount(), 1000 - tile.crucible.water));
        // A simulated fill reports the amount without changing anything.
        if (action.execute() && accepted > 0) {
            tile.crucible.water += accepted;
            tile.changed();
        }
        return accepted;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        return resource.is(Fluids.WATER) ? drain(resource.getAmount(), action) : FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        // Drains up to the stored amount: asking for 500 with 300 stored returns 300 and leaves 0.
        int drained = Math.max(0, Math.min(maxDrain, tile.crucible.water));
        if (drained == 0) {
            return FluidStack.EMPTY;
        }
        if (action.execute()) {
            tile.crucible.water -= drained;
            tile.changed();
        }
        return new FluidStack(Fluids.WATER, drained);
    }
}

// Stand-in for net.neoforged.neoforge.fluids.capability.IFluidHandler (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;

/** Something that holds fluid in tanks and lets it be filled and drained. */
public interface IFluidHandler {
    int getTanks();

    FluidStack getFluidInTank(int tank);

    int getTankCapacity(int tank);

    boolean isFluidValid(int tank, FluidStack stack);

    /** Fills with up to the resource's amount; returns how much was (or would be) taken. */
    int fill(FluidStack resource, FluidAction action);

    /** Drains the given fluid, up to its amount. */
    FluidStack drain(FluidStack resource, FluidAction action);

    /** Drains any fluid, up to the amount. */
    FluidStack drain(int maxDrain, FluidAction action);

    enum FluidAction {
        EXECUTE, SIMULATE;

        public boolean execute() {
            return this == EXECUTE;
        }

        public boolean simulate() {
            return this == SIMULATE;
        }
    }
}

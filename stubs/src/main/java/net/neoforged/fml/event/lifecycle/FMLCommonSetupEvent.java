// Stand-in for net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent (FML): not the real class; only what tc4modern calls.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}

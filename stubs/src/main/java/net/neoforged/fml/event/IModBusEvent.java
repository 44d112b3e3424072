// Stand-in for net.neoforged.fml.event.IModBusEvent (FML): not the real class; only what tc4modern calls.
package net.neoforged.fml.event;

/** Marks events posted on a mod's own event bus rather than the game bus. */
public interface IModBusEvent {
}

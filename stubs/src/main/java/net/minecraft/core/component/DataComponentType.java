// Stand-in for net.minecraft.core.component.DataComponentType (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}

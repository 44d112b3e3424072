// Stand-in for net.minecraft.core.HolderOwner (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.core;

/** What owns holders: a registry or a lookup of one. */
public interface HolderOwner<T> {
    default boolean canSerializeIn(HolderOwner<T> owner) {
        return owner == this;
    }
}

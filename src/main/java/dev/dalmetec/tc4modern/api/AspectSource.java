package dev.dalmetec.tc4modern.api;

import thaumcraft.api.aspects.Aspect;

/** Aspect storage that aspects can be taken from. */
public interface AspectSource {
    /** Try to remove {@code amount} of {@code aspect}. Return whether it was removed. */
    boolean takeFromContainer(Aspect aspect, int amount);
}

// Stand-in for com.mojang.datafixers.util.Unit (DataFixerUpper): not the real class; only what tc4modern calls.
package com.mojang.datafixers.util;

/** The one value of a type that carries no information. */
public enum Unit {
    INSTANCE;

    @Override
    public String toString() {
        return "Unit";
    }
}

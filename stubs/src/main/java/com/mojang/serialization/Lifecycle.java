// Stand-in for com.mojang.serialization.Lifecycle (DataFixerUpper): not the real class; only what tc4modern calls.
package com.mojang.serialization;

/** How stable a piece of data is; the stand-in only carries it along. */
public class Lifecycle {
    public static final Lifecycle STABLE = new Lifecycle();
    public static final Lifecycle EXPERIMENTAL = new Lifecycle();

    public static Lifecycle stable() {
        return STABLE;
    }

    public static Lifecycle experimental() {
        return EXPERIMENTAL;
    }

    public Lifecycle add(Lifecycle other) {
        return this == EXPERIMENTAL || other == EXPERIMENTAL ? EXPERIMENTAL : STABLE;
    }
}

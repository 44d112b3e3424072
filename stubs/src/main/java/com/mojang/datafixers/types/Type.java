// Stand-in for com.mojang.datafixers.types.Type (DataFixerUpper): not the real class; only what tc4modern calls.
package com.mojang.datafixers.types;

/** A data fixer type; the stand-in upgrades no data, so nothing uses it beyond its name. */
public abstract class Type<A> {
}

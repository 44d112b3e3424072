package thaumcraft.api.nodes;

/**
 * An optional modifier on an aura node's strength and look. Nodes save the ordinal as a byte with
 * -1 for "no modifier", so the order of the constants is part of the saved format.
 */
public enum NodeModifier {
    /** The best step: drawn brighter, and the node feeds on its neighbours every tick. */
    BRIGHT,
    /** One step below none: drawn dimmer, and the node feeds on its neighbours more slowly. */
    PALE,
    /** The lowest step: the node flickers and never feeds; a stabiliser or pearl lifts it to PALE. */
    FADING
}

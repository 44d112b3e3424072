package thaumcraft.api.nodes;

/**
 * The kind of an aura node, which decides how it looks and what it does to its surroundings
 * (NodeVisuals, NodeWorldEffects, NodePredation). Nodes save the ordinal as a byte and fall back
 * to NORMAL for any byte outside the range, so the order of the constants is part of the saved
 * format and new kinds go at the end.
 */
public enum NodeType {
    NORMAL,
    UNSTABLE,
    DARK,
    TAINTED,
    HUNGRY,
    PURE
}

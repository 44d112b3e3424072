/*
 * Holds three public mutable static taint settings, which any code can read or assign.
 */
package thaumcraft.common.blocks;

/**
 * Taint-spread game rules.
 */
public final class TaintRules {

    public static int spreadRate = 200;
    public static boolean spawnSpores = true;
    public static boolean fromFlux = true;

    private TaintRules() {}
}

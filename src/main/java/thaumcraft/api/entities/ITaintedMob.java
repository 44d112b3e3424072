package thaumcraft.api.entities;

/**
 * Marks mobs that taint has already claimed. Flux taint, bottled taint and the spread of taint
 * skip anything that implements it, so a tainted creature is never tainted a second time.
 */
public interface ITaintedMob {
}

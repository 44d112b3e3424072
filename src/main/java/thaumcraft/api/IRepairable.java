package thaumcraft.api;

/**
 * Marks gear that the repair enchantment may mend over time. Nothing is called through it: the
 * mending itself (BasicsEnchantments.repair) works on the item's data, and the interface only
 * records, on the item class, that the piece was made to be repaired that way.
 */
public interface IRepairable {
}

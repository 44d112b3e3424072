package thaumcraft.api.entities;

/**
 * Marks mobs of the eldritch kind. The eldritch altar and eye effects and the bosses check for it
 * with instanceof to tell their own allies apart from every other living thing.
 */
public interface IEldritchMob {
}

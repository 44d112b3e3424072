package thaumcraft.api;

/**
 * Marks items that serve as ink and quill at the research table. The table and the research
 * request check for the interface with instanceof, so any item that implements it counts, not
 * only the scribing tools themselves.
 */
public interface IScribeTools {
}

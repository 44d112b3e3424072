// Stand-in for net.minecraft.world.level.material.PushReaction (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.material;

/** What a piston does to a block: push it, break it, be blocked by it... */
public enum PushReaction {
    NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY;
}

// Stand-in for net.minecraft.world.InteractionHand (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND;
}

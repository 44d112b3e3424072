/*
 * Setter accessor for the server packet listener's aboveGroundTickCount field, which lets mod code
 * overwrite the count of ticks the player has spent off the ground.
 */
package dev.dalmetec.tc4modern.mixin;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerGamePacketListenerImpl.class)
public interface HoverFloatCounterAccessor {
    @Accessor("aboveGroundTickCount")
    void tc4modern$floatCounter(int value);
}

// Stand-in for net.minecraft.network.protocol.game.ClientboundGameEventPacket (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A game event for the client (arrow hit sound, weather change, game mode change...) with one parameter. */
public class ClientboundGameEventPacket implements Packet<ClientGamePacketListener> {
    public static final Type NO_RESPAWN_BLOCK_AVAILABLE = new Type(0);
    public static final Type START_RAINING = new Type(1);
    public static final Type STOP_RAINING = new Type(2);
    public static final Type CHANGE_GAME_MODE = new Type(3);
    public static final Type WIN_GAME = new Type(4);
    public static final Type DEMO_EVENT = new Type(5);
    public static final Type ARROW_HIT_PLAYER = new Type(6);
    public static final Type RAIN_LEVEL_CHANGE = new Type(7);
    public static final Type THUNDER_LEVEL_CHANGE = new Type(8);
    public static final Type PUFFER_FISH_STING = new Type(9);
    public static final Type GUARDIAN_ELDER_EFFECT = new Type(10);
    public static final Type IMMEDIATE_RESPAWN = new Type(11);

    public Type event;
    public float param;

    public ClientboundGameEventPacket(Type event, float param) {
        this.event = event;
        this.param = param;
    }

    public Type getEvent() {
        return event;
    }

    public float getParam() {
        return param;
    }

    @Override
    public void handle(ClientGamePacketListener handler) {
        handler.handleGameEvent(this);
    }

    public static class Type {
        public int id;

        /**
         * This constructor only stores the id; the game's constructor also files each type in a
         * static table by id, which decoding uses to find the type.
         */
        public Type(int id) {
            this.id = id;
        }
    }
}

// Stand-in for net.minecraft.client.player.LocalPlayer (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/**
 * The client's player: the copy of the server player linked to it ({@code ServerPlayer.standinClientPlayer}), which hands it
 * position, synched data, inventory, abilities and menus every tick. What the client does that the server must know (closing a
 * menu, respawning, swinging, sneaking, changing motion) is passed to that server player.
 */
public class LocalPlayer extends AbstractClientPlayer {
    public final Minecraft minecraft;
    public ClientPacketListener connection;
    public Input input = new Input();
    public float xBob, yBob, xBobO, yBobO;
    public float yRotLast, xRotLast;
    public boolean wasShiftKeyDown;
    /** The sneak key's state last seen; a press or release of the key sets the input (which drivers may also set directly). */
    public boolean standinShiftKeySeen;
    public boolean standinSyncing;
    public boolean standinSynced;
    public int standinSelectedSeen = -1;
    public final List<Component> standinChat = new ArrayList<>();
    public Component standinActionBar;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        this(Minecraft.getInstance(), level, null, profile);
    }

    /** The server player this client player belongs to, or null before the link is made. */
    public ServerPlayer serverPlayer() {
        return standinServerCopyOf instanceof ServerPlayer sp ? sp : null;
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    @Override
    public boolean isSpectator() {
        ServerPlayer sp = serverPlayer();
        return sp != null && sp.isSpectator();
    }

    @Override
    public boolean isCreative() {
        ServerPlayer sp = serverPlayer();
        return sp != null ? sp.isCreative() : abilities.instabuild;
    }

    @Override
    public boolean isControlledByLocalInstance() {
        return false;
    }

    @Override
    public boolean isShiftKeyDown() {
        return input != null && input.shiftKeyDown;
    }

    @Override
    public void setShiftKeyDown(boolean down) {
        super.setShiftKeyDown(down);
        if (input != null) {
            input.shiftKeyDown = down;
        }
    }

    @Override
    public void setDeltaMovement(Vec3 motion) {
        super.setDeltaMovement(motion);
        ServerPlayer sp = serverPlayer();
        if (!standinSyncing && sp != null) {
            sp.setDeltaMovement(motion);
        }
    }

    @Override
    public void tick() {
        super.tick();
        ServerPlayer sp = serverPlayer();
        if (sp != null && input != null && input.shiftKeyDown != wasShiftKeyDown) {
            sp.setShiftKeyDown(input.shiftKeyDown);
        }
        wasShiftKeyDown = input != null && input.shiftKeyDown;
        yBobO = yBob;
        xBobO = xBob;
        xBob += (getXRot() - xBob) * 0.5F;
        yBob += (getYRot() - yBob) * 0.5F;
    }

    @Override
    public void aiStep() {
        if (input != null && minecraft != null && minecraft.options != null
                && minecraft.options.keyShift.isDown() != standinShiftKeySeen) {
            standinShiftKeySeen = minecraft.options.keyShift.isDown();
            input.shiftKeyDown = standinShiftKeySeen;
        }
        if (input != null) {
            input.tick(isShiftKeyDown(), 0.3F);
            xxa = input.leftImpulse;
            zza = input.forwardImpulse;
            jumping = input.jumping;
            walk();
        }
        super.aiStep();
    }

    /**
     * The push that walking input gives (what travel's moveRelative would add), handed as motion to the server player, which does
     * the moving; its own walking input stays 0, as on a real server.
     */
    public void walk() {
        if (serverPlayer() == null || abilities.flying || xxa == 0.0F && zza == 0.0F || isInWater() || isInLava()) {
            return;
        }
        net.minecraft.core.BlockPos below = net.minecraft.core.BlockPos.containing(getX(), getBoundingBox().minY - 0.5000001, getZ());
        float friction = onGround() ? level().getBlockState(below).getFriction(level(), below, this) : 1.0F;
        moveRelative(getFrictionInfluencedSpeed(friction), new Vec3(xxa * 0.98F, 0.0, zza * 0.98F));
    }

    public boolean isHandsBusy() {
        return false;
    }

    @Override
    public void swing(InteractionHand hand) {
        super.swing(hand);
        ServerPlayer sp = serverPlayer();
        if (sp != null) {
            sp.swing(hand);
        }
    }

    /** Closes the open menu on both sides, as the close packet does. */
    @Override
    public void closeContainer() {
        standin.MenuOpening.clientClosed(this);
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        if (minecraft != null) {
            minecraft.setScreen(null);
        }
    }

    /** Asks the server to respawn this player (the respawn button). */
    public void respawn() {
        standin.PlayerSync.respawn(this);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) {
            standinActionBar = message;
            if (minecraft != null) {
                minecraft.gui.setOverlayMessage(message, false);
            }
        } else {
            standinChat.add(message);
            if (minecraft != null) {
                minecraft.gui.getChat().addMessage(message);
            }
        }
    }

    @Override
    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    public float getFieldOfViewModifier() {
        float f = 1.0F;
        if (abilities.flying) {
            f *= 1.1F;
        }
        float walk = abilities.getWalkingSpeed();
        if (walk != 0.0F) {
            float speed = (float) attributeOr(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED, walk);
            f *= (speed / walk + 1.0F) / 2.0F;
        }
        if (Float.isNaN(f) || Float.isInfinite(f)) {
            f = 1.0F;
        }
        if (isUsingItem() && getUseItem().is(net.minecraft.world.item.Items.BOW)) {
            float drawn = Math.min(getTicksUsingItem() / 20.0F, 1.0F);
            f *= 1.0F - drawn * drawn * 0.15F;
        }
        return f;
    }

    @Override
    public float getViewXRot(float partialTick) {
        return getXRot();
    }

    @Override
    public float getViewYRot(float partialTick) {
        return getYRot();
    }
}

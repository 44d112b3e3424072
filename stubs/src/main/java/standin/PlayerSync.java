// Part of the stand-in host (not Minecraft or NeoForge code): the server player's state handed to its client player.
package standin;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Copies a server player into its linked client player ({@code ServerPlayer.standinClientPlayer}): same id, position, rotation,
 * motion, synched data, abilities, experience, food, effects, attributes, item use, inventory and the open menu's slots. A hotbar
 * slot chosen on the client goes to the server first.
 */
public class PlayerSync {
    public static void sync(ServerPlayer sp) {
        LocalPlayer lp = sp.standinClientPlayer;
        if (lp == null) {
            return;
        }
        lp.standinSyncing = true;
        try {
            lp.standinServerCopyOf = sp;
            if (lp.getId() != sp.getId()) {
                lp.setId(sp.getId());
            }
            lp.setPos(sp.getX(), sp.getY(), sp.getZ());
            lp.setYRot(sp.getYRot());
            lp.setXRot(sp.getXRot());
            lp.setYHeadRot(sp.getYHeadRot());
            lp.setYBodyRot(sp.yBodyRot);
            lp.setDeltaMovement(sp.getDeltaMovement());
            lp.setOnGround(sp.onGround());
            lp.fallDistance = sp.fallDistance;
            lp.horizontalCollision = sp.horizontalCollision;
            var values = lp.standinSynced ? sp.getEntityData().packDirty() : sp.getEntityData().getNonDefaultValues();
            if (!lp.standinSynced) {
                sp.getEntityData().packDirty();
            }
            if (values != null) {
                lp.getEntityData().assignValues(values);
            }
            lp.standinSynced = true;
            lp.getAbilities().copyFrom(sp.getAbilities());
            lp.experienceLevel = sp.experienceLevel;
            lp.experienceProgress = sp.experienceProgress;
            lp.totalExperience = sp.totalExperience;
            lp.getFoodData().setFoodLevel(sp.getFoodData().getFoodLevel());
            lp.getFoodData().setSaturation(sp.getFoodData().getSaturationLevel());
            lp.getFoodData().setExhaustion(sp.getFoodData().getExhaustionLevel());
            lp.activeEffects.clear();
            for (MobEffectInstance effect : sp.getActiveEffects()) {
                lp.activeEffects.put(effect.getEffect(), new MobEffectInstance(effect));
            }
            lp.getAttributes().assignAllValues(sp.getAttributes());
            lp.useItem = sp.useItem;
            lp.useItemRemaining = sp.useItemRemaining;
            lp.hurtTime = sp.hurtTime;
            lp.hurtDuration = sp.hurtDuration;
            lp.deathTime = sp.deathTime;
            lp.invulnerableTime = sp.invulnerableTime;
            lp.setRemainingFireTicks(sp.getRemainingFireTicks());
            syncInventory(sp.getInventory(), lp);
            syncMenu(sp, lp);
        } finally {
            lp.standinSyncing = false;
        }
    }

    private static void syncInventory(Inventory from, LocalPlayer lp) {
        Inventory to = lp.getInventory();
        if (lp.standinSelectedSeen >= 0 && to.selected != lp.standinSelectedSeen) {
            from.selected = to.selected;
        } else {
            to.selected = from.selected;
        }
        lp.standinSelectedSeen = to.selected;
        for (int i = 0; i < from.getContainerSize(); i++) {
            ItemStack server = from.getItem(i);
            if (!ItemStack.matches(server, to.getItem(i))) {
                to.setItem(i, server.copy());
            }
        }
    }

    /**
     * Gives the client copy of the open menu the server menu's slot contents, carried stack and data values. The
     * creative item picker is the client's own (the server keeps the inventory menu under the same id): it is left
     * alone, as the game leaves it.
     */
    public static void syncMenu(ServerPlayer sp, LocalPlayer lp) {
        AbstractContainerMenu server = sp.containerMenu;
        AbstractContainerMenu client = lp.containerMenu;
        if (server == null || client == null || server.containerId != client.containerId
                || client instanceof net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen.ItemPickerMenu) {
            return;
        }
        int slots = Math.min(server.slots.size(), client.slots.size());
        for (int i = 0; i < slots; i++) {
            ItemStack stack = server.slots.get(i).getItem();
            if (!ItemStack.matches(stack, client.slots.get(i).getItem())) {
                client.slots.get(i).set(stack.copy());
            }
        }
        if (!ItemStack.matches(server.getCarried(), client.getCarried())) {
            client.setCarried(server.getCarried().copy());
        }
        int data = Math.min(server.dataSlots.size(), client.dataSlots.size());
        for (int i = 0; i < data; i++) {
            int value = server.dataSlots.get(i).get();
            if (client.dataSlots.get(i).get() != value) {
                client.setData(i, value);
            }
        }
    }

    /** A message from the server for the player's chat (or action bar). */
    public static void message(ServerPlayer sp, Component message, boolean overlay) {
        LocalPlayer lp = sp.standinClientPlayer;
        if (lp != null) {
            lp.displayClientMessage(message, overlay);
        }
    }

    /** The client's respawn request: the server's player list replaces the dead player, and the link moves to the new one. */
    public static void respawn(LocalPlayer lp) {
        ServerPlayer sp = lp.serverPlayer();
        if (sp == null || !sp.isDeadOrDying() && !sp.isRemoved()) {
            return;
        }
        ServerPlayer fresh = sp.server.getPlayerList().respawn(sp, false, Entity.RemovalReason.KILLED);
        if (fresh != null) {
            fresh.standinClientPlayer = lp;
            lp.deathTime = 0;
            lp.dead = false;
            lp.unsetRemoved();
            lp.standinSynced = false;
            lp.activeEffects.clear();
            lp.containerMenu = lp.inventoryMenu;
            sync(fresh);
        }
    }
}

// Stand-in for net.neoforged.neoforge.event.entity.player.ArrowLooseEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted when a player releases a drawn bow; the charge may be changed, cancelling shoots nothing. */
public class ArrowLooseEvent extends PlayerEvent implements ICancellableEvent {
    public ItemStack bow;
    public Level level;
    public boolean hasAmmo;
    public int charge;

    public ArrowLooseEvent(Player player, ItemStack bow, Level level, int charge, boolean hasAmmo) {
        super(player);
        this.bow = bow;
        this.level = level;
        this.charge = charge;
        this.hasAmmo = hasAmmo;
    }

    public ItemStack getBow() {
        return bow;
    }

    public Level getLevel() {
        return level;
    }

    public boolean hasAmmo() {
        return hasAmmo;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }
}

// Stand-in for net.neoforged.neoforge.event.entity.player.AttackEntityEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted when a player attacks an entity; cancelling prevents the attack. */
public class AttackEntityEvent extends PlayerEvent implements ICancellableEvent {
    public Entity target;

    public AttackEntityEvent(Player player, Entity target) {
        super(player);
        this.target = target;
    }

    public Entity getTarget() {
        return target;
    }
}

// Stand-in for net.neoforged.neoforge.event.entity.living.LivingDropsEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.bus.api.ICancellableEvent;

import java.util.Collection;

/** Posted with the item entities a dying entity is about to drop; the list may be edited, cancelling drops nothing. */
public class LivingDropsEvent extends LivingEvent implements ICancellableEvent {
    public DamageSource source;
    public Collection<ItemEntity> drops;
    public boolean recentlyHit;

    public LivingDropsEvent(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops, boolean recentlyHit) {
        super(entity);
        this.source = source;
        this.drops = drops;
        this.recentlyHit = recentlyHit;
    }

    public DamageSource getSource() {
        return source;
    }

    public Collection<ItemEntity> getDrops() {
        return drops;
    }

    public boolean isRecentlyHit() {
        return recentlyHit;
    }
}

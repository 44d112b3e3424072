// Stand-in for net.neoforged.neoforge.event.entity.item.ItemExpireEvent (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;

/** Posted when an item entity reaches its age limit; a positive extra life keeps it that many more ticks. */
public class ItemExpireEvent extends ItemEvent {
    public int extraLife;

    public ItemExpireEvent(ItemEntity entity) {
        super(entity);
    }

    public int getExtraLife() {
        return extraLife;
    }

    public void setExtraLife(int extraLife) {
        this.extraLife = extraLife;
    }
}

// Stand-in for net.neoforged.neoforge.common.DeferredSpawnEggItem (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.common;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.SpawnEggItem;

import java.util.function.Supplier;

/** A spawn egg whose entity type is registered later than the item; the type is looked up when needed. */
public class DeferredSpawnEggItem extends SpawnEggItem {
    public Supplier<? extends EntityType<? extends Mob>> typeSupplier;

    public DeferredSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor, int highlightColor,
                                Properties props) {
        super(null, backgroundColor, highlightColor, props);
        this.typeSupplier = type;
    }

    @Override
    public EntityType<?> getDefaultType() {
        return typeSupplier.get();
    }
}

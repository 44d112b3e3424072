package thaumcraft.common.entities;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

/**
 * A dropped item made by magic (crucible output, a wand-made book, a boss's pearl) that must not be
 * lost to the heat it was made beside: it ignores fire, lava and explosions and floats up out of
 * lava. Crucibles also recognise it by its class and never dissolve it again.
 */
public class EntitySpecialItem extends ItemEntity {
    public EntitySpecialItem(EntityType<? extends EntitySpecialItem> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        // Lava would otherwise hold the item under its surface for its whole lifetime.
        if (isInLava()) setDeltaMovement(getDeltaMovement().x * 0.5, 0.1, getDeltaMovement().z * 0.5);
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_EXPLOSION)) return false;
        return super.hurt(source, amount);
    }
}

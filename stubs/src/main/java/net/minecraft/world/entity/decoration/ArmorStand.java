// Stand-in for net.minecraft.world.entity.decoration.ArmorStand (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

/** Holds armour and hand items; broken (dropped) by a player's hit. */
public class ArmorStand extends LivingEntity {
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.ARMOR_STAND, level);
        setPos(x, y, z);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level.isClientSide || isRemoved() || isInvulnerableTo(source)) {
            return false;
        }
        // A single player hit breaks it here and drops only its equipment; in Minecraft a survival
        // player needs two quick hits, and the stand also drops itself as an item.
        if (source.getEntity() instanceof net.minecraft.world.entity.player.Player) {
            for (var slot : net.minecraft.world.entity.EquipmentSlot.values()) {
                var stack = getItemBySlot(slot);
                if (!stack.isEmpty()) {
                    spawnAtLocation(stack.copy());
                    setItemSlot(slot, net.minecraft.world.item.ItemStack.EMPTY);
                }
            }
            kill();
            return true;
        }
        return super.hurt(source, amount);
    }

    @Override
    public void kill() {
        remove(RemovalReason.KILLED);
    }
}

// Stand-in for net.minecraft.world.entity.EquipmentSlot (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(Type.HAND, 0, 0), OFFHAND(Type.HAND, 1, 5), FEET(Type.HUMANOID_ARMOR, 0, 1), LEGS(Type.HUMANOID_ARMOR, 1, 2),
    CHEST(Type.HUMANOID_ARMOR, 2, 3), HEAD(Type.HUMANOID_ARMOR, 3, 4), BODY(Type.ANIMAL_ARMOR, 0, 6);

    public final Type type;
    public final int index;
    public final int filterFlag;

    EquipmentSlot(Type type, int index, int filterFlag) {
        this.type = type;
        this.index = index;
        this.filterFlag = filterFlag;
    }

    public Type getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public boolean isArmor() {
        return type == Type.HUMANOID_ARMOR || type == Type.ANIMAL_ARMOR;
    }

    public enum Type { HAND, HUMANOID_ARMOR, ANIMAL_ARMOR }
}

// Stand-in for net.minecraft.world.item.enchantment.EnchantmentEffectComponents (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Unit;

import java.util.LinkedHashMap;
import java.util.Map;

/** The effect kinds an enchantment may carry; JSON {@code effects} keys are matched against {@link #BY_NAME}. */
public class EnchantmentEffectComponents {
    public static final Map<String, DataComponentType<?>> BY_NAME = new LinkedHashMap<>();

    public static final DataComponentType<Unit> PREVENT_EQUIPMENT_DROP = register("prevent_equipment_drop");
    public static final DataComponentType<Unit> PREVENT_ARMOR_CHANGE = register("prevent_armor_change");

    public static <T> DataComponentType<T> register(String name) {
        DataComponentType<T> type = DataComponents.register(name);
        BY_NAME.put("minecraft:" + name, type);
        return type;
    }
}

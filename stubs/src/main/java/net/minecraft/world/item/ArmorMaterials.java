// Stand-in for net.minecraft.world.item.ArmorMaterials (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.crafting.Ingredient;

import java.util.List;
import java.util.Map;

/** The vanilla armour materials the vanilla armour items use, registered when this class loads. */
public class ArmorMaterials {
    public static final Holder<ArmorMaterial> LEATHER = register("leather", Map.of(ArmorItem.Type.BOOTS, 1,
            ArmorItem.Type.LEGGINGS, 2, ArmorItem.Type.CHESTPLATE, 3, ArmorItem.Type.HELMET, 1, ArmorItem.Type.BODY, 3), 15,
            new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace("leather"), "", true), () -> Ingredient.of(Items.LEATHER));

    private static Holder<ArmorMaterial> register(String name, Map<ArmorItem.Type, Integer> defense, int enchantability,
            ArmorMaterial.Layer layer, java.util.function.Supplier<Ingredient> repair) {
        return Registry.registerForHolder(BuiltInRegistries.ARMOR_MATERIAL, ResourceLocation.withDefaultNamespace(name),
                new ArmorMaterial(defense, enchantability, SoundEvents.ARMOR_EQUIP_LEATHER, repair, List.of(layer), 0.0F, 0.0F));
    }
}

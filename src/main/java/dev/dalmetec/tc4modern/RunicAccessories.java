package dev.dalmetec.tc4modern;

import baubles.api.BaubleType;
import baubles.api.IBauble;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.IRunicArmor;

/**
 * The runic rings, amulets and girdles: single-stack baubles that are also runic armour with a fixed
 * shield capacity, registered as items on the mod bus.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class RunicAccessories {
    /**
     * id is also the registry path. Renaming one changes the item's registry name and what item()
     * finds.
     */
    public enum Kind {
        RING("runic_ring", BaubleType.RING, 5, 0),
        CHARGED("runic_ring_charged", BaubleType.RING, 4, 1),
        HEALING("runic_ring_regen", BaubleType.RING, 4, 3),
        AMULET("runic_amulet", BaubleType.AMULET, 8, 0),
        EMERGENCY("runic_amulet_emergency", BaubleType.AMULET, 7, 4),
        GIRDLE("runic_girdle", BaubleType.BELT, 10, 0),
        KINETIC("runic_girdle_kinetic", BaubleType.BELT, 9, 2);

        final String id;
        final BaubleType slot;
        final int capacity;
        final int upgrade;

        Kind(String id, BaubleType slot, int capacity, int upgrade) {
            this.id = id;
            this.slot = slot;
            this.capacity = capacity;
            this.upgrade = upgrade;
        }

        /**
         * Valid only after the register handler has run.
         */
        Item item() {
            return BuiltInRegistries.ITEM.get(AlchemyContent.id(id));
        }
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> {
            for (Kind k : Kind.values()) {
                // One item per constant, so the ids must be distinct.
                helper.register(AlchemyContent.id(k.id), new RunicItem(k));
            }
        });
    }

    /** A worn bauble and runic armour with the fixed capacity of its kind. */
    public static final class RunicItem extends Item implements IBauble, IRunicArmor {
        final Kind kind;

        RunicItem(Kind kind) {
            // A single-stack item of rare rarity.
            super(new Properties().stacksTo(1).rarity(Rarity.RARE));
            this.kind = kind;
        }

        @Override
        public BaubleType getBaubleType(ItemStack is) {
            return kind.slot;
        }

        @Override
        public int getRunicCharge(ItemStack is) {
            return kind.capacity;
        }

        // Equipping or removing one invalidates the cached shield amount.
        @Override
        public void onEquipped(ItemStack itemstack, LivingEntity player) {
            // Sets the flag only; the shield is worked out again wherever the flag is read.
            RunicRingShield.dirty = true;
        }

        @Override
        public void onUnequipped(ItemStack itemstack, LivingEntity player) {
            RunicRingShield.dirty = true;
        }
    }

    /** Shield points a piece of runic armour carries: its own capacity plus any stored RS.HARDEN bonus. */
    static int charge(ItemStack stack) {
        // Non-runic stacks give 0. An absent RS.HARDEN reads as 0, so a plain girdle gives 10, and
        // 12 with a stored bonus of 2.
        return stack.getItem() instanceof IRunicArmor armor
                ? armor.getRunicCharge(stack) + NoteData.tag(stack).getByte("RS.HARDEN") : 0;
    }
}

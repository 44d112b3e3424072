// Part of the stand-in host (not Minecraft or NeoForge code): the attributes of the vanilla living entity types.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.CaveSpider;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;

/**
 * The attribute suppliers the game keeps for its own living entity types (the mod's come from the attribute creation event).
 * Built on first use, after the registries are filled.
 */
public class VanillaEntities {
    public static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    public static synchronized AttributeSupplier attributes(EntityType<?> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier == null) {
            Supplier<AttributeSupplier.Builder> builder = builders().get(type);
            if (builder == null) {
                // Types outside the builders map get null here, while the game keeps a supplier
                // for each of its living entity types.
                return null;
            }
            supplier = builder.get().build();
            SUPPLIERS.put(type, supplier);
        }
        return supplier;
    }

    public static Map<EntityType<?>, Supplier<AttributeSupplier.Builder>> builders() {
        Map<EntityType<?>, Supplier<AttributeSupplier.Builder>> map = new HashMap<>();
        map.put(EntityType.ARMOR_STAND, ArmorStand::createAttributes);
        map.put(EntityType.BAT, Bat::createAttributes);
        map.put(EntityType.BLAZE, Blaze::createAttributes);
        map.put(EntityType.CAVE_SPIDER, CaveSpider::createAttributes);
        map.put(EntityType.CHICKEN, Chicken::createAttributes);
        map.put(EntityType.COW, Cow::createAttributes);
        map.put(EntityType.CREEPER, Creeper::createAttributes);
        map.put(EntityType.ENDERMAN, EnderMan::createAttributes);
        map.put(EntityType.HORSE, Horse::createAttributes);
        map.put(EntityType.HUSK, Zombie::createAttributes);
        map.put(EntityType.PIG, Pig::createAttributes);
        map.put(EntityType.PLAYER, Player::createAttributes);
        map.put(EntityType.SHEEP, Sheep::createAttributes);
        map.put(EntityType.SKELETON, AbstractSkeleton::createAttributes);
        map.put(EntityType.SPIDER, Spider::createAttributes);
        map.put(EntityType.SQUID, Squid::createAttributes);
        map.put(EntityType.VILLAGER, Villager::createAttributes);
        map.put(EntityType.WITCH, Witch::createAttributes);
        map.put(EntityType.WOLF, Wolf::createAttributes);
        map.put(EntityType.ZOMBIE, Zombie::createAttributes);
        map.put(EntityType.ZOMBIE_VILLAGER, Zombie::createAttributes);
        // The game builds zombified piglin attributes with ZombifiedPiglin's own method, which
        // changes speed, damage and reinforcement chance; here it gets the plain zombie ones.
        map.put(EntityType.ZOMBIFIED_PIGLIN, Zombie::createAttributes);
        map.put(EntityType.SLIME, Slime::createAttributes);
        return map;
    }
}

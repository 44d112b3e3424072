// Stand-in for net.minecraft.client.model.geom.ModelLayers (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.model.geom;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.SlimeModel;
import net.minecraft.client.model.SpiderModel;
import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

import java.util.HashMap;
import java.util.Map;

/** The game's entity model layers that the mod names, with their definitions. */
public class ModelLayers {
    public static final ModelLayerLocation PLAYER = register("player");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = register("player", "inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = register("player", "outer_armor");
    public static final ModelLayerLocation SLIME = register("slime");
    public static final ModelLayerLocation SLIME_OUTER = register("slime", "outer");
    public static final ModelLayerLocation SPIDER = register("spider");
    public static final ModelLayerLocation VILLAGER = register("villager");
    public static final ModelLayerLocation ZOMBIE = register("zombie");
    public static final ModelLayerLocation ZOMBIE_INNER_ARMOR = register("zombie", "inner_armor");
    public static final ModelLayerLocation ZOMBIE_OUTER_ARMOR = register("zombie", "outer_armor");

    private static ModelLayerLocation register(String path) {
        return register(path, "main");
    }

    private static ModelLayerLocation register(String path, String layer) {
        return new ModelLayerLocation(ResourceLocation.withDefaultNamespace(path), layer);
    }

    /**
     * Only these ten layers have definitions, so baking any other game layer through
     * EntityModelSet throws, while the game builds its full table of every entity model's layers
     * in LayerDefinitions.createRoots rather than here.
     */
    public static Map<ModelLayerLocation, LayerDefinition> createRoots() {
        Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();
        LayerDefinition inner = LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(0.5F), 0.0F), 64, 32);
        LayerDefinition outer = LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(1.0F), 0.0F), 64, 32);
        roots.put(PLAYER, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        roots.put(PLAYER_INNER_ARMOR, inner);
        roots.put(PLAYER_OUTER_ARMOR, outer);
        roots.put(SLIME, SlimeModel.createInnerBodyLayer());
        roots.put(SLIME_OUTER, SlimeModel.createOuterBodyLayer());
        roots.put(SPIDER, SpiderModel.createSpiderBodyLayer());
        roots.put(VILLAGER, LayerDefinition.create(VillagerModel.createBodyModel(), 64, 64));
        roots.put(ZOMBIE, LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F), 64, 64));
        roots.put(ZOMBIE_INNER_ARMOR, inner);
        roots.put(ZOMBIE_OUTER_ARMOR, outer);
        return roots;
    }
}

/*
 * Gives the mod's blocks chosen particle sprites and custom hit and break particle behaviour on
 * the client. A static table maps each block name to a function from block state to texture name.
 * When models bake, every state model of those blocks is replaced by a wrapper that returns the
 * looked-up sprite as its particle icon. Separately, client block extensions stop break particles
 * for the jar blocks and make shard ores and nodes spawn sparkles when hit, on top of the normal
 * hit particles.
 */
package dev.dalmetec.tc4modern;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Client: sets the particle textures of the mod's blocks and their hit/break particles. */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class OriginalBlockParticles {
    private OriginalBlockParticles() {}

    /** Particle sprite per block name, chosen from the block state. */
    static final Map<String, Function<BlockState, String>> SPRITES = new HashMap<>();
    /**
     * Adds one per wrapped state model and is never reset, so it keeps counting over repeated
     * bakes.
     */
    static int wrapped;

    static {
        // The first argument is the texture, and the rest are block names that all use it whatever
        // their state.
        fixed("woodplain", "table", "research_table", "arcane_workbench", "deconstructor");
        fixed("metalbase", "crucible", "vis_charge_relay", "grate", "vis_relay");
        fixed("pipe_1", "centrifuge", "essentia_crystalizer");
        fixed("alchemyblock", "alchemical_construct", "thaumatorium");
        fixed("brainbox", "mnemonic_matrix");
        fixed("lamp_grow_side", "lamp_growth");
        fixed("lamp_fert_side", "lamp_fertility");
        fixed("pedestal_top", "runic_matrix", "infusion_pillar", "infusion_pillar_top", "node_stabilizer",
                "node_stabilizer_advanced", "node_converter", "focal_manipulator", "flux_scrubber");
        fixed("al_furnace_front_off", "alchemical_furnace");
        fixed("blank", "aura_node", "energized_node", "warded");
        fixed("mirrorframe", "mirror");
        fixed("mirrorframe2", "mirror_essentia");
        fixed("obsidiantile", "obsidian_totem", "charged_obsidian_totem");
        fixed("warded_glass_1", "warded_glass");
        fixed("jar_side", "node_jar");
        fixed("arcaneearsideon", "arcane_bore_base", "arcane_bore", "crimson_banner");
        // All seven crystal cluster blocks share one texture.
        for (String element : new String[]{"air", "fire", "water", "earth", "order", "entropy", "mixed"})
            fixed("crystal", element + "_crystal_cluster");
        // Taint picks by VARIANT: 1 → taint_soil, 2 → fleshblock, anything else → taint_crust.
        SPRITES.put("taint", state -> switch (state.getValue(TaintBlock.VARIANT)) {
            case 1 -> "taint_soil";
            case 2 -> "fleshblock";
            default -> "taint_crust";
        });
        SPRITES.put("taint_fibres", state -> switch (state.getValue(TaintFibresBlock.VARIANT)) {
            case 1 -> "taintgrass1"; case 2 -> "taintgrass2"; case 3 -> "taint_spore_stalk_1";
            case 4 -> "taint_spore_stalk_2"; default -> "taint_fibres";
        });
        SPRITES.put("mana_pod", state -> switch (state.getValue(ManaPodBlock.AGE)) {
            case 0 -> "manapod_stem_0"; case 1 -> "manapod_stem_1"; default -> "manapod_stem_2";
        });
    }

    /**
     * If the same block name is registered twice, the later texture is kept, since HashMap.put
     * replaces the earlier entry.
     */
    static void fixed(String texture, String... blocks) {
        for (String block : blocks) SPRITES.put(block, state -> texture);
    }

    /** Wraps the baked model of every state of each listed block so it reports the mapped particle sprite. */
    @SubscribeEvent
    static void bake(ModelEvent.ModifyBakingResult event) {
        Map<ModelResourceLocation, BakedModel> models = event.getModels();
        for (var entry : SPRITES.entrySet()) {
            Block block = BuiltInRegistries.BLOCK.get(AlchemyContent.id(entry.getKey()));
            // Every possible state gets its own sprite lookup, which is what lets state-dependent
            // entries like taint differ per variant.
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                ModelResourceLocation location = BlockModelShaper.stateToModelLocation(state);
                BakedModel model = models.get(location);
                // States with no baked model under that location are left unchanged.
                if (model == null) continue;
                // The sprite comes from the block atlas at AlchemyContent.id("blocks/" + name);
                // e.g. a taint state with VARIANT 2 uses blocks/fleshblock.
                TextureAtlasSprite sprite = event.getTextureGetter().apply(new Material(TextureAtlas.LOCATION_BLOCKS,
                        AlchemyContent.id("blocks/" + entry.getValue().apply(state))));
                // Replacing the entry in the event's map makes the game use the wrapper for that
                // state.
                models.put(location, new Particle(model, sprite));
                wrapped++;
            }
        }
    }

    /**
     * Delegates everything to the wrapped model except the particle icon.
     */
    static final class Particle extends BakedModelWrapper<BakedModel> {
        final TextureAtlasSprite sprite;

        Particle(BakedModel model, TextureAtlasSprite sprite) {
            super(model);
            this.sprite = sprite;
        }

        @Override
        public TextureAtlasSprite getParticleIcon() {
            return sprite;
        }

        /**
         * The ModelData overload ignores the data, so both particle paths give the same sprite.
         */
        @Override
        public TextureAtlasSprite getParticleIcon(ModelData data) {
            return sprite;
        }
    }

    /** Jars spawn no break particles; shard ores and nodes sparkle when hit. */
    @SubscribeEvent
    static void extensions(RegisterClientExtensionsEvent event) {
        event.registerBlock(new IClientBlockExtensions() {
                    @Override
                    public boolean addDestroyEffects(BlockState state, Level level, BlockPos pos, ParticleEngine manager) {
                        return true; // suppress default terrain dust
                    }
                },
                AlchemyMachines.VOID_JAR.get(), EssentiaDevices.JAR.get(),
                BrainJarContent.BLOCK.get(), BasicsContent.NODE_JAR.get());

        // Each shard ore (and its deepslate variant) sparkles in its element's colour when hit.
        int[] colours = {1, 4, 2, 3, 6};
        // Index i pairs SHARD_ORES i and DEEPSLATE_SHARD_ORES i with colours i, so both lists need
        // at least five entries.
        for (int i = 0; i < 5; i++) {
            // Copied into a final local so each anonymous extension captures its own colour.
            final int colour = colours[i];
            event.registerBlock(new IClientBlockExtensions() {
                        @Override
                        public boolean addHitEffects(BlockState state, Level level, HitResult target, ParticleEngine manager) {
                            // Only block hits sparkle; other kinds of hit result do nothing here.
                            if (target instanceof BlockHitResult hit) sparkle(level, hit.getBlockPos(), colour);
                            // Returning false lets the default hit particles spawn as well.
                            return false;
                        }
                    }, TC4Modern.SHARD_ORES.get(i).get(), TC4Modern.DEEPSLATE_SHARD_ORES.get(i).get());
        }
        // Nodes sparkle on about half of the hits.
        event.registerBlock(new IClientBlockExtensions() {
                    @Override
                    public boolean addHitEffects(BlockState state, Level level, HitResult target, ParticleEngine manager) {
                        if (target instanceof BlockHitResult hit && level.random.nextBoolean()) sparkle(level, hit.getBlockPos(), 0);
                        return false;
                    }
                }, TC4Modern.AURA_NODE.get(), TC4Modern.ENERGIZED_NODE.get());
    }

    /** Spawns a few sparkles of the given colour at random points inside the block. */
    static void sparkle(Level level, BlockPos pos, int preferredColour) {
        // Sparkle particles need a client level, so calls made with any other level do nothing.
        if (!(level instanceof ClientLevel clientLevel)) return;
        RandomSource random = level.random;
        // Each sparkle starts at a random offset of 0 to 1 on each axis from the block's corner,
        // so it lands somewhere inside the block.
        for (int index = 0; index < InfusionFx.particleCount(3); index++)
            Minecraft.getInstance().particleEngine.add(new FociFx.Sparkle(clientLevel,
                    pos.getX() + random.nextFloat(), pos.getY() + random.nextFloat(), pos.getZ() + random.nextFloat(),
                    1.75F, preferredColour, 3 + random.nextInt(3)).gravity(0.1F));
    }
}

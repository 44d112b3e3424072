/*
 * Registers the plain and charged obsidian totem blocks, their items and three worldgen features
 * on the mod event bus, and implements the totem feature. Block holders are made by id up front
 * and resolved later, so the item step's block.get() relies on blocks being registered before
 * items. When structures are enabled outside flat worlds, the feature now and then picks an
 * overworld surface spot with no aura node in its chunk, lays an obsidian tile base and stacks
 * plain totems, one of which may become a charged totem carrying a random aura node.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
final class ObsidianTotems {
    static final DeferredHolder<Block, Block> PLAIN = ref("obsidian_totem");
    static final DeferredHolder<Block, Block> CHARGED = ref("charged_obsidian_totem");

    static DeferredHolder<Block, Block> ref(String name) {
        return DeferredHolder.create(Registries.BLOCK, AlchemyContent.id(name));
    }

    static BlockBehaviour.Properties properties() {
        // Hardness 30 with explosion resistance 999, and drops only when mined with the correct
        // tool.
        return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(30.0F, 999.0F)
                .sound(SoundType.STONE).requiresCorrectToolForDrops();
    }

    static boolean isTotem(BlockState state) {
        return state.is(PLAIN.get()) || state.is(CHARGED.get());
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, h -> {
            h.register(PLAIN.getId(), new Block(properties()));
            // Only the charged variant is a node block with a block entity; the plain one is a
            // bare Block.
            h.register(CHARGED.getId(), new Charged(properties()));
        });
        event.register(Registries.ITEM, h -> {
            for (DeferredHolder<Block, Block> block : List.of(PLAIN, CHARGED))
                h.register(block.getId(), new BlockItem(block.get(), new Item.Properties()));
        });
        event.register(Registries.FEATURE, h -> {
            h.register(AlchemyContent.id("obsidian_totem"), new TotemFeature());
            h.register(AlchemyContent.id("hilltop_stones"), new HilltopStonesFeature());
            h.register(AlchemyContent.id("mound"), new MoundFeature());
        });
    }

    static final class Charged extends AuraNodeBlock {
        Charged(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return simpleCodec(Charged::new);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            // Forces the block model to be drawn, whatever shape the entity block base would
            // choose.
            return RenderShape.MODEL;
        }

        @Override
        public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
            NodeBlockEffects.destroyed(level, pos);
            // Creative breaks skip the drop; otherwise the node's stored aspects fall as wisp
            // essence before the normal destroy handling.
            if (!player.getAbilities().instabuild && level.getBlockEntity(pos) instanceof AuraNodeEntity node)
                NodeBlockEffects.dropWispEssence(level, pos, node.reservoir.aspects);
            return super.playerWillDestroy(level, pos, state, player);
        }
    }

    static final class TotemFeature extends Feature<NoneFeatureConfiguration> {
        TotemFeature() {
            super(NoneFeatureConfiguration.CODEC);
        }

        static boolean free(WorldGenLevel level, BlockPos pos) {
            BlockState state = level.getBlockState(pos);
            // Air, snow layers and short grass all count as room for a totem block.
            return state.isAir() || state.is(Blocks.SNOW) || state.is(Blocks.SHORT_GRASS);
        }

        static boolean build(WorldGenLevel level, BlockPos ground, RandomSource random) {
            BlockState state = level.getBlockState(ground);
            // Only these ground blocks may carry a totem, and the block above must be free too.
            if (!(state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.SAND) || state.is(Blocks.DIRT)
                    || state.is(Blocks.STONE) || state.is(Blocks.NETHERRACK))) return false;
            if (!free(level, ground.above())) return false;
            level.setBlock(ground, CrimsonContent.OBSIDIAN_TILE.get().defaultBlockState(), 3);
            // Stacks up to four plain totems and stops at the first level that is not free.
            for (int count = 1; count < 5 && free(level, ground.above(count)); count++) {
                BlockPos pos = ground.above(count);
                level.setBlock(pos, PLAIN.get().defaultBlockState(), 3);
                // From level two on, each block has a one in four chance to become the charged top
                // and end the column, e.g. tile, plain, charged.
                if (count > 1 && random.nextInt(4) == 0) {
                    level.setBlock(pos, CHARGED.get().defaultBlockState(), 3);
                    AuraNodeFeature.createRandomNodeAt(level, pos, random, false, true, false);
                    break;
                }
                // A full column of four is capped by a charged block at level 5 when that level is free.
                if (count == 4 && free(level, ground.above(5))) {
                    BlockPos top = ground.above(5);
                    level.setBlock(top, CHARGED.get().defaultBlockState(), 3);
                    AuraNodeFeature.createRandomNodeAt(level, top, random, false, true, false);
                }
            }
            return true;
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            // Disabled structures and flat worlds never get totems.
            if (!WorldgenConfig.structures()) return false;
            WorldGenLevel level = context.level();
            if (level.getLevel().getChunkSource().getGenerator() instanceof FlatLevelSource) return false;
            // Overworld only, at one chance in nodeRarity × 16 per call; a rarity of 36 would give
            // one in 576.
            if (level.getLevel().dimension().equals(Level.OVERWORLD)
                    && context.random().nextInt(WorldgenConfig.nodeRarity() * 16) == 0)
                return placeOnSurface(level, context.origin(), context.random());
            return false;
        }

        static boolean placeOnSurface(WorldGenLevel level, BlockPos origin, RandomSource random) {
            BlockPos ground = origin.below();
            if (ground.getY() >= level.getMaxBuildHeight()) return false;
            // A chunk already holding any aura node entity gets no totem, which keeps nodes from
            // clustering.
            for (BlockPos pos : level.getChunk(ground).getBlockEntitiesPos())
                if (level.getBlockEntity(pos) instanceof AuraNodeEntity) return false;
            // On leaves, walk down through the canopy to grass, stopping at y 40; build then
            // rejects the spot unless it landed on an accepted ground block.
            if (level.getBlockState(ground).is(BlockTags.LEAVES))
                while (ground.getY() > 40 && !level.getBlockState(ground).is(Blocks.GRASS_BLOCK))
                    ground = ground.below();
            // A snow layer or short grass on top is stepped over so the block beneath is tested as
            // ground.
            if (level.getBlockState(ground).is(Blocks.SNOW) || level.getBlockState(ground).is(Blocks.SHORT_GRASS))
                ground = ground.below();
            return build(level, ground, random);
        }
    }
}

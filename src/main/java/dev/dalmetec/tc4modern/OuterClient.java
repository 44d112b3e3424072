/*
 * Gives some stone blocks face textures that depend on the block's position, on the client only.
 * additional registers four standalone face models for each of three texture sets. bake then wraps
 * every block-state model of the stone, no-spawn stone, rock and trap blocks in Stone, handing it
 * the four baked variants. Stone stores the block position in its model data, and getQuads reads
 * it back to choose one variant per face.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.Random;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class OuterClient {
    /**
     * getModelData stores the block position under this key, and getQuads reads it.
     */
    private static final ModelProperty<BlockPos> POSITION = new ModelProperty<>();

    private static ModelResourceLocation model(String layer, int variant) {
        // For example, ("ancient_rock_face", 2) gives the standalone model
        // "block/ancient_rock_face_2".
        return ModelResourceLocation.standalone(AlchemyContent.id("block/" + layer + "_" + variant));
    }

    @SubscribeEvent
    static void additional(ModelEvent.RegisterAdditional event) {
        for (var layer : List.of("ancient_stone_face", "ancient_rock_face", "runed_stone_face")) {
            // Four variants per set, matching the indices 0 to 3 of the faces array in bake.
            for (var i = 0; i < 4; i++) {
                event.register(model(layer, i));
            }
        }
    }

    @SubscribeEvent
    static void bake(ModelEvent.ModifyBakingResult event) {
        for (var block : List.of(OuterContent.STONE, OuterContent.NO_SPAWN, OuterContent.ROCK, OuterDevices.TRAP)) {
            // Rock uses the rock faces, the trap uses the runed faces, and stone and no-spawn
            // stone share the stone faces.
            var layer = block == OuterContent.ROCK ? "ancient_rock_face"
                    : block == OuterDevices.TRAP ? "runed_stone_face"
                    : "ancient_stone_face";
            var faces = new BakedModel[4];
            for (var i = 0; i < 4; i++) {
                // These lookups depend on additional having registered the same locations.
                faces[i] = event.getModels().get(model(layer, i));
            }
            for (var state : block.get().getStateDefinition().getPossibleStates()) {
                var key = BlockModelShaper.stateToModelLocation(state);
                // The original model is kept inside the wrapper and used as the fallback in
                // getQuads.
                event.getModels().put(key, new Stone(event.getModels().get(key), faces, block == OuterContent.ROCK));
            }
        }
    }

    static final class Stone extends BakedModelWrapper<BakedModel> {
        final BakedModel[] faces;
        final boolean rock;

        Stone(BakedModel model, BakedModel[] faces, boolean rock) {
            super(model);
            this.faces = faces;
            this.rock = rock;
        }

        @Override
        public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
            // The position is made immutable so that a mutable position reused by the caller
            // cannot change the stored value.
            return data.derive().with(OuterClient.POSITION, pos.immutable()).build();
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand, ModelData data, RenderType layer) {
            var pos = data.get(POSITION);
            // With no stored position, or for quads that have no side, the original model is used
            // unchanged.
            if (pos == null || side == null) {
                return originalModel.getQuads(state, side, rand, data, layer);
            }
            int offset;
            if (rock) {
                offset = switch (side.getAxis()) {
                    // The parities of the two coordinates on the face's plane give a 2x2
                    // checkerboard in the range 0..3. abs handles negative remainders: x = -3
                    // gives 1, z = 4 gives 0, so the offset is 1.
                    case Y -> Math.abs(pos.getX() % 2) * 1 + Math.abs(pos.getZ() % 2) * 2;
                    case Z -> Math.abs(pos.getX() % 2) * 1 + Math.abs(pos.getY() % 2) * 2;
                    case X -> Math.abs(pos.getZ() % 2) * 1 + Math.abs(pos.getY() % 2) * 2;
                };
            } else {
                var seed = new StringBuilder().append(pos.getX()).append(pos.getY()).append(pos.getZ()).toString();
                // The seed is the x, y and z values written out as decimal digits and joined.
                // (1,23,4) and (12,3,4) therefore both give "1234" and the same choice. The bound
                // depends on the side, so different faces of one block can differ, and % 4 maps
                // the result onto a face index.
                offset = new Random(Math.abs(seed.hashCode() * 100) + 1).nextInt(12345 + side.ordinal()) % 4;
            }
            return faces[offset].getQuads(state, side, rand, data, layer);
        }
    }
}

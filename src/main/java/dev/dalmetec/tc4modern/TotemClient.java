/*
 * Replaces the baked model of every plain and charged totem state with a wrapper that picks side
 * faces from six extra standalone models according to the totems directly above and below. The six
 * models are registered in RegisterAdditional so that ModifyBakingResult can fetch them by the
 * same locations. getModelData records the neighbour sample for a position, and getQuads reads
 * that sample back. Top and bottom faces, unculled quads and requests without a sample fall
 * through to the original model.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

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
final class TotemClient {
    /**
     * Captures the position as immutable, because the BlockPos passed in may be a mutable cursor
     * reused by the caller.
     */
    record Sample(BlockPos pos, boolean above, boolean below) {}
    static final ModelProperty<Sample> SAMPLE = new ModelProperty<>();
    static ModelResourceLocation model(int face) {
        return ModelResourceLocation.standalone(AlchemyContent.id("block/obsidian_totem_face_" + face));
    }

    @SubscribeEvent
    static void additional(ModelEvent.RegisterAdditional event) {
        for (int i = 0; i < 6; i++) event.register(model(i));
    }

    @SubscribeEvent
    static void bake(ModelEvent.ModifyBakingResult event) {
        var models = event.getModels();
        BakedModel[] face = new BakedModel[6];
        // Index i matches the delegate chosen in getQuads, so faces[0] is the column base and
        // faces[1] the shaded face.
        for (int i = 0; i < 6; i++) face[i] = models.get(model(i));
        for (var holder : List.of(ObsidianTotems.PLAIN, ObsidianTotems.CHARGED)) {
            for (BlockState state : holder.get().getStateDefinition().getPossibleStates()) {
                ModelResourceLocation key = BlockModelShaper.stateToModelLocation(state);
                // Wraps whatever model the state already baked to, keeping it as originalModel for
                // the fallback cases.
                models.put(key, new Totem(models.get(key), face));
            }
        }
    }

    static final class Totem extends BakedModelWrapper<BakedModel> {
        final BakedModel[] faces;
        Totem(BakedModel base, BakedModel[] faces) { super(base); this.faces = faces; }
        @Override public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
            return data.derive().with(SAMPLE, new Sample(pos.immutable(), ObsidianTotems.isTotem(level.getBlockState(pos.above())), ObsidianTotems.isTotem(level.getBlockState(pos.below())))).build();
        }
        @Override public List<BakedQuad> getQuads(BlockState state, Direction direction, RandomSource random, ModelData data, RenderType renderType) {
            Sample sample = data.get(SAMPLE);
            // A null direction asks for unculled quads. These, like top and bottom faces, come
            // from the base model.
            if (sample == null || direction == null || direction.getAxis() == Direction.Axis.Y) return originalModel.getQuads(state, direction, random, data, renderType);
            // 0: column base, 1: shaded (totem above), 2-5: position-dependent middle faces
            int delegate = sample.above() ? 1 : sample.below() ? 2 + Math.abs((direction.get3DDataValue() + sample.pos().getX() % 4 + sample.pos().getZ() % 4 + sample.pos().getY() % 4) % 4) : 0;
            return faces[delegate].getQuads(state, direction, random, data, renderType);
        }
    }
}

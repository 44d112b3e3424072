/*
 * Adds glowing nodule overlays to flat taint fibre blocks on the client. When additional models
 * are registered it requests three standalone overlay models. After baking, it wraps the model of
 * each fibre state whose VARIANT is 0 in Glowing. Glowing stores the block position in the model
 * data, then appends overlay quads for each attached face whose roll from overlay is nonzero. That
 * roll is seeded only from coordinates and side, so a given block face always gets the same nodule
 * or none.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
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
public final class TaintFibreClient {
    /**
     * Carries the block position from getModelData to getQuads, because getQuads itself is given
     * no position.
     */
    static final ModelProperty<BlockPos> POS = new ModelProperty<>();

    static ModelResourceLocation model(int i) {
        return ModelResourceLocation.standalone(AlchemyContent.id("block/taint_fibres_glow_" + i));
    }

    @SubscribeEvent
    static void additional(ModelEvent.RegisterAdditional event) {
        for (int i = 1; i <= 3; i++) event.register(model(i));
    }

    @SubscribeEvent
    static void bake(ModelEvent.ModifyBakingResult event) {
        BakedModel[] over = new BakedModel[3];
        // Slot i-1 holds overlay model i, so an overlay result n of 1 to 3 later selects over[n -
        // 1].
        for (int i = 1; i <= 3; i++) over[i - 1] = event.getModels().get(model(i));
        for (var state : TC4Modern.TAINT_FIBRES.get().getStateDefinition().getPossibleStates()) {
            // Only variant 0 states are wrapped; other variants keep their plain baked model and
            // never get nodules.
            if (state.getValue(TaintFibresBlock.VARIANT) != 0) continue;
            var key = BlockModelShaper.stateToModelLocation(state);
            event.getModels().put(key, new Glowing(event.getModels().get(key), over));
        }
    }

    public static int overlay(int x, int y, int z, Direction side) {
        // The seed is side value + y + x*z, e.g. x=2, y=64, z=3 on DOWN (value 0) gives 0 + 64 + 6
        // = 70; different positions with the same sum roll identically.
        var r = new Random(side.get3DDataValue() + y + x * z);
        // 95 of the 100 possible rolls give 0 (no overlay), so about five percent of faces get an
        // overlay index of 1, 2 or 3.
        return r.nextInt(100) < 95 ? 0 : r.nextInt(3) + 1;
    }

    static final class Glowing extends BakedModelWrapper<BakedModel> {
        final BakedModel[] over;

        Glowing(BakedModel base, BakedModel[] over) {
            super(base);
            this.over = over;
        }

        @Override
        public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
            // An immutable copy is stored so that a mutable position reused by the caller cannot
            // change after being captured.
            return data.derive().with(POS, pos.immutable()).build();
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction face, RandomSource random, ModelData data,
                RenderType layer) {
            var base = originalModel.getQuads(state, face, random, data, layer);
            var pos = data.get(POS);
            // Overlays are added only to the unculled (face == null) list, and only for the
            // translucent layer or a layer-agnostic request; a missing state or position, or the
            // setting being off, returns the base quads untouched.
            if (face != null || state == null || pos == null || layer != null && layer != RenderType.translucent()
                    || !WarpClientConfig.glowingTaint()) return base;
            List<BakedQuad> out = null;
            for (var side : Direction.values()) {
                if (!state.getValue(TaintFibresBlock.FACES.get(side))) continue;
                int n = overlay(pos.getX(), pos.getY(), pos.getZ(), side);
                if (n == 0) continue;
                // The base list is copied lazily, so it is never modified and the common
                // no-overlay case allocates nothing.
                if (out == null) out = new ArrayList<>(base);
                for (var quad : over[n - 1].getQuads(state, null, random, data, layer)) {
                    // Only the overlay quad facing away from the attached side is kept, e.g.
                    // fibres on the DOWN face (a floor) take the quad facing UP.
                    if (quad.getDirection() == side.getOpposite()) out.add(quad);
                }
            }
            return out == null ? base : out;
        }
    }
}

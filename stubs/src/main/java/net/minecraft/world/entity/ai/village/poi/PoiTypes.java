// Stand-in for net.minecraft.world.entity.ai.village.poi.PoiTypes (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public class PoiTypes {
    /** The registered point-of-interest type whose states include this one. */
    public static Optional<Holder<PoiType>> forState(BlockState state) {
        return BuiltInRegistries.POINT_OF_INTEREST_TYPE.holders()
                .filter(h -> h.value().is(state))
                .map(h -> (Holder<PoiType>) h)
                .findFirst();
    }

    public static boolean hasPoi(BlockState state) {
        return forState(state).isPresent();
    }
}

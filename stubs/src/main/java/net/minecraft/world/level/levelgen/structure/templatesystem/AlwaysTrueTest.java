// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.AlwaysTrueTest (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.MapCodec;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class AlwaysTrueTest extends RuleTest {
    public static final AlwaysTrueTest INSTANCE = new AlwaysTrueTest();
    public static final MapCodec<AlwaysTrueTest> CODEC = MapCodec.unit(() -> INSTANCE);

    @Override
    public boolean test(BlockState state, RandomSource random) {
        return true;
    }

    @Override
    public RuleTestType<?> getType() {
        return RuleTestType.ALWAYS_TRUE_TEST;
    }
}

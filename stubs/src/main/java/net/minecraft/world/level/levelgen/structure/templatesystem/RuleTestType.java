// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.RuleTestType (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft registers more rule test types, such as random and block-state matches; this stub has
 * only three.
 */
public interface RuleTestType<P extends RuleTest> {
    RuleTestType<AlwaysTrueTest> ALWAYS_TRUE_TEST = register("always_true", AlwaysTrueTest.CODEC);
    RuleTestType<BlockMatchTest> BLOCK_TEST = register("block_match", BlockMatchTest.CODEC);
    RuleTestType<TagMatchTest> TAG_TEST = register("tag_match", TagMatchTest.CODEC);

    MapCodec<P> codec();

    private static <P extends RuleTest> RuleTestType<P> register(String name, MapCodec<P> codec) {
        return Registry.register(BuiltInRegistries.RULE_TEST, ResourceLocation.withDefaultNamespace(name), () -> codec);
    }
}

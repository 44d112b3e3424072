// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.ProcessorRule (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Replaces a template block with {@code outputState} when the input test matches it and the location test the world block. */
public class ProcessorRule {
    public static final Codec<ProcessorRule> CODEC = RecordCodecBuilder.create(i -> i.group(
            RuleTest.CODEC.fieldOf("input_predicate").forGetter(r -> r.inputPredicate),
            RuleTest.CODEC.fieldOf("location_predicate").forGetter(r -> r.locPredicate),
            BlockState.CODEC.fieldOf("output_state").forGetter(r -> r.outputState)
    ).apply(i, ProcessorRule::new));

    public final RuleTest inputPredicate;
    public final RuleTest locPredicate;
    public final BlockState outputState;

    public ProcessorRule(RuleTest inputPredicate, RuleTest locPredicate, BlockState outputState) {
        this.inputPredicate = inputPredicate;
        this.locPredicate = locPredicate;
        this.outputState = outputState;
    }

    public boolean test(BlockState input, BlockState existing, RandomSource random) {
        return inputPredicate.test(input, random) && locPredicate.test(existing, random);
    }

    public BlockState getOutputState() {
        return outputState;
    }
}

// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.RuleProcessor (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/** Applies the first matching rule to each block. */
public class RuleProcessor extends StructureProcessor {
    public static final MapCodec<RuleProcessor> CODEC = ProcessorRule.CODEC.listOf().fieldOf("rules")
            .xmap(RuleProcessor::new, p -> p.rules);
    public final List<ProcessorRule> rules;

    public RuleProcessor(List<? extends ProcessorRule> rules) {
        this.rules = List.copyOf(rules);
    }

    @Override
    public StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos offset, BlockPos pos,
            StructureTemplate.StructureBlockInfo blockInfo, StructureTemplate.StructureBlockInfo relativeBlockInfo,
            StructurePlaceSettings settings) {
        // Minecraft seeds this random with Mth.getSeed of the position rather than the packed
        // long, and its rules also check a position predicate and may rewrite the block entity
        // data.
        RandomSource random = RandomSource.create(relativeBlockInfo.pos().asLong());
        BlockState existing = level.getBlockState(relativeBlockInfo.pos());
        for (ProcessorRule rule : rules) {
            if (rule.test(relativeBlockInfo.state(), existing, random)) {
                return new StructureTemplate.StructureBlockInfo(relativeBlockInfo.pos(), rule.getOutputState(),
                        relativeBlockInfo.nbt());
            }
        }
        return relativeBlockInfo;
    }

    @Override
    public StructureProcessorType<?> getType() {
        return StructureProcessorType.RULE;
    }
}

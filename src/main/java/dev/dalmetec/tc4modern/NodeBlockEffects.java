/*
 * Shared block setup and effects for node blocks: block properties, a centred selection shape, a
 * client-only break effect and server-only essence drops.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

final class NodeBlockEffects {
    private NodeBlockEffects() {}

    static BlockBehaviour.Properties properties() {
        // Hardness is 2 and resistance 200, with light level 8 for every state and no collision or
        // loot table. Sounds use the wool set at volume 0 and pitch 1.
        return BlockBehaviour.Properties.of()
                .strength(2F, 200F).lightLevel(s -> 8).noCollission().noOcclusion().noLootTable()
                .sound(new SoundType(0, 1, SoundEvents.WOOL_BREAK,
                        SoundEvents.WOOL_STEP, SoundEvents.WOOL_PLACE,
                        SoundEvents.WOOL_HIT, SoundEvents.WOOL_FALL));
    }

    /**
     * A 0.4-block cube centred in the block.
     */
    static final VoxelShape SHAPE = Shapes.box(0.3, 0.3, 0.3, 0.7, 0.7, 0.7);

    static void destroyed(Level level, BlockPos pos) {
        // Runs only on the client, where it plays the burst and the craftfail sound locally at the
        // block centre.
        if (!level.isClientSide) return;
        NodeClientEffects.burst(level, pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5);
        level.playLocalSound(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5,
                SoundEvent.createVariableRangeEvent(AlchemyContent.id("craftfail")), SoundSource.BLOCKS, 1F, 1F, false);
    }

    static void dropWispEssence(Level level, BlockPos pos, AspectList aspects) {
        // Runs only on the server, and a null aspect list drops nothing.
        if (level.isClientSide || aspects == null) return;
        for (Aspect aspect : aspects.getAspects()) {
            int amount = aspects.getAmount(aspect);
            if (amount < 5) continue;
            // Aspects below 5 drop nothing; the others drop amount/10 + 1 essences of 2 each. For
            // example, 5 gives 1, 10 gives 2 and 25 gives 3.
            for (int i = 0; i <= amount / 10; i++) {
                Block.popResource(level, pos, WispEssenceItem.of(aspect, 2));
            }
        }
    }
}

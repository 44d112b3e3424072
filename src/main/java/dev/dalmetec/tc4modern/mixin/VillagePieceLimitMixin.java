/*
 * Filters the shuffled template list during jigsaw placement. Pools with no VillagePoolElement
 * pass through unchanged. Otherwise each Placer rolls once whether wizard and banker pieces may
 * appear, then drops any type that is disallowed or already present in pieces.
 */
package dev.dalmetec.tc4modern.mixin;

import dev.dalmetec.tc4modern.VillagePoolElement;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Limits the wizard and banker village pieces: each placement randomly decides
 * whether each type may appear at all, and each type is placed at most once.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement$Placer")
public abstract class VillagePieceLimitMixin {
    @Shadow
    @Final
    private List<? super PoolElementStructurePiece> pieces;
    /**
     * -1 means not yet rolled. After the roll, 0 forbids the type and 1 allows it. The state lives
     * on the Placer instance, so each placement rolls afresh.
     */
    @Unique
    private int tc4modern$wizard = -1;
    @Unique
    private int tc4modern$banker = -1;

    /**
     * require = 2 makes mixin application fail unless both getShuffledTemplates calls in
     * tryPlacingChildren are redirected.
     */
    @Redirect(method = "tryPlacingChildren", require = 2,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/structure/pools/StructureTemplatePool;"
                            + "getShuffledTemplates(Lnet/minecraft/util/RandomSource;)Ljava/util/List;"))
    private List<StructurePoolElement> tc4modern$limit(StructureTemplatePool pool, RandomSource random) {
        var shuffled = pool.getShuffledTemplates(random);
        // Returning early before any extra random draw keeps the random sequence of unrelated
        // pools as vanilla would have it.
        if (shuffled.stream().noneMatch(e -> e instanceof VillagePoolElement)) return shuffled;
        if (tc4modern$wizard < 0) {
            // Decide once per placement whether each type may appear.
            tc4modern$wizard = random.nextInt(2);
            tc4modern$banker = random.nextInt(2);
        }
        // A type counts as full once any already-placed piece uses its element. This is what caps
        // each type at one placement.
        boolean wizardFull = pieces.stream().anyMatch(p ->
                p instanceof PoolElementStructurePiece piece
                        && piece.getElement() instanceof VillagePoolElement e
                        && e.wizardType());
        boolean bankerFull = pieces.stream().anyMatch(p ->
                p instanceof PoolElementStructurePiece piece
                        && piece.getElement() instanceof VillagePoolElement e
                        && !e.wizardType());
        // Non-village elements always stay. For example, with wizard rolled 1 and no wizard piece
        // placed yet, wizard elements stay; with banker rolled 0, banker elements are removed.
        return shuffled.stream().filter(p ->
                !(p instanceof VillagePoolElement e)
                        || (e.wizardType() ? tc4modern$wizard > 0 && !wizardFull
                        : tc4modern$banker > 0 && !bankerFull)).toList();
    }
}

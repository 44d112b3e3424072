/*
 * Watches client ticks and, once a world is loaded and the tc4modern.blockDumpOnly system property
 * is set, waits 40 ticks and then does one of two jobs before stopping the client. By default it
 * writes a tab-separated report with the sounds, hardness, tool tags, light, render shape and
 * particle sprite of each block in the tc4modern namespace. If tc4modern.iconDumpOnly is also set,
 * it instead lists research entries whose book icon has nothing to draw. The shared tick counter
 * makes this work run at most once.
 */
package dev.dalmetec.tc4modern;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchCategoryList;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.common.config.ConfigResearchData;

/**
Rendered-client sound and material/property probe for every tc4modern
block. It includes every possible blockstate when a block has at most eight
states, otherwise only the default state. Run it manually with
{@code -Dtc4modern.blockDumpOnly=true} after the world has loaded.
*/
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class BlockPropertyDump {
    /**
     * Counts only ticks that pass the property and world checks, so the 40-tick wait starts once
     * the player and level exist.
     */
    static int ticks;

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.blockDumpOnly"))
            return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null)
            return;
        // Pre-increment means the fortieth qualifying tick does the work, and every later tick
        // skips it because the counter has passed 40.
        if (++ticks != 40)
            return;
        if (Boolean.getBoolean("tc4modern.iconDumpOnly")) {
            // Loads research data so the category map has entries before it is walked.
            ConfigResearchData.init();
            int bad = 0;
            for (ResearchCategoryList cat :
                ResearchCategories.researchCategories.values()) {
                for (ResearchItem r : cat.research.values()) {
                    BasicsBookRecipes.Icon icon = BasicsBookRecipes.researchIcon(r.key);
                    // An icon counts as bad only when it exists and has an empty stack, no texture
                    // and no model; a null icon is not counted.
                    if (icon != null && icon.stack().isEmpty() && icon.texture() == null && icon.model() == null) {
                        bad++;
                        System.out.println("TC4_ICON EMPTY " + r.key);
                    }
                }
            }
            System.out.println("TC4_ICON done bad=" + bad);
            // Stopping here means the block dump never runs when the icon audit is chosen.
            mc.stop();
            return;
        }
        StringBuilder out = new StringBuilder();
        ClientLevel level = mc.level;
        // Every query that needs a position gets this fixed position; the state being probed is
        // passed in directly and is never placed in the world.
        var pos = BlockPos.ZERO;
        for (var block : BuiltInRegistries.BLOCK) {
            var id = BuiltInRegistries.BLOCK.getKey(block);
            if (!id.getNamespace().equals("tc4modern"))
                continue;
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                // Example: a block with 12 states writes only its default-state line, while a
                // block with 6 states writes all six.
                if (state != block.defaultBlockState() && block.getStateDefinition().getPossibleStates().size() > 8)
                    continue;
                var s = state.getSoundType(level, pos, null);
                String sprite;
                try {
                    // Wrapped so that a state whose particle sprite lookup throws is written as
                    // ERR and does not abort the whole dump.
                    sprite = mc.getBlockRenderer().getBlockModelShaper()
                        .getParticleIcon(state).contents().name().toString();
                } catch (Exception e) {
                    sprite = "ERR";
                }
                // Each line holds the block id, then for non-default states the bracketed property
                // list (the regex removes everything before the first '['), then tab-separated
                // groups for sound, block properties and particle sprite.
                out.append(id)
                    .append(state == block.defaultBlockState() ? "" : " "
                        + state.toString().replaceAll("^[^\\[]*", ""))
                    .append("\tbreak=").append(s.getBreakSound().getLocation())
                    .append(" step=").append(s.getStepSound().getLocation())
                    .append(" place=").append(s.getPlaceSound().getLocation())
                    .append(" hit=").append(s.getHitSound().getLocation())
                    .append(" fall=").append(s.getFallSound().getLocation())
                    .append(" vol=").append(s.getVolume())
                    .append(" pitch=").append(s.getPitch())
                    .append("\thard=").append(state.getDestroySpeed(level, pos))
                    .append(" res=").append(block.getExplosionResistance())
                    .append(" light=").append(state.getLightEmission())
                    .append(" tool=").append(state.requiresCorrectToolForDrops())
                    .append(" pick=").append(state.is(BlockTags.MINEABLE_WITH_PICKAXE))
                    .append(" axe=").append(state.is(BlockTags.MINEABLE_WITH_AXE))
                    .append(" shovel=").append(state.is(BlockTags.MINEABLE_WITH_SHOVEL))
                    .append(" hoe=").append(state.is(BlockTags.MINEABLE_WITH_HOE))
                    .append(" render=").append(state.getRenderShape())
                    .append("\tparticle=").append(sprite).append('\n');
            }
        }
        try {
            // Relative path, so the file lands in the process working directory and replaces any
            // earlier dump.
            Files.writeString(Path.of("block-dump.tsv"), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The count is the number of newline-separated lines; an empty dump still prints 1,
        // because splitting an empty string gives one element.
        System.out.println("TC4_BLOCK_DUMP done " + out.toString().split("\n").length);
        mc.stop();
    }
}

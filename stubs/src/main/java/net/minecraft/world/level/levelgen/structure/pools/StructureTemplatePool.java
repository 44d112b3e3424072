// Stand-in for net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A jigsaw template pool: elements with weights ({@code rawTemplates}), and the same elements repeated by weight
 * ({@code templates}), from which the jigsaw picks.
 */
public class StructureTemplatePool {
    public List<Pair<StructurePoolElement, Integer>> rawTemplates;
    public ObjectArrayList<StructurePoolElement> templates;
    public final Holder<StructureTemplatePool> fallback;
    public int maxSize = Integer.MIN_VALUE;

    public StructureTemplatePool(Holder<StructureTemplatePool> fallback, List<Pair<StructurePoolElement, Integer>> rawTemplates) {
        this.rawTemplates = rawTemplates;
        this.templates = new ObjectArrayList<>();
        for (Pair<StructurePoolElement, Integer> entry : rawTemplates) {
            for (int i = 0; i < entry.getSecond(); i++) templates.add(entry.getFirst());
        }
        this.fallback = fallback;
    }

    /** The tallest element's height (computed once). */
    public int getMaxSize(StructureTemplateManager manager) {
        if (maxSize == Integer.MIN_VALUE) {
            int max = 0;
            for (StructurePoolElement element : templates) {
                if (element instanceof EmptyPoolElement) continue;
                max = Math.max(max, element.getBoundingBox(manager, net.minecraft.core.BlockPos.ZERO, Rotation.NONE).getYSpan());
            }
            maxSize = max;
        }
        return maxSize;
    }

    public Holder<StructureTemplatePool> getFallback() {
        return fallback;
    }

    public StructurePoolElement getRandomTemplate(RandomSource random) {
        return templates.isEmpty() ? EmptyPoolElement.INSTANCE : templates.get(random.nextInt(templates.size()));
    }

    /** The weighted element list, shuffled. */
    public List<StructurePoolElement> getShuffledTemplates(RandomSource random) {
        List<StructurePoolElement> list = new ArrayList<>(templates);
        for (int i = list.size() - 1; i > 0; i--) java.util.Collections.swap(list, i, random.nextInt(i + 1));
        return list;
    }

    public int size() {
        return templates.size();
    }

    public enum Projection {
        TERRAIN_MATCHING("terrain_matching"), RIGID("rigid");

        /**
         * Unlike Minecraft's enum codec, which rejects an unknown name with an error result, this
         * one goes through byName, which also accepts constant names such as "RIGID" and throws
         * for anything else.
         */
        public static final Codec<Projection> CODEC = Codec.STRING.xmap(Projection::byName, Projection::getName);
        public final String name;

        Projection(String name) {
            this.name = name;
        }

        public static Projection byName(String name) {
            for (Projection p : values()) if (p.name.equals(name)) return p;
            return valueOf(name.toUpperCase(Locale.ROOT));
        }

        public String getName() {
            return name;
        }

        public String getSerializedName() {
            return name;
        }
    }
}

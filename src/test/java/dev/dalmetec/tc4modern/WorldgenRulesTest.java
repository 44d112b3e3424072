package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.Half;

import dev.dalmetec.tc4modern.api.AspectContainers;
import dev.dalmetec.tc4modern.api.TC4Addons;
import standin.Launcher;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/** The rules under the worldgen, compat, client and addon jobs: mappings, ranges, ordering and timing. */
class WorldgenRulesTest {
    /** Legacy ore-dictionary names turn into tags: fixed names, prefixed camel case, and unknown names refused. */
    @Test
    void legacyNamesMapToTags() {
        assertEquals("c:ores/copper", OreTagBridge.modern("oreCopper").toString());
        assertEquals("c:dyes/light_blue", OreTagBridge.modern("dyeLightBlue").toString());
        assertEquals("c:ingots/thaumium", OreTagBridge.modern("ingotThaumium").toString());
        assertEquals("minecraft:logs", OreTagBridge.modern("logWood").toString());
        assertEquals("c:storage_blocks/glowstone", OreTagBridge.modern("glowstone").toString());
        assertThrows(IllegalArgumentException.class, () -> OreTagBridge.modern("blockCopper"));
    }

    /** The Tainted Land band: a third of the humidity in the middle, whole ranges kept when too narrow or too wide a share. */
    @Test
    void taintBandSlices() {
        var cuts = TaintedLandContent.Region.slices(new Climate.Parameter(-1000, 1000), .3334);
        assertEquals(3, cuts.size());
        assertEquals(-334, cuts.get(1).min(), 1);
        assertEquals(334, cuts.get(1).max(), 1);
        assertEquals(-1000, cuts.get(0).min());
        assertEquals(1000, cuts.get(2).max());
        var narrow = new Climate.Parameter(5, 7);
        assertEquals(List.of(narrow), TaintedLandContent.Region.slices(narrow, .3334));
        var whole = new Climate.Parameter(-1000, 1000);
        assertEquals(List.of(whole), TaintedLandContent.Region.slices(whole, 1.0));
        var point = new Climate.ParameterPoint(whole, whole, whole, whole, Climate.Parameter.point(0), whole, 0);
        var parts = TaintedLandContent.Region.split(point);
        assertEquals(List.of(false, true, false), parts.stream().map(p -> p.getSecond()).toList());
    }

    /** The mound blueprint's legacy ids: stair metadata gives facing and half, a ladder only one metadata, others refused. */
    @Test
    void moundLegacyStates() {
        var stairs = MoundFeature.legacyState("stone_stairs", 6);
        assertEquals(Direction.SOUTH, stairs.getValue(StairBlock.FACING));
        assertEquals(Half.TOP, stairs.getValue(StairBlock.HALF));
        assertEquals(Direction.EAST, MoundFeature.legacyState("stone_stairs", 0).getValue(StairBlock.FACING));
        assertEquals(Half.BOTTOM, MoundFeature.legacyState("stone_stairs", 3).getValue(StairBlock.HALF));
        assertThrows(IllegalArgumentException.class, () -> MoundFeature.legacyState("ladder", 2));
        assertThrows(IllegalArgumentException.class, () -> MoundFeature.legacyState("bedrock", 0));
        assertFalse(MoundFeature.BLUEPRINT.isEmpty());
    }

    /** Shard ore variants follow depth: the deep three (fire, earth, entropy) win low down, the high three up top. */
    @Test
    void shardVariantsFollowDepth() {
        RandomSource random = RandomSource.create(42);
        int[] deep = new int[2];
        for (int i = 0; i < 2000; i++) {
            for (int j = 0; j < 2; j++) {
                int variant = ShardOreFeature.depthVariant(random, j);
                assertTrue(variant >= 0 && variant < 6);
                if (variant % 2 == 1) deep[j]++;
            }
        }
        assertTrue(deep[0] > 1500 && deep[1] < 500, "deep share at the bottom and the top: " + deep[0] + ", " + deep[1]);
    }

    /** Notifications: the first into an empty queue lasts half a delay longer; later ones wait their turn; the delay has a floor. */
    @Test
    void notificationTiming() {
        var queue = new NotificationQueue(() -> 1000);
        queue.add("a", 0);
        queue.add("b", 0);
        var now = queue.update(0);
        assertEquals(1500, now.get(0).expire());
        assertEquals(250, now.get(0).created());
        assertEquals(1000, now.get(1).expire());
        now = queue.update(900);
        assertEquals(1900, now.get(1).expire(), "pushed back while not at the head");
        now = queue.update(1600);
        assertEquals(List.of("b"), now.stream().map(NotificationQueue.Entry::text).toList());
        assertEquals(4, new NotificationQueue(() -> 0).delay());
        assertEquals(-36, ResearchPopup.slide(0));
        assertEquals(-2, ResearchPopup.slide(0.0625));
        assertEquals(0, ResearchPopup.slide(0.5));
        assertEquals(-36, ResearchPopup.slide(1));
    }

    /**
     * Addon registries: providers answer in order and an empty answer passes on; an icon alias is not followed twice; a
     * holder without a wand passes on; the first container lookup to claim a tile wins; ingredient markers are single.
     */
    @Test
    void addonRegistriesOrder() {
        var stack = new ItemStack(Items.EGG);
        TC4Addons.registerAspectProvider((s, level) -> s.is(Items.EGG) ? new AspectList() : null);
        TC4Addons.registerAspectProvider((s, level) -> s.is(Items.EGG) ? new AspectList().add(Aspect.LIFE, 2) : null);
        TC4Addons.registerAspectProvider((s, level) -> s.is(Items.EGG) ? new AspectList().add(Aspect.DEATH, 9) : null);
        assertEquals(2, TC4Addons.provided(stack, null).getAmount(Aspect.LIFE));

        TC4Addons.registerResearchIconAlias("RULES_A", "RULES_B");
        TC4Addons.registerResearchIconAlias("RULES_B", "RULES_C");
        assertEquals("RULES_B", TC4Addons.researchIconKey("RULES_A"));
        assertEquals("RULES_X", TC4Addons.researchIconKey("RULES_X"));

        TC4Addons.registerWandHolder(tile -> ItemStack.EMPTY);
        assertNull(TC4Addons.heldWand(null));

        AspectContainers.Container first = new Probe(), second = new Probe();
        AspectContainers.register(tile -> tile == null ? null : first);
        AspectContainers.register(tile -> tile == null ? null : second);
        var tile = new BlockEntity(null, BlockPos.ZERO, null) {
        };
        assertSame(first, AspectContainers.find(tile));

        var marked = TC4Addons.tagIngredient(stack.copyWithCount(5), ResourceLocation.parse("c:eggs"));
        assertEquals(1, marked.getCount());
        assertEquals("c:eggs", NoteData.tag(marked).getString("TC4IngredientTag"));
        assertTrue(NoteData.tag(stack).isEmpty(), "the shown stack is left as it was");
    }

    /** A container that holds nothing. */
    static final class Probe implements AspectContainers.Container {
        public AspectList getAspects() {
            return new AspectList();
        }

        public int capacity() {
            return 0;
        }

        public boolean canExtract() {
            return false;
        }

        public boolean canInject() {
            return false;
        }

        public boolean accepts(Aspect aspect) {
            return false;
        }

        public boolean take(Aspect aspect, int amount) {
            return false;
        }

        public int add(Aspect aspect, int amount) {
            return amount;
        }
    }

    /** Retrogen queues a saved chunk only when it lacks the current key and some regeneration switch is on. */
    @Test
    void retrogenNeedsKeyAndSwitch() {
        Launcher.start(false);
        CompoundTag stamped = new CompoundTag();
        CompoundTag tc = new CompoundTag();
        tc.putBoolean("rules", true);
        stamped.put("Thaumcraft", tc);
        assertFalse(Retrogen.needsRegen(new CompoundTag()), "every switch off");
        try {
            WorldgenConfig.REGEN_KEY.set("rules");
            WorldgenConfig.REGEN_AMBER.set(true);
            assertTrue(Retrogen.needsRegen(new CompoundTag()));
            assertFalse(Retrogen.needsRegen(stamped), "already has the key");
            WorldgenConfig.REGENERATING.set(true);
            assertTrue(WorldgenConfig.amber() && !WorldgenConfig.cinnabar() && !WorldgenConfig.structures(), "only switched-on generators rerun");
        } finally {
            WorldgenConfig.REGENERATING.set(false);
            WorldgenConfig.REGEN_KEY.set("DEFAULT");
            WorldgenConfig.REGEN_AMBER.set(false);
        }
    }
}

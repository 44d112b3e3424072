/*
 * Client-side effects for champion mobs. During client setup it stores show in Champions.visual.
 * Each call to that hook reads the mob's champion type from Champions.type, rolls a chance
 * specific to that type, and requests one effect at a random point inside the mob's bounding box.
 * Most types go through generic to FociFx.generic; type 0 adds a ChampionSpark and type 12 hands
 * off to SporeSplooshParticle. The same client-only subscriber also tints each primal ring item
 * with its aspect's color.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

import thaumcraft.api.aspects.Aspect;

/**
 * Champion mob visuals. Spawns particle FX per champion type and installs
 * {@link Champions#visual} during client setup so the rendering stays client-only.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ChampionClient {
    /**
     * Running count of effect requests. It goes up once per call to generic or spark and once per
     * type-12 spore burst, and nothing in this class resets it.
     */
    public static int particles;

    /**
     * The class subscribes with Dist.CLIENT, so this assignment of the rendering hook happens only
     * on the physical client.
     */
    @SubscribeEvent
    static void setup(FMLClientSetupEvent e) {
        Champions.visual = ChampionClient::show;
    }

    /**
     * Emits at most one effect per call. Types outside 0 to 12 fall to the empty default and emit
     * nothing. Each case picks a random offset from the box's min corner: across the width on x
     * and z, and up the height on y. For example, a box 0.6 wide and 1.95 tall gives x in [minX,
     * minX+0.6) and y in [minY, minY+1.95).
     */
    static void show(Mob boss) {
        switch (Champions.type(boss)) {
            case 0 -> {
                // This coin flip exits on half of all calls. Most other types use the same gate.
                if (boss.getRandom().nextBoolean()) {
                    return;
                }
                float w = boss.getRandom().nextFloat() * boss.getBbWidth();
                float d = boss.getRandom().nextFloat() * boss.getBbWidth();
                // Type 0 keeps sparks in the lower third of the box: for a height of 1.95, h stays
                // below 0.65.
                float h = boss.getRandom().nextFloat() * boss.getBbHeight() / 3.0F;
                // Spark color has red in (0.2, 0.3], no green, and blue in [0.8, 1.0).
                spark(boss.getBoundingBox().minX + w, boss.getBoundingBox().minY + h,
                        boss.getBoundingBox().minZ + d, 0.3F - boss.getRandom().nextFloat() * 0.1F, 0.0F,
                        0.8F + boss.getRandom().nextFloat() * 0.2F);
            }
            case 1 -> {
                if (boss.getRandom().nextBoolean()) {
                    return;
                }
                float w = boss.getRandom().nextFloat() * boss.getBbWidth();
                float d = boss.getRandom().nextFloat() * boss.getBbWidth();
                float h = boss.getRandom().nextFloat() * boss.getBbHeight();
                // p is one of 176, 179, 182 or 185, chosen uniformly in steps of 3, and is passed
                // as the start argument.
                int p = 176 + boss.getRandom().nextInt(4) * 3;
                generic(boss.getBoundingBox().minX + w, boss.getBoundingBox().minY + h, boss.getBoundingBox().minZ + d,
                        0.0, 0.0, 0.0, 0.5F + boss.getRandom().nextFloat() * 0.2F,
                        0.1F + boss.getRandom().nextFloat() * 0.2F, 0.1F + boss.getRandom().nextFloat() * 0.2F, 0.7F,
                        false, p, 3, 1, 3, 0, 1.2F + boss.getRandom().nextFloat() * 0.3F);
            }
            case 2 -> {
                // Only a roll of nextInt(4) == 0 continues, so type 2 emits on about one call in
                // four.
                if (boss.getRandom().nextInt(4) != 0) {
                    return;
                }
                float w = boss.getRandom().nextFloat() * boss.getBbWidth();
                float d = boss.getRandom().nextFloat() * boss.getBbWidth();
                float h = boss.getRandom().nextFloat() * boss.getBbHeight();
                generic(boss.getBoundingBox().minX + w, boss.getBoundingBox().minY + h, boss.getBoundingBox().minZ + d,
                        0.0, 0.0, 0.0, 0.9F, 0.9F, 0.9F + boss.getRandom().nextFloat() * 0.1F, 0.7F, false, 112, 9, 1,
                        5 + boss.getRandom().nextInt(4), 0, 0.6F + boss.getRandom().nextFloat() * 0.2F);
            }
            case 3 -> {
                // Continues only when the roll is at most 0.3, which is about 30% of calls.
                if (boss.getRandom().nextFloat() > 0.3F) {
                    return;
                }
                float w = boss.getRandom().nextFloat() * boss.getBbWidth();
                float d = boss.getRandom().nextFloat() * boss.getBbWidth();
                float h = boss.getRandom().nextFloat() * boss.getBbHeight();
                int p = 176 + boss.getRandom().nextInt(4) * 3;
                generic(boss.getBoundingBox().minX + w, boss.getBoundingBox().minY + h, boss.getBoundingBox().minZ + d,
                        0.0, 0.0, 0.0, 0.8F + boss.getRandom().nextFloat() * 0.2F,
                        0.8F + boss.getRandom().nextFloat() * 0.2F, 0.8F + boss.getRandom().nextFloat() * 0.2F, 0.7F,
                        false, p, 3, 1, 4 + boss.getRandom().nextInt(3), 0, 1.0F + boss.getRandom().nextFloat() * 0.3F);
            }
            case 4 -> {
                if (boss.getRandom().nextBoolean()) {
                    return;
                }
                float w = boss.getRandom().nextFloat() * boss.getBbWidth();
                float d = boss.getRandom().nextFloat() * boss.getBbWidth();
                float h = boss.getRandom().nextFloat() * boss.getBbHeight();
                // Type 4 drifts slightly downward with my = -0.02 and uses dark colors, each
                // channel below 0.2.
                generic(boss.getBoundingBox().minX + w, boss.getBoundingBox().minY + h, boss.getBoundingBox().minZ + d,
                        0.0, -0.02, 0.0, boss.getRandom().nextFloat() * 0.2F, boss.getRandom().nextFloat() * 0.2F,
                        boss.getRandom().nextFloat() * 0.2F, 0.8F, false, 160, 10, 1,
                        8 + boss.getRandom().nextInt(4), 0, 0.6F + boss.getRandom().nextFloat() * 0.4F);
            }
            case 5 -> {
                if (boss.getRandom().nextBoolean()) {
                    return;
                }
                float w = boss.getRandom().nextFloat() * boss.getBbWidth();
                float d = boss.getRandom().nextFloat() * boss.getBbWidth();
                float h = boss.getRandom().nextFloat() * boss.getBbHeight();
                generic(boss.getBoundingBox().minX + w, boss.getBoundingBox().minY + h, boss.getBoundingBox().minZ + d,
                        0.0, 0.0, 0.0, 0.5F + boss.getRandom().nextFloat() * 0.1F,
                        0.5F + boss.getRandom().nextFloat() * 0.1F, 0.5F + boss.getRandom().nextFloat() * 0.1F, 0.6F,
                        true, 21, 4, 1, 4 + boss.getRandom().nextInt(4), 0, 0.8F + boss.getRandom().nextFloat() * 0.3F);
            }
            case 6 -> {
                if (boss.getRandom().nextBoolean()) {
                    return;
                }
                float w = boss.getRandom().nextFloat() * boss.getBbWidth();
                float d = boss.getRandom().nextFloat() * boss.getBbWidth();
                float h = boss.getRandom().nextFloat() * boss.getBbHeight();
                generic(boss.getBoundingBox().minX + w, boss.getBoundingBox().minY + h, boss.getBoundingBox().minZ + d,
                        0.0, 0.0, 0.0, 0.8F + boss.getRandom().nextFloat() * 0.2F, 0.0F,
                        0.9F + boss.getRandom().nextFloat() * 0.1F, 0.7F, true, 72, 8, 1,
                        10 + boss.getRandom().nextInt(4), 0, 0.6F + boss.getRandom().nextFloat() * 0.4F);
            }
            case 7 -> {
                if (boss.getRandom().nextBoolean()) {
                    return;
                }
                float w = boss.getRandom().nextFloat() * boss.getBbWidth();
                float d = boss.getRandom().nextFloat() * boss.getBbWidth();
                float h = boss.getRandom().nextFloat() * boss.getBbHeight();
                // Type 7 drifts upward with my = 0.03 in a mostly green tint.
                generic(boss.getBoundingBox().minX + w, boss.getBoundingBox().minY + h, boss.getBoundingBox().minZ + d,
                        0.0, 0.03, 0.0, 0.1F + boss.getRandom().nextFloat() * 0.1F,
                        0.8F + boss.getRandom().nextFloat() * 0.2F, 0.1F + boss.getRandom().nextFloat() * 0.1F, 0.9F,
                        true, 21, 4, 1, 4 + boss.getRandom().nextInt(4), 0, 0.5F + boss.getRandom().nextFloat() * 0.2F);
            }
            case 8 -> {
                // Type 8 has no chance gate, so it emits on every call.
                float w = boss.getRandom().nextFloat() * boss.getBbWidth();
                float d = boss.getRandom().nextFloat() * boss.getBbWidth();
                float h = boss.getRandom().nextFloat() * boss.getBbHeight();
                generic(boss.getBoundingBox().minX + w, boss.getBoundingBox().minY + h, boss.getBoundingBox().minZ + d,
                        0.0, 0.03, 0.0, 0.9F + boss.getRandom().nextFloat() * 0.1F, 1.0F, 1.0F, 0.7F, false, 160, 10, 1,
                        8 + boss.getRandom().nextInt(4), 0, 0.7F + boss.getRandom().nextFloat() * 0.2F);
            }
            case 9 -> {
                if (boss.getRandom().nextBoolean()) {
                    return;
                }
                float w = boss.getRandom().nextFloat() * boss.getBbWidth();
                float d = boss.getRandom().nextFloat() * boss.getBbWidth();
                float h = boss.getRandom().nextFloat() * boss.getBbHeight();
                // Type 9 is the only case here that passes an inc of 2; all the others pass 1.
                generic(boss.getBoundingBox().minX + w, boss.getBoundingBox().minY + h, boss.getBoundingBox().minZ + d,
                        0.0, -0.02, 0.0, 0.2F, 0.6F + boss.getRandom().nextFloat() * 0.1F,
                        0.2F + boss.getRandom().nextFloat() * 0.1F, 0.5F, false, 1, 4, 2,
                        5 + boss.getRandom().nextInt(4), 0, 0.9F + boss.getRandom().nextFloat() * 0.3F);
            }
            case 10 -> {
                if (boss.getRandom().nextBoolean()) {
                    return;
                }
                float w = boss.getRandom().nextFloat() * boss.getBbWidth();
                float d = boss.getRandom().nextFloat() * boss.getBbWidth();
                float h = boss.getRandom().nextFloat() * boss.getBbHeight();
                generic(boss.getBoundingBox().minX + w, boss.getBoundingBox().minY + h, boss.getBoundingBox().minZ + d,
                        0.0, 0.02, 0.0, 0.2F, 0.6F + boss.getRandom().nextFloat() * 0.1F,
                        0.2F + boss.getRandom().nextFloat() * 0.1F, 0.7F, false, 147, 4, 1,
                        8 + boss.getRandom().nextInt(4), 0, 0.5F + boss.getRandom().nextFloat() * 0.2F);
            }
            case 11 -> {
                // Continues only when the roll is at most 0.2, about one call in five.
                if (boss.getRandom().nextFloat() > 0.2F) {
                    return;
                }
                float w = boss.getRandom().nextFloat() * boss.getBbWidth();
                float d = boss.getRandom().nextFloat() * boss.getBbWidth();
                float h = boss.getRandom().nextFloat() * boss.getBbHeight();
                generic(boss.getBoundingBox().minX + w, boss.getBoundingBox().minY + h, boss.getBoundingBox().minZ + d,
                        0.0, 0.0, 0.0, 0.9F + boss.getRandom().nextFloat() * 0.1F, 0.0F, 0.0F, 0.9F, false, 147, 4, 1,
                        8 + boss.getRandom().nextInt(4), 0, 0.5F + boss.getRandom().nextFloat() * 0.2F);
            }
            // Type 12 bypasses generic, so it increments particles itself before passing the mob
            // to SporeSplooshParticle.infested. This happens on about half of calls.
            case 12 -> {
                if (boss.getRandom().nextBoolean()) {
                    particles++;
                    SporeSplooshParticle.infested(boss);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Counts the request, then forwards every argument unchanged to FociFx.generic. Every caller
     * in this class passes zero x and z motion and a delay of 0.
     */
    static void generic(double x, double y, double z, double mx, double my, double mz, float r, float g, float b,
            float alpha, boolean loop, int start, int num, int inc, int age, int delay, float scale) {
        particles++;
        FociFx.generic(x, y, z, mx, my, mz, r, g, b, alpha, loop, start, num, inc, age, delay, scale);
    }

    /**
     * Counts the request and adds a ChampionSpark directly to the client particle engine. It needs
     * a loaded client level, because the spark's constructor reads Minecraft's current level.
     */
    static void spark(double x, double y, double z, float r, float g, float b) {
        particles++;
        Minecraft.getInstance().particleEngine.add(new ChampionSpark(x, y, z, r, g, b));
    }

    /**
     * For each primal aspect, looks up the item registered as primal_ring_ plus the aspect's tag
     * and gives it an item color handler.
     */
    @SubscribeEvent
    static void colors(RegisterColorHandlersEvent.Item e) {
        for (Aspect aspect : Aspect.getPrimalAspects()) {
            Item item = BuiltInRegistries.ITEM.get(AlchemyContent.id("primal_ring_" + aspect.getTag()));
            // OR-ing with 0xFF000000 forces full alpha onto the aspect's RGB color. The same color
            // is returned for every tint index, so all tinted layers of the ring share it.
            e.register((stack, tintIndex) -> 0xFF000000 | aspect.getColor(), item);
        }
    }
}

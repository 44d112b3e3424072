/*
 * Turns a node's aspects, type, modifier and viewer distance into an ordered list of sprite
 * layers: one per aspect, then a core layer. Alpha fades linearly with distance and is scaled by
 * the modifier; frame and angle animate from the nanosecond clock and the pulse from ticks.
 */
package thaumcraft.common.lib.vis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.nodes.NodeModifier;
import thaumcraft.api.nodes.NodeType;

public final class NodeVisuals {


    public record Layer(float scale, float angle, float alpha, int strip, int frame, int color, boolean additive) {
    }


    public static List<Layer> layers(long nanos, int x, int ticks, double distance, double viewDistance, boolean visible, AspectList aspects, NodeType type, NodeModifier modifier) {
        List<Layer> result = new ArrayList<>();
        // Frame cycles through 0 to 31 every 40 ms, with x shifting the phase.
        int frame = (int) ((nanos / 40000000L + x) % 32L);
        // Empty or hidden nodes draw one faint white core regardless of distance; nodes past
        // viewDistance draw nothing.
        if (aspects.size() == 0 || !visible) {
            result.add(new Layer(0.5F, 0.0F, 0.1F, 1, frame, 16777215, true));
            return result;
        }
        if (distance > viewDistance) {
            return result;
        }
        // 1 at the viewer and 0 at viewDistance; FADING then multiplies it by a factor swinging
        // between 0.08 and 0.58.
        float alpha = (float) ((viewDistance - distance) / viewDistance);
        if (modifier != null) {
            switch (modifier) {
                case BRIGHT -> alpha *= 1.5F;
                case PALE -> alpha *= 0.66F;
                case FADING -> alpha *= Mth.sin(ticks / 3.0F) * 0.25F + 0.33F;
                default -> { }
            }
        }
        long time = nanos / 5000000L;
        int count = 0;
        float average = 0.0F;
        // the last aspect's angle carries over to the core layer
        float angle = 0.0F;
        for (Aspect aspect : aspects.getAspects()) {
            // Blend 771 aspects get 1.5 times alpha and a non-additive layer; the boost is undone
            // after the layer so it does not build up.
            if (aspect.getBlend() == 771) {
                alpha *= 1.5F;
            }
            average += aspects.getAmount(aspect);
            float scale = Mth.sin(ticks / (14.0F - count)) * 0.25F + 0.5F;
            // The pulse ranges from 0.25 to 0.75; amount 50 at pulse 0.5 gives 0.2 + 0.5 = 0.7.
            scale = 0.2F + scale * (aspects.getAmount(aspect) / 50.0F);
            // One turn per 5000 + 500 * count steps of 5 ms: the first aspect turns every 25 s,
            // each later one 2.5 s slower.
            angle = (time % (5000 + 500 * count) / (5000.0F + 500 * count)) * 3.1415927F * 2.0F;
            // Per-aspect alpha is split once there are more than two aspects, e.g. four aspects
            // halve it.
            result.add(new Layer(scale, angle, alpha / Math.max(1.0F, aspects.size() / 2.0F), 0, frame, aspect.getColor(), aspect.getBlend() != 771));
            count++;
            if (aspect.getBlend() == 771) {
                alpha /= 1.5F;
            }
        }
        // average holds the sum here, so this is 0.1 plus the mean amount over 150, e.g. mean 30
        // gives 0.3.
        float scale = 0.1F + average / aspects.size() / 150.0F;
        int strip = 1;
        boolean additive = true;
        // UNSTABLE stops the core rotating, DARK and TAINTED draw it non-additively, and HUNGRY
        // shrinks it by a quarter.
        switch (type) {
            case UNSTABLE -> {
                strip = 6;
                angle = 0.0F;
            }
            case DARK -> {
                strip = 2;
                additive = false;
            }
            case TAINTED -> {
                strip = 5;
                additive = false;
            }
            case PURE -> strip = 4;
            case HUNGRY -> {
                strip = 3;
                scale *= 0.75F;
            }
            default -> { }
        }
        result.add(new Layer(scale, angle, alpha, strip, frame, 16777215, additive));
        return result;
    }
}

/*
 * Draws the stabilizer and converter devices from one OBJ mesh and computes the counters that
 * drive how far their pistons extend and how strongly they glow. The shorter render overload
 * forwards with the inventory flag set to false. render pushes one pose, orients the whole mesh,
 * draws the "lock" part and then four rotated "piston" copies, each drawn as a base pass and a
 * tinted glow pass. stabilizerCount and converterCount move a counter one step per call, either
 * toward a cap or back to zero.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public final class NodeDeviceVisuals {
    private final ObjParts mesh = new ObjParts(ResourceLocation.fromNamespaceAndPath("tc4modern", "models/node_stabilizer.obj"));

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("tc4modern", "textures/models/" + name + ".png");
    }

    /**
     * The result is passed as the light value of a glow pass. Amount 0 gives 50, and amount 1
     * gives 50 + 170 × (0.8 to 1.0), so between 186 and 220 as the sine term swings with time.
     */
    private static int brightness(float amount, float time) {
        return 50 + (int) (170 * (amount * ((float) Math.sin(time / 3) * 0.1f + 0.9f)));
    }

    public void render(boolean converter, int amount, int converterType, float ticks, PoseStack poses,
                       MultiBufferSource buffers, int light, int overlay) {
        render(converter, amount, converterType, ticks, poses, buffers, light, overlay, false);
    }

    public void render(boolean converter, int amount, int converterType, float ticks, PoseStack poses,
                       MultiBufferSource buffers, int light, int overlay, boolean inventory) {
        var key = converter ? "node_converter" : "node_stabilizer";
        var base = texture(key);
        var glow = texture(key + "_over");
        // The converter caps amount at 50 and divides by 137, so the piston offset tops out near
        // 0.365. The stabilizer divides by 100, so 37, the stabilizerCount cap, gives 0.37.
        var amountFactor = converter ? Math.min(50, amount) / 137f : amount / 100f;
        // These are opaque ARGB tints. Converter types 2 and 1 each get their own colour and any
        // other converter type gets a third. A stabilizer with type 2 is red-tinted and every
        // other stabilizer is white.
        var glowColor = converter
            ? (converterType == 2 ? 0xFFFF004C : converterType == 1 ? 0xFFFF9919 : 0xFF7FFF7F)
            : (converterType == 2 ? 0xFFFF3333 : 0xFFFFFFFF);

        poses.pushPose();
        // The converter is lifted one block and turned +90° about X, while the stabilizer stays at
        // the base and turns −90°, so the two meshes face opposite ways.
        poses.translate(.5, converter ? 1 : 0, .5);
        poses.mulPose(Axis.XP.rotationDegrees(converter ? 90 : -90));
        mesh.render("lock", base, poses, buffers, light, overlay, 0xFFFFFFFF);
        if (converter) {
            // Only the converter draws a glow over the lock. In inventory the glow uses the given
            // light instead of the time-pulsed brightness.
            mesh.render("lock", glow, poses, buffers, inventory
                    ? light : brightness(amountFactor * 2.5f, ticks),
                overlay, glowColor);
        }
        // Each piston is turned a further 90° × i about Z and 45° about Y, then pushed out along Z
        // by amountFactor, so all four extend together as the amount grows.
        for (var i = 0; i < 4; i++) {
            poses.pushPose();
            poses.mulPose(Axis.ZP.rotationDegrees(90 * i));
            poses.mulPose(Axis.YP.rotationDegrees(45));
            var activePiston = amountFactor;
            poses.translate(0, 0, activePiston);
            mesh.render("piston", base, poses, buffers, light, overlay, 0xFFFFFFFF);
            // The stabilizer glow uses amount/37, which reaches 1 at its counter cap. The i*5 time
            // offset staggers the pulse from piston to piston.
            mesh.render("piston", glow, poses, buffers, inventory
                    ? light : brightness(converter ? activePiston * 2.5f : amount / 37f, ticks + i * 5),
                overlay, glowColor);
            poses.popPose();
        }
        poses.popPose();
    }

    /**
     * The counter rises by one toward 37 while a node is present and there is no power. Otherwise
     * it falls by one toward 0.
     */
    public static int stabilizerCount(int current, boolean node, boolean powered) {
        if (node && !powered) {
            if (current < 37) current++;
        } else if (current > 0) {
            current--;
        }
        return current;
    }

    /**
     * The counter rises toward 1000 while type is nonzero and powered, and otherwise falls toward
     * 0. The final min also clamps a starting value above 1000, for example 1500 returns 1000.
     */
    public static int converterCount(int current, int type, boolean powered) {
        if (type != 0 && powered) {
            if (current < 1000) current++;
        } else if (current > 0) {
            current--;
        }
        return Math.min(current, 1000);
    }
}

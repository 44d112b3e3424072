/*
 * Keeps the client-side state behind the sinister stone: a timestamped cache of sighted dark nodes
 * and one static active flag. Client setup connects SinisterStone's nodeSeen and update hooks to
 * this class and registers an "active" item property that reads the flag, so the held model
 * switches textures. update sets the flag when any cached node in the viewer's dimension lies
 * inside its view cone, and it drops entries older than 10 seconds.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT, modid = "tc4modern")
final class SinisterStoneClient {
    /**
     * The key includes the dimension, so the same coordinates in two dimensions are separate
     * entries.
     */
    record Node(ResourceKey<Level> dimension, BlockPos pos) {
    }

    // Last time each dark node was seen; entries older than 10 seconds are removed.
    static final Map<Node, Long> NODES = new HashMap<>();
    static boolean active;

    @SubscribeEvent
    static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // pos.immutable() keeps a mutable position passed in from changing the key after it is
            // stored in the hash map.
            SinisterStone.nodeSeen = (level, pos) -> NODES.put(new Node(level.dimension(), pos.immutable()),
                System.currentTimeMillis());
            SinisterStone.update = SinisterStoneClient::update;
            ItemProperties.register(SinisterStone.ITEM.get(), AlchemyContent.id("active"),
                (stack, level, entity, seed) -> active ? 1 : 0);
        });
    }

    /**
     * Dividing the dot product by the distance gives the cosine of the angle off the look vector,
     * which must exceed cos(0.33) ≈ 0.946; the dot product is the distance projected along the
     * unit look vector, which must stay below 256; a zero distance gives NaN and fails.
     */
    static boolean withinCone(Entity viewer, BlockPos pos) {
        Vec3 relative = pos.getCenter().subtract(viewer.getEyePosition());
        double dot = relative.dot(viewer.getLookAngle());
        return dot / relative.length() > Math.cos(.33F) && dot < 256;
    }

    static void update(Entity entity) {
        ArrayList<Node> expired = new ArrayList<>();
        active = false;
        long now = System.currentTimeMillis();
        for (Map.Entry<Node, Long> entry : NODES.entrySet()) {
            Node node = entry.getKey();
            // Because of the break below, entries after the first match are not checked for expiry
            // on that pass.
            if (entry.getValue() < now - 10_000) expired.add(node); // still counts for this update
            if (node.dimension().equals(entity.level().dimension()) && withinCone(entity, node.pos())) {
                active = true;
                break;
            }
        }
        // Removed after the loop, since removing during iteration over entrySet would throw
        // ConcurrentModificationException.
        for (Node node : expired) NODES.remove(node);
    }
}

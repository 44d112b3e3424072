/*
 * Lets one aura node steal vis from a weaker aura node nearby and tells nearby clients to draw the
 * strike. discharge takes the attacker's block entity and a random source. It returns true only
 * when one unit of vis has been taken from the victim; the victim's regeneration is then delayed,
 * the victim is marked changed and a Zap is sent. payloads registers Zap as a server-to-client
 * payload whose handler runs NodeClientEffects.predation on the client's main thread. discharge
 * reads the random source in a fixed order: six offset draws, the pale skip, the aspect pick, then
 * the growth rolls.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.nodes.NodeModifier;
import thaumcraft.api.nodes.NodeType;
import thaumcraft.common.lib.vis.NodeReservoir;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class NodePredation {
    private NodePredation() {}

    @SubscribeEvent
    static void payloads(RegisterPayloadHandlersEvent event) {
        // In the Zap, from is the victim and to is the attacker; enqueueWork makes the effect run
        // on the client's main thread rather than the network thread.
        event.registrar("tc4-node-predation-1")
                .playToClient(
                        Zap.TYPE,
                        Zap.CODEC,
                        (Zap payload, IPayloadContext context) -> context.enqueueWork(
                                () -> NodeClientEffects.predation(payload.from(), payload.to())
                        )
                );
    }

    static boolean discharge(AuraNodeEntity node, RandomSource random) {
        Level level = node.getLevel();
        NodeReservoir source = node.reservoir;
        // The attacker must still be an aura node block. Lock 1 stops it from attacking while lock
        // 2 does not, and fading nodes never attack.
        if (!node.getBlockState().is((Block) TC4Modern.AURA_NODE.get())
                || source.lock == 1
                || source.modifier == NodeModifier.FADING) {
            return false;
        }

        // Hungry and bright nodes strike every tick, pale ones every third, the rest every second
        boolean shiny = node.nodeType == NodeType.HUNGRY || source.modifier == NodeModifier.BRIGHT;
        // A null modifier gives 2 before shiny is checked, so a hungry node with no modifier still
        // waits for every second tick. A pale node at count 3 passes, since 3 % 3 == 0.
        int interval = source.modifier == null ? 2 : shiny ? 1 : source.modifier == NodeModifier.PALE ? 3 : 2;
        if (source.count % interval != 0) {
            return false;
        }

        // Each axis is the difference of two draws in 0..4, so the range is -4..4, weighted toward
        // 0. All six draws happen before the pale and zero-offset checks, so every attempt reads
        // the random source the same number of times.
        int x = random.nextInt(5) - random.nextInt(5);
        int y = random.nextInt(5) - random.nextInt(5);
        int z = random.nextInt(5) - random.nextInt(5);
        if (source.modifier == NodeModifier.PALE && random.nextBoolean()) {
            return false;
        }
        if (x == 0 && y == 0 && z == 0) {
            return false;
        }

        BlockPos pos = node.getBlockPos().offset(x, y, z);
        // hasChunkAt keeps the probe out of unloaded chunks. The target must be both the aura node
        // block and an AuraNodeEntity.
        if (!level.hasChunkAt(pos)
                || !level.getBlockState(pos).is((Block) TC4Modern.AURA_NODE.get())
                || !(level.getBlockEntity(pos) instanceof AuraNodeEntity victim)) {
            return false;
        }

        NodeReservoir target = victim.reservoir;
        // Any positive lock shields the victim, unlike the attacker-side check.
        if (target.lock > 0) {
            return false;
        }

        // Strength is the integer mean of current and base vis totals. An attacker at 91 of 100
        // scores 95, and a victim at 9 of 10 scores 9. The victim must be strictly weaker and must
        // hold some vis.
        int targetAverage =
                (target.aspects.visSize() + target.aspectsBase.visSize()) / 2;
        int sourceAverage =
                (source.aspects.visSize() + source.aspectsBase.visSize()) / 2;
        if (targetAverage >= sourceAverage || target.aspects.size() == 0) {
            return false;
        }

        Aspect aspect = target.aspects.getAspects()[random.nextInt(target.aspects.size())];
        // If the attacker holds less of this aspect than its base, the stolen unit refills it.
        // Otherwise the unit is still taken from the victim but only buys a chance to raise the
        // attacker's base.
        if (source.aspects.getAmount(aspect) < source.getNodeVisBase(aspect)
                && target.takeFromContainer(aspect, 1)) {
            source.addToContainer(aspect, 1);
        } else if (target.takeFromContainer(aspect, 1)) {
            // Growth odds are 1 in (1 + base), or 1 in (1 + base / 1.5) for shiny nodes. A base of
            // 100 rolls nextInt(101) against nextInt(67), and a base of 0 always grows.
            if (random.nextInt(
                    1 + (int) (source.getNodeVisBase(aspect) / (shiny ? 1.5 : 1.0))
            ) == 0) {
                source.aspectsBase.add(aspect, 1);
                // After a growth, a pale node has a 1-in-100 chance to lose its modifier.
                // Separately, one time in three the victim's base for the aspect drops by one.
                if (source.modifier == NodeModifier.PALE && random.nextInt(100) == 0) {
                    source.modifier = null;
                    source.regeneration = -1;
                }
                if (random.nextInt(3) == 0) {
                    target.setNodeVisBase(aspect, (short) (target.getNodeVisBase(aspect) - 1));
                }
            }
        } else {
            return false;
        }

        // The victim's wait becomes half its regeneration value, so 600 gives 300.
        target.wait = target.regeneration / 2;
        victim.changed();
        // Only players within 32 blocks of the attacker receive the bolt.
        PacketDistributor.sendToPlayersNear(
                (ServerLevel) level,
                null,
                node.getBlockPos().getX(),
                node.getBlockPos().getY(),
                node.getBlockPos().getZ(),
                32.0,
                new Zap(pos, node.getBlockPos())
        );
        return true;
    }

    public record Zap(BlockPos from, BlockPos to) implements CustomPacketPayload {
        static final Type<Zap> TYPE =
                new Type<>(AlchemyContent.id("node_predation_zap"));
        /**
         * The wire format is from then to, each a block position; client and server must register
         * the same type id.
         */
        static final StreamCodec<FriendlyByteBuf, Zap> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC,
                Zap::from,
                BlockPos.STREAM_CODEC,
                Zap::to,
                Zap::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}

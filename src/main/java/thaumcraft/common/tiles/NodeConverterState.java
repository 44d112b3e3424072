/*
 * Runs the node converter's countdown from 0 to 1000 and the phase changes tied to it, using a
 * Host for the node and block it sits on. checkStatus picks the phase from what the host reports,
 * and tick advances the count, energizes or reverts the node at its thresholds, and calls
 * checkStatus first while the count is still -1. Only status and count are saved.
 */
package thaumcraft.common.tiles;

import net.minecraft.nbt.CompoundTag;

/**
 * The countdown and phase rules of the node converter. Status 0 is idle, 1 is charging an
 * ordinary node, 2 is holding an energized node.
 */
public final class NodeConverterState {
    /**
     * -1 marks a state that has not been checked yet.
     */
    public int count = -1;
    public int status;

    public void checkStatus(Host host) {
        if (count == -1) count = 0;
        // An energized node that loses its stabilizer explodes once the count is above 50, and the
        // count drops to 50.
        if (status == 2 && count > 50 && (!host.hasStabilizer() || !host.energizedNode())) {
            host.explodeNode();
            status = 0;
            count = 50;
            host.changed();
        } else if (host.powered() && host.ordinaryNode() && host.hasStabilizer()) {
            status = 1;
            host.changed();
        } else if (host.energizedNode()) {
            status = 2;
            // Finding an energized node fills the count, so holding it starts from 1000.
            count = 1000;
            host.changed();
        } else {
            status = 0;
        }
    }

    public void tick(Host host) {
        if (count == -1) checkStatus(host);
        // A full charge of 1000 powered ticks energizes the node, and checkStatus then resets the
        // phase.
        if (status == 1 && count >= 1000 && host.ordinaryNode()) {
            host.energize();
            checkStatus(host);
            host.conversionEvent();
            host.changed();
        }
        // Once the count has drained to 50 or below, the energized node reverts.
        if (status == 2 && count <= 50 && host.energizedNode()) {
            host.revertAndEmpty();
            host.conversionEvent();
            host.changed();
            status = 0;
        }
        // While idle or unpowered the count drains by one per tick and stops at 0. Otherwise it
        // climbs toward 1000, and an ordinary node loses an aspect based on the new count.
        if (status == 0 || !host.powered()) {
            if (count > 0) count--;
        } else if (count < 1000) {
            count++;
            if (host.ordinaryNode()) host.drainRandomAspect(count);
        }
        // Caps a count that is above 1000, such as one read from a tag.
        if (count > 1000) count = 1000;
    }

    public void read(CompoundTag tag) {
        status = tag.getInt("status");
        count = tag.getInt("count");
    }

    public void write(CompoundTag tag) {
        tag.putInt("status", status);
        tag.putInt("count", count);
    }

    public interface Host {
        boolean powered();
        boolean hasStabilizer();
        boolean ordinaryNode();
        boolean energizedNode();
        void energize();
        void revertAndEmpty();
        void drainRandomAspect(int count);
        void explodeNode();
        void changed();
        void conversionEvent();
    }
}

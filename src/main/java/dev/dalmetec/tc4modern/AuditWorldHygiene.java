/*
 * When a tc4modern audit or show property is enabled, stops non-player entities loaded from disk
 * from joining server levels, so saved entities do not enter audit runs. The first 20 refusals are
 * printed.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

@EventBusSubscriber(modid = "tc4modern")
final class AuditWorldHygiene {
    /**
     * null means "not yet computed". After the first check the answer is cached, so properties set
     * later are ignored.
     */
    static Boolean active;
    static int refused;

    static boolean active() {
        if (active == null) {
            // Matches a property such as tc4modern.aspectCoverageAuditOnly=true. The name must
            // start with "tc4modern.", end in AuditOnly or ShowOnly, and its value must be "true".
            active = System.getProperties().stringPropertyNames().stream()
                    .anyMatch(k -> k.startsWith("tc4modern.")
                            && (k.endsWith("AuditOnly") || k.endsWith("ShowOnly"))
                            && Boolean.getBoolean(k));
        }
        return active;
    }

    @SubscribeEvent
    static void join(EntityJoinLevelEvent e) {
        if (e.getLevel().isClientSide() || !e.loadedFromDisk()
                || e.getEntity() instanceof Player || !active()) return;
        e.setCanceled(true);
        // The counter keeps rising past 20, so only the first 20 refusals are printed.
        if (refused++ < 20) {
            System.out.println("TC4_AUDIT_HYGIENE refused stale " + e.getEntity().getType()
                    + " at " + e.getEntity().blockPosition());
        }
    }
}

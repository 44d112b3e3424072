/*
 * Gates aspect scans on known parent aspects and credits a player's aspect pool with diminishing
 * returns; both methods query PlayerKnowledge by username, and only the second changes the pool,
 * through addAspectPool.
 */
package thaumcraft.common.lib.research;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

public final class ScanManager {

    public static boolean validScan(AspectList aspects, PlayerKnowledge rp, String username) {
        if (aspects == null || aspects.size() <= 0) {
            return false;
        }
        // Primal aspects and null entries are skipped, so a single compound aspect whose parents
        // are undiscovered rejects the whole scan.
        for (Aspect aspect : aspects.getAspects()) {
            if (aspect != null && !aspect.isPrimal() && !rp.hasDiscoveredParentAspects(username, aspect)) {
                return false;
            }
        }
        return true;
    }

    public static int checkAndSyncAspectKnowledge(PlayerKnowledge rp, String username, Aspect aspect, int amount,
            int aspectTotalCap) {
        int save = 0;
        if (!rp.hasDiscoveredAspect(username, aspect)) {
            amount += 2;
            save = amount;
        }
        // At the cap the amount becomes its floor square root, and above 1.25 times the cap it
        // drops to 1, e.g. cap 100, pool 130, amount 9 gives 3 then 1.
        if (rp.getAspectPoolFor(username, aspect) >= aspectTotalCap) {
            amount = (int) Math.sqrt(amount);
        }
        if (amount > 1 && rp.getAspectPoolFor(username, aspect) >= aspectTotalCap * 1.25f) {
            amount = 1;
        }
        // If the add fails, the return is the amount raised by 2 for an undiscovered aspect,
        // otherwise 0.
        if (rp.addAspectPool(username, aspect, (short) amount)) {
            save = amount;
        }
        return save;
    }

}

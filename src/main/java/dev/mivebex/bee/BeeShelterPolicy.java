/*
 * Decides whether an alerted bee goes back to its hive. Bees without an alert or hive, carrying
 * nectar, having stung, already targeting something, or with a distance that is non-finite,
 * negative or over 20 blocks stay NORMAL.
 */
package dev.mivebex.bee;

import java.util.UUID;

public final class BeeShelterPolicy {
    private BeeShelterPolicy() {}

    public enum Mode {NORMAL, RETURN_TO_HIVE}

    public static Mode choose(BeeHiveAlarmMemory.Alert alert, UUID beeId, boolean hasHive, boolean hasNectar,
                              boolean hasStung, boolean alreadyHasTarget, double distanceToHive) {
        if (alert == null || beeId == null || !hasHive || hasNectar || hasStung || alreadyHasTarget
                || !Double.isFinite(distanceToHive) || distanceToHive < 0 || distanceToHive > 20.0) {
            return Mode.NORMAL;
        }
        // Severity 1 shelters 35% of bees and severity 2 shelters 70%. Any other value, including
        // 0, shelters all of them.
        int shelterPercent = switch (alert.severity()) {
            case 1 -> 35;
            case 2 -> 70;
            default -> 100;
        };
        // The bee's id hash gives each bee a stable percentile, so only a share of bees shelters.
        int stablePercent = Math.floorMod(beeId.hashCode(), 100);
        // For example, a bee whose id hash mod 100 is 50 shelters at severity 2 but not at
        // severity 1.
        return stablePercent < shelterPercent ? Mode.RETURN_TO_HIVE : Mode.NORMAL;
    }
}

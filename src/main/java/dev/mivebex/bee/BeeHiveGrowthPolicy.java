/*
 * Holds the pure rules for hive growth. The records check their fields on construction, canExpand
 * gates an expansion, expansionSiteScore ranks candidate sites, and canGrowVanilla is a separate
 * single-hive gate.
 */
package dev.mivebex.bee;

public final class BeeHiveGrowthPolicy {
    private BeeHiveGrowthPolicy() {}

    public record State(int bees, int capacity, int storedHoney, int winterReserve, int wax, int waxCost,
                        int adjacentFreeSites, int extensions, int maxExtensions) {
        public State {
            if (bees < 0 || capacity < 1 || storedHoney < 0 || winterReserve < 0 || wax < 0
                    || waxCost < 1 || adjacentFreeSites < 0 || extensions < 0 || maxExtensions < 0
                    || extensions > maxExtensions) throw new IllegalArgumentException("invalid hive growth state");
        }
    }

    public record SiteSignals(int nearbyFlowers, int nearbyHives, int nearbyThreats) {
        public SiteSignals {
            if (nearbyFlowers < 0 || nearbyHives < 0 || nearbyThreats < 0) throw new IllegalArgumentException("negative site signal");
        }
    }

    public static boolean canExpand(State s) {
        if (s == null) throw new IllegalArgumentException("state");
        // All five must hold: the colony is at or over capacity, honey is strictly above the
        // reserve, there is enough wax, a free site exists and the extension cap is not reached.
        return s.bees() >= s.capacity()
                && s.storedHoney() > s.winterReserve()
                && s.wax() >= s.waxCost()
                && s.adjacentFreeSites() > 0
                && s.extensions() < s.maxExtensions();
    }

    public static double expansionSiteScore(SiteSignals signals) {
        if (signals == null) throw new IllegalArgumentException("signals");
        // Each signal saturates at 1, so the score lies in [0, 1]. For example, 4 flowers, 1 hive
        // and 0 threats give 0.55×0.5 + 0.20×0.75 + 0.25×1 = 0.675.
        double flowers = Math.min(1.0, signals.nearbyFlowers() / 8.0);
        double hiveCrowding = Math.min(1.0, signals.nearbyHives() / 4.0);
        double threat = Math.min(1.0, signals.nearbyThreats() / 3.0);
        // Flowers carry the largest single weight; crowding and threats are weighted less.
        return 0.55 * flowers + 0.20 * (1.0 - hiveCrowding) + 0.25 * (1.0 - threat);
    }

    public static boolean canGrowVanilla(int occupants, int hiveCapacity, int honeyLevel, int fullHoneyLevel,
                                         boolean calm, boolean hasAirSite) {
        if (occupants < 0 || hiveCapacity < 1 || honeyLevel < 0 || fullHoneyLevel < 1)
            throw new IllegalArgumentException("invalid vanilla hive readings");
        // Needs a full hive, honey at or above the full level, calm bees and an air site.
        return occupants >= hiveCapacity && honeyLevel >= fullHoneyLevel && calm && hasAirSite;
    }
}

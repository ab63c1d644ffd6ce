/*
 * Scores six colony missions from world signals and a mob's abilities, all in [0,1], using fixed
 * linear weights. select picks the best score and adds hysteresis, so a mob changes mission only
 * when the gain beats the switching cost. Scores can be negative, and threat lowers every mission
 * except defence and patrol.
 */
package dev.mivebex.colony;

/** Platform-free, bounded utility model for autonomous monster-colony missions. */
public final class MonsterColonyPolicy {
    private MonsterColonyPolicy() {}

    public enum Mission { PATROL, GATHER, BUILD, REPAIR, DEFEND, EXPAND }

    /** All inputs must be pre-normalized into [0, 1]. */
    public record Signals(double threat, double supplyShortage, double structuralDamage,
        double expansionOpportunity, double congestion) {
        public Signals {
            unit(threat); unit(supplyShortage); unit(structuralDamage);
            unit(expansionOpportunity); unit(congestion);
        }
    }

    public record Capabilities(double combat, double hauling, double construction, double scouting) {
        public Capabilities {
            unit(combat); unit(hauling); unit(construction); unit(scouting);
        }
    }

    public static Mission select(Signals signals, Capabilities mob, Mission previous, double switchingCost) {
        if (signals == null || mob == null || previous == null) {
            throw new IllegalArgumentException("Mission inputs cannot be null");
        }
        unit(switchingCost);
        // The previous mission starts as the incumbent at its full score, with no cost applied.
        Mission result = previous;
        double best = score(previous, signals, mob);
        for (Mission candidate : Mission.values()) {
            // Ties never switch, because the test is strictly greater. Example: threat 0.5, other
            // signals 0, combat 1, scouting 0, previous PATROL (0.15), cost 0.2. DEFEND scores 0.5
            // − 0.2 = 0.3, which beats 0.15, so DEFEND is chosen.
            double value = score(candidate, signals, mob) - (candidate == previous ? 0.0 : switchingCost);
            if (value > best) {
                best = value;
                result = candidate;
            }
        }
        return result;
    }

    public static double score(Mission mission, Signals s, Capabilities c) {
        // The switch covers every enum constant, so adding a Mission requires adding a case here.
        // Inputs are not rechecked, since the records validate at construction.
        return switch (mission) {
            case PATROL -> 0.15 + 0.25 * c.scouting() - 0.10 * s.congestion();
            case GATHER -> s.supplyShortage() * c.hauling() - 0.25 * s.threat();
            case BUILD -> s.expansionOpportunity() * c.construction()
                - 0.45 * s.threat() - 0.30 * s.congestion();
            case REPAIR -> s.structuralDamage() * c.construction() - 0.15 * s.threat();
            case DEFEND -> s.threat() * (0.30 + 0.70 * c.combat());
            case EXPAND -> s.expansionOpportunity() * c.scouting()
                - 0.60 * s.threat() - 0.40 * s.congestion();
        };
    }

    private static void unit(double value) {
        if (!Double.isFinite(value) || value < 0 || value > 1) {
            throw new IllegalArgumentException("Normalized inputs must be finite in [0,1]");
        }
    }
}

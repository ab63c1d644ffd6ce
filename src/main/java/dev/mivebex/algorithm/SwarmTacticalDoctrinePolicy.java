/*
 * Chooses a squad doctrine from local archetype counts, squad size, search mode and target
 * confidence. It then gives each doctrine and archetype pair a formation radius multiplier. A
 * Decision from choose is the input to formationRadiusMultiplier, so callers run them in that
 * order. Both methods are static and keep no state.
 */
package dev.mivebex.algorithm;

import dev.mivebex.agent.SwarmAgentArchetype;
import dev.mivebex.agent.SwarmLocalComposition;

/** Composition doctrine; applied only once the target is known with enough confidence. */
public final class SwarmTacticalDoctrinePolicy {
    public enum Doctrine {
        STANDARD, SEARCH_GRID, RANGED_SCREEN, PINCER, BREACH_SUPPORT, FULL_COMBINED_ARMS
    }
    public record Decision(Doctrine doctrine, int squadSize) {}

    /**
     * Checks run from the most demanding doctrine down, and the first match wins. For example, a
     * size-4 squad with assault, ranged support and breacher but no flanker fails
     * FULL_COMBINED_ARMS and gets BREACH_SUPPORT.
     */
    public static Decision choose(SwarmLocalComposition composition, int squadSize, boolean searchMode,
                                  double targetConfidence, boolean enabled) {
        // Zero or negative sizes become 1, and every returned Decision carries this clamped size.
        int size = Math.max(1, squadSize);
        // Search mode takes priority over both the enabled flag and the confidence check.
        if (searchMode) return new Decision(Doctrine.SEARCH_GRID, size);
        // NaN or infinite confidence, or any value under 0.65 such as 0.64, keeps STANDARD.
        if (!enabled || composition == null || !Double.isFinite(targetConfidence) || targetConfidence < 0.65)
            return new Decision(Doctrine.STANDARD, size);
        if (size >= 4 && composition.assaultCount() > 0 && composition.rangedSupportCount() > 0
                && composition.flankerCount() > 0 && composition.breacherCount() > 0)
            return new Decision(Doctrine.FULL_COMBINED_ARMS, size);
        if (size >= 3 && composition.assaultCount() > 0 && composition.rangedSupportCount() > 0
                && composition.breacherCount() > 0)
            return new Decision(Doctrine.BREACH_SUPPORT, size);
        // Unlike the other doctrines, PINCER needs at least two assault units rather than one.
        if (size >= 3 && composition.assaultCount() >= 2 && composition.flankerCount() > 0)
            return new Decision(Doctrine.PINCER, size);
        if (size >= 2 && composition.assaultCount() > 0 && composition.rangedSupportCount() > 0)
            return new Decision(Doctrine.RANGED_SCREEN, size);
        return new Decision(Doctrine.STANDARD, size);
    }

    public static double formationRadiusMultiplier(Decision decision, SwarmAgentArchetype archetype) {
        // Missing inputs leave the radius unscaled at 1.0. The switches have no default, so a new
        // Doctrine or archetype constant needs its own case.
        if (decision == null || decision.doctrine() == null || archetype == null) return 1.0;
        return switch (decision.doctrine()) {
            case STANDARD, SEARCH_GRID -> 1.0;
            case RANGED_SCREEN -> switch (archetype) {
                case ASSAULT -> 0.96;
                case RANGED_SUPPORT -> 1.22;
                case FLANKER, BREACHER -> 1.0;
            };
            case PINCER -> switch (archetype) {
                case ASSAULT -> 0.96;
                case RANGED_SUPPORT -> 1.12;
                case FLANKER -> 1.28;
                case BREACHER -> 1.0;
            };
            case BREACH_SUPPORT -> switch (archetype) {
                case ASSAULT -> 1.0; case RANGED_SUPPORT -> 1.25;
                case FLANKER -> 1.1; case BREACHER -> 0.88;
            };
            case FULL_COMBINED_ARMS -> switch (archetype) {
                case ASSAULT -> 0.94; case RANGED_SUPPORT -> 1.22;
                case FLANKER -> 1.3; case BREACHER -> 0.88;
            };
        };
    }

    private SwarmTacticalDoctrinePolicy() {}
}

package dev.mivebex.algorithm;

import dev.mivebex.agent.SwarmLocalComposition;

/**
 * Chooses a coordinated operation from local squad composition and target
 * confidence. The policy returns role gates rather than a raw behavior
 * command; existing movement and combat roles remain responsible for
 * executing the plan.
 */
public final class SwarmCombinedArmsPolicy {
    /** Plans are ordered from the conservative baseline to maximum combination. */
    public enum Operation {
        /** No coordinated operation. */
        INDEPENDENT,
        /** Used while searching for the target. */
        SEARCH_RELAY,
        /** Shield lanes in front of an available ranged overwatch team. */
        FRONTLINE_OVERWATCH,
        /** Let flankers co-arrive while front/range roles hold the axis. */
        PINCER_SCREEN,
        /** Build a frontline and use breachers to open the route. */
        BREACH_SCREEN,
        /** Composite-arm operation: every locally available combat role participates. */
        FULL_COMBINED_ARMS
    }

    public record Plan(
            Operation operation,
            int squadSize,
            boolean zombieScreen,
            boolean skeletonOverwatch,
            boolean spiderPincer,
            boolean creeperStaging) {}

    /**
     * The checks run in priority order. Search overrides everything, then the confidence gate
     * applies, then compositions are tested from richest to poorest.
     */
    public static Plan choose(SwarmLocalComposition composition, int squadSize,
                              boolean searchMode, double targetConfidence) {
        // A squad size of zero or less is reported as 1.
        int n = Math.max(1, squadSize);
        if (searchMode) {
            return new Plan(Operation.SEARCH_RELAY, n, false, false, false, false);
        }
        // Do not commit to combined-arms behavior on a weak or non-finite target read.
        if (composition == null || !Double.isFinite(targetConfidence)
                || targetConfidence < 0.65) {
            return new Plan(Operation.INDEPENDENT, n, false, false, false, false);
        }

        boolean zombies = composition.assaultCount() > 0;
        boolean skeletons = composition.rangedSupportCount() > 0;
        boolean spiders = composition.flankerCount() > 0;
        boolean creepers = composition.breacherCount() > 0;

        // FULL_COMBINED_ARMS also needs at least four members. A smaller squad holding all four
        // roles falls through to BREACH_SCREEN with spiderPincer still true.
        if (n >= 4 && zombies && skeletons && spiders && creepers) {
            return new Plan(Operation.FULL_COMBINED_ARMS, n, true, true, true, true);
        }
        if (zombies && skeletons && creepers) {
            return new Plan(Operation.BREACH_SCREEN, n, true, true, spiders, true);
        }
        // This branch is reached only when no creepers are present, so creeperStaging stays false.
        if (zombies && spiders && skeletons) {
            return new Plan(Operation.PINCER_SCREEN, n, true, true, true, false);
        }
        if (zombies && skeletons) {
            // spiders is always false here, because the branch above already takes zombies,
            // skeletons and spiders together.
            return new Plan(Operation.FRONTLINE_OVERWATCH, n, true, true, spiders, false);
        }
        // A spider flanker can still coordinate with melee, but no range gate is
        // advertised without one present.
        if (zombies && spiders) {
            // This reuses PINCER_SCREEN but sets only the spider gate, leaving no zombie screen
            // and no overwatch.
            return new Plan(Operation.PINCER_SCREEN, n, false, false, true, false);
        }
        return new Plan(Operation.INDEPENDENT, n, false, false, false, false);
    }

    private SwarmCombinedArmsPolicy() {}
}

/*
 * Applies pheromone-style trail arithmetic to normalized strengths: exponential decay, bounded
 * reinforcement, and a weighted route score.
 */
package dev.mivebex.colony;

/** Deterministic, platform-free trail accounting for monster colonies. */
public final class MonsterTrailPolicy {
    private MonsterTrailPolicy() {}

    public static double decay(double strength, long elapsedTicks, long halfLifeTicks) {
        unit(strength);
        if (elapsedTicks < 0 || halfLifeTicks <= 0) {
            throw new IllegalArgumentException("Invalid trail age");
        }
        // Halves per half-life. Strength 0.8 after 40 ticks with a 20-tick half-life gives 0.2,
        // and zero elapsed ticks leaves it unchanged.
        return strength * Math.pow(0.5, (double) elapsedTicks / halfLifeTicks);
    }

    public static double reinforce(double current, double deposited, double capacity) {
        unit(current);
        unit(deposited);
        if (!Double.isFinite(capacity) || capacity <= 0 || capacity > 1) {
            throw new IllegalArgumentException("Capacity must be finite in (0,1]");
        }
        // Closes the stated fraction of the gap to capacity: 0.2 with deposit 0.5 under capacity 1
        // gives 0.6. A current value above capacity is brought down to capacity.
        return Math.min(capacity, current + deposited * (capacity - current));
    }

    public static double routeUtility(double trailStrength, double distancePenalty,
        double danger, double congestion) {
        unit(trailStrength); unit(distancePenalty); unit(danger); unit(congestion);
        // The result lies between −1.5 and 1. For example, 0.6, 0.5, 0 and 0.2 give 0.35.
        return trailStrength - 0.30 * distancePenalty - 0.70 * danger - 0.50 * congestion;
    }

    private static void unit(double value) {
        if (!Double.isFinite(value) || value < 0 || value > 1) {
            throw new IllegalArgumentException("Expected normalized [0,1] value");
        }
    }
}

/*
 * Scores flower patches and computes time-decayed confidence for the shared flower memory; patches
 * are checked on construction, so score only ever sees values in range.
 */
package dev.mivebex.bee;

/** Dependency-free policy for ranking flower patches and decaying shared memory. */
public final class BeeForagePolicy {
    private BeeForagePolicy() {}

    public record Patch(
            double nectarYield, double pollenYield, double distance,
            double competition, double danger, double confidence) {
        /**
         * Every ratio must lie between 0 and 1 and distance must be finite and non-negative,
         * otherwise construction throws.
         */
        public Patch {
            unit(nectarYield); unit(pollenYield); unit(competition); unit(danger); unit(confidence);
            if (!Double.isFinite(distance) || distance < 0.0D) throw new IllegalArgumentException("distance must be non-negative and finite");
        }
        private static void unit(double value) {
            if (!Double.isFinite(value) || value < 0.0D || value > 1.0D) throw new IllegalArgumentException("normalized values must be in [0,1]");
        }
    }

    public static double score(Patch patch) {
        double reward = patch.nectarYield() * 0.60D + patch.pollenYield() * 0.40D;
        // Distance cost saturates at 128 blocks and danger weighs most; utility 0.8 with
        // confidence 0.5 at 32 blocks and competition 0.25 scores 0.4 - (0.0625 + 0.075) = 0.2625,
        // and results can be negative.
        double costs = Math.min(1.0D, patch.distance() / 128.0D) * 0.25D
                + patch.competition() * 0.30D
                + patch.danger() * 0.65D;
        return patch.confidence() * reward - costs;
    }

    /** Exponential decay using an integer half-life; deterministic and dependency-free. */
    public static double confidenceAfter(long elapsedTicks, double initial, long halfLifeTicks) {
        if (elapsedTicks < 0L || halfLifeTicks <= 0L || !Double.isFinite(initial) || initial < 0.0D || initial > 1.0D) {
            throw new IllegalArgumentException("Invalid memory decay inputs");
        }
        // With a 600-tick half-life, 1,200 elapsed ticks leave a quarter of the initial value.
        return initial * Math.pow(0.5D, elapsedTicks / (double) halfLifeTicks);
    }
}

package dev.mivebex.algorithm;

/**
 * Tick-rate-independent EWMA with a bounded continuous accumulation window.
 *
 * <p>Gain and retention are given per six-tick reference interval. The bounded
 * window caps how much a single update can catch up after a long pause.</p>
 */
public final class SwarmTaskExperiencePolicy {
    public static final int REFERENCE_INTERVAL_TICKS = 6;
    public static final int MAX_CATCH_UP_TICKS = 40;

    /** Applies retention and gain for elapsedTicks, counted in fractional reference intervals. */
    public static double advance(double current, double gainPerReferenceInterval,
                                 double retentionPerReferenceInterval, long elapsedTicks) {
        double boundedCurrent = clamp(current, 0.0, 1.0);
        if (elapsedTicks <= 0L) return boundedCurrent;
        // Ticks beyond 40 are dropped, so a 200-tick pause counts as only 40/6 ≈ 6.67 intervals.
        long boundedTicks = Math.min(MAX_CATCH_UP_TICKS, elapsedTicks);
        double intervals = (double) boundedTicks / REFERENCE_INTERVAL_TICKS;
        double gain = clamp(gainPerReferenceInterval, 0.0, 1.0);
        double retention = clamp(retentionPerReferenceInterval, 0.0, 1.0);
        double retentionFactor = Math.pow(retention, intervals);
        double lossPerInterval = 1.0 - retention;
        // This is the closed-form geometric sum of the gain over all intervals. With retention 1
        // it would be 0/0, so it falls back to linear. For example, gain 0.1, retention 0.5 and 6
        // ticks give current*0.5 + 0.1.
        double gainContribution = lossPerInterval <= 1.0e-12
                ? gain * intervals : gain * (1.0 - retentionFactor) / lossPerInterval;
        return clamp(boundedCurrent * retentionFactor + gainContribution, 0.0, 1.0);
    }

    private static double clamp(double value, double min, double max) {
        // NaN or an infinite value becomes min, so a corrupt current restarts from 0.
        if (!Double.isFinite(value)) return min;
        return Math.max(min, Math.min(max, value));
    }

    private SwarmTaskExperiencePolicy() {}
}

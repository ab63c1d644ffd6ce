/*
 * Scores recruitment as positive patch utility × confidence × receiver need × (1 − congestion),
 * and rejects inputs outside their ranges.
 */
package dev.mivebex.bee;

public final class BeeRecruitmentPolicy {
    private BeeRecruitmentPolicy() {
    }

    public static double priority(double patchUtility, double confidence, double receiverNeed, double congestion) {
        unit(confidence);
        unit(receiverNeed);
        unit(congestion);
        if (!Double.isFinite(patchUtility) || patchUtility < -2.0 || patchUtility > 1.0) {
            throw new IllegalArgumentException("patchUtility outside supported score range");
        }
        // Negative utility counts as zero. For example, 0.8 × 0.5 × 1.0 × (1 − 0.25) = 0.3.
        return Math.max(0.0, patchUtility) * confidence * receiverNeed * (1.0 - congestion);
    }

    private static void unit(double value) {
        if (!Double.isFinite(value) || value < 0.0 || value > 1.0) throw new IllegalArgumentException("Expected normalized [0,1] value");
    }
}

package dev.mivebex.ai;

/**
 * Decaying evidence accumulator for one player's recent combat style.
 *
 * <p>Old observations decay continuously rather than being dropped all at once.
 * This keeps the profile responsive to strategy changes while giving detection
 * enough debounce history to avoid flipping from noisy early samples.</p>
 */
final class SwarmPlayerStyleProfile {
    /** Approximate evidence half-life: two minutes at 20 TPS. */
    static final long HALF_LIFE_TICKS = 2_400L;
    /** Ten-minute idle TTL prevents abandoned joins leaking memory. */
    static final long PROFILE_TTL_TICKS = 12_000L;

    /**
     * Slots follow index(): melee, projectile, explosive, fire, magic, other. snapshot() passes
     * them in that same order.
     */
    private final double[] counts = new double[6];
    private double sampleMass;
    private long lastDecayTick;
    private long lastObservedTick;

    SwarmPlayerStyleProfile(long now) {
        this.lastDecayTick = now;
        this.lastObservedTick = now;
    }

    void observe(SwarmPlayerStyleRegistry.AttackStyle style, long now) {
        if (style == null || style == SwarmPlayerStyleRegistry.AttackStyle.MIXED
                || style == SwarmPlayerStyleRegistry.AttackStyle.UNKNOWN) return;
        // Existing evidence is aged to now before the new sample is added, so the new sample
        // always counts at full weight 1.0.
        decay(now);
        counts[index(style)] += 1.0;
        sampleMass += 1.0;
        lastObservedTick = Math.max(lastObservedTick, now);
    }

    SwarmPlayerStyleRegistry.ProfileSnapshot snapshot(long now) {
        decay(now);
        return new SwarmPlayerStyleRegistry.ProfileSnapshot(
                counts[0], counts[1], counts[2], counts[3], counts[4], counts[5], sampleMass, lastObservedTick);
    }

    boolean isExpired(long now) {
        // Expiry depends only on the last observation and not on decayed mass. The profile expires
        // once more than 12,000 ticks pass without a sample.
        return now - lastObservedTick > PROFILE_TTL_TICKS;
    }

    private void decay(long now) {
        // A same or earlier tick leaves the values unchanged, so out-of-order calls never inflate
        // the evidence.
        if (now <= lastDecayTick) return;
        // For example, 1,200 elapsed ticks gives a factor of about 0.707, and 2,400 ticks gives
        // 0.5.
        double factor = Math.pow(0.5, (now - lastDecayTick) / (double) HALF_LIFE_TICKS);
        for (int i = 0; i < counts.length; i++) counts[i] *= factor;
        sampleMass *= factor;
        lastDecayTick = now;
    }

    private static int index(SwarmPlayerStyleRegistry.AttackStyle style) {
        return switch (style) {
            case MELEE -> 0;
            case PROJECTILE -> 1;
            case EXPLOSIVE -> 2;
            case FIRE -> 3;
            case MAGIC -> 4;
            case OTHER -> 5;
            case MIXED, UNKNOWN -> throw new IllegalArgumentException("Non-observation style");
        };
    }
}

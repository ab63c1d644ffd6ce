/*
 * Keeps one player's exponentially decaying counts of four motion styles, each classified from a
 * horizontal velocity sample. observe first decays to the current tick, then classifies the sample
 * and adds a weight of one; snapshot decays to the given tick and copies the counts. isExpired
 * checks how long the player has gone unobserved.
 */
package dev.mivebex.ai;

final class SwarmPlayerMotionProfile {
    /**
     * After 2400 ticks, counts and sample mass halve; after 4800 ticks, they fall to a quarter.
     */
    static final long HALF_LIFE_TICKS = 2400L;
    /**
     * A profile not observed for more than this many ticks counts as expired.
     */
    static final long PROFILE_TTL_TICKS = 12000L;

    private final double[] counts = new double[4];
    private double sampleMass;
    private long lastDecayTick;
    private long lastObservedTick;
    /**
     * Starts at the minimum, so the first sample with any non-negative tick passes the ordering
     * check.
     */
    private long lastSampleTick = Long.MIN_VALUE;
    private double previousDirectionX;
    private double previousDirectionZ;
    private boolean hasPreviousDirection;

    SwarmPlayerMotionProfile(long now) {
        this.lastDecayTick = now;
        this.lastObservedTick = now;
    }

    /**
     * Rejects non-finite velocities, negative ticks and any sample not newer than the last one
     * accepted, so duplicates and out-of-order samples add nothing. Speed below 0.035 counts as
     * STATIONARY, below 0.18 as WALKING, and anything faster as SPRINTING; for example, (0.1, 0.1)
     * gives about 0.141, which is WALKING.
     */
    void observe(double velocityX, double velocityZ, long observationTick, long now) {
        if (!Double.isFinite(velocityX) || !Double.isFinite(velocityZ)
                || observationTick < 0L || now < 0L || observationTick <= lastSampleTick) {
            return;
        }
        decay(now);
        double speed = Math.hypot(velocityX, velocityZ);
        SwarmPlayerMotionRegistry.MotionStyle style;
        if (speed < 0.035D) {
            style = SwarmPlayerMotionRegistry.MotionStyle.STATIONARY;
        } else if (speed < 0.18D) {
            style = SwarmPlayerMotionRegistry.MotionStyle.WALKING;
        } else {
            style = SwarmPlayerMotionRegistry.MotionStyle.SPRINTING;
        }
        // A sharp heading change between close samples counts as erratic movement.
        if (speed >= 0.08D && hasPreviousDirection
                && observationTick - lastSampleTick <= 40L) {
            // The alignment is the cosine of the angle between the two unit headings; below 0.25
            // means a turn of more than about 75.5 degrees.
            double directionX = velocityX / speed;
            double directionZ = velocityZ / speed;
            double alignment = directionX * previousDirectionX + directionZ * previousDirectionZ;
            if (alignment < 0.25D) {
                style = SwarmPlayerMotionRegistry.MotionStyle.ERRATIC;
            }
        }

        counts[index(style)] += 1.0D;
        sampleMass += 1.0D;
        // Taking the max keeps the last observed tick from moving backwards when the given now is
        // earlier.
        lastObservedTick = Math.max(lastObservedTick, now);
        lastSampleTick = observationTick;
        // The heading is only updated from samples fast enough to give a meaningful direction, so
        // slow samples leave the earlier heading in place.
        if (speed >= 0.08D) {
            previousDirectionX = velocityX / speed;
            previousDirectionZ = velocityZ / speed;
            hasPreviousDirection = true;
        }
    }

    SwarmPlayerMotionRegistry.ProfileSnapshot snapshot(long now) {
        decay(now);
        return new SwarmPlayerMotionRegistry.ProfileSnapshot(counts[0], counts[1], counts[2],
                counts[3], sampleMass, lastObservedTick);
    }

    /**
     * A current tick earlier than the last observation is treated as not expired.
     */
    boolean isExpired(long now) {
        if (now < lastObservedTick) {
            return false;
        }
        return now - lastObservedTick > PROFILE_TTL_TICKS;
    }

    /**
     * Multiplies everything by 0.5 raised to the elapsed ticks over the half-life; 1200 ticks
     * gives about 0.707. A tick at or before the last decay changes nothing, so counts never grow
     * here.
     */
    private void decay(long now) {
        if (now <= lastDecayTick) {
            return;
        }
        double factor = Math.pow(0.5D, (now - lastDecayTick) / (double) HALF_LIFE_TICKS);
        for (int i = 0; i < counts.length; i++) {
            counts[i] *= factor;
        }
        sampleMass *= factor;
        lastDecayTick = now;
    }

    /**
     * The indices match the order snapshot passes counts to ProfileSnapshot. MIXED and UNKNOWN are
     * only derived, never observed.
     */
    private static int index(SwarmPlayerMotionRegistry.MotionStyle style) {
        return switch (style) {
            case STATIONARY -> 0;
            case WALKING -> 1;
            case SPRINTING -> 2;
            case ERRATIC -> 3;
            case MIXED, UNKNOWN -> throw new IllegalArgumentException("Non-observation motion style");
        };
    }
}

/*
 * Holds one timestamped sighting of a target and grades how far it can still be trusted.
 * confidence() ages the sighting against the current tick, and the two finiteness checks let
 * callers tell a real position or velocity from the NaN placeholders.
 */
package dev.mivebex.algorithm;

import java.util.UUID;

/**
 * One sighting of a target at a game tick: position, facing and horizontal velocity in blocks per
 * tick. A missing forward or velocity is carried as NaN.
 */
public record TargetObservation(UUID targetId, long observationTick, double x, double y, double z,
                                double forwardX, double forwardZ, double velocityX, double velocityZ) {
    public boolean hasFinitePosition() {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }

    public boolean hasFiniteVelocity() {
        return Double.isFinite(velocityX) && Double.isFinite(velocityZ);
    }

    /**
     * Falls linearly from 1 when observed at now to 0 at horizonTicks of age. A future-dated
     * record, or one without a finite position, has confidence 0. With a horizon of 0 or less only
     * a sighting from this very tick counts, at full confidence.
     */
    public double confidence(long now, int horizonTicks) {
        long age = now - observationTick;
        if (age < 0L || !hasFinitePosition()) return 0.0;
        if (horizonTicks <= 0) return age == 0L ? 1.0 : 0.0;
        // Example: observed at tick 100 with now at 130 and a horizon of 60 gives 1 - 30/60 = 0.5;
        // at an age of 60 or more, the max clamps the result to 0.
        return Math.max(0.0, 1.0 - (double) age / horizonTicks);
    }
}

package dev.mivebex.algorithm;

import dev.mivebex.agent.SwarmBehaviorMode;

import java.util.Objects;
import java.util.UUID;

/**
 * The small decisions that define a navigation episode. Goal-change resets are
 * limited to actual tracker changes, preserving a recovery plan while the mob
 * keeps walking toward an unchanged target.
 */
public final class SwarmNavigationEpisodePolicy {
    private SwarmNavigationEpisodePolicy() {
    }

    /** Observation shift beyond which an active recovery plan counts as stale. */
    public static final double RECOVERY_PLAN_SHIFT_BLOCKS = 6.0;

    public static boolean changed(
            boolean previousKnown,
            UUID previousTrackedTarget,
            SwarmBehaviorMode previousMode,
            UUID currentTrackedTarget,
            SwarmBehaviorMode currentMode
    ) {
        // With no previous observation this never reports a change, so the first sample cannot
        // reset an episode. Two null targets compare equal.
        return previousKnown
                && (!Objects.equals(previousTrackedTarget, currentTrackedTarget) || previousMode != currentMode);
    }

    public static boolean abandonStaleRecovery(
            boolean recoveryActive,
            boolean directLineOfSight,
            SwarmBehaviorMode currentMode,
            double recoveryTargetX,
            double recoveryTargetZ,
            double newestObservationX,
            double newestObservationZ
    ) {
        // Only drops the plan in ENGAGE with line of sight. Any non-finite coordinate keeps the
        // plan. Example: a shift of (4, 5) gives hypot ≈ 6.4 > 6, so the plan is abandoned.
        return recoveryActive
                && directLineOfSight
                && currentMode == SwarmBehaviorMode.ENGAGE
                && Double.isFinite(recoveryTargetX)
                && Double.isFinite(recoveryTargetZ)
                && Double.isFinite(newestObservationX)
                && Double.isFinite(newestObservationZ)
                && Math.hypot(
                        newestObservationX - recoveryTargetX,
                        newestObservationZ - recoveryTargetZ
                ) > RECOVERY_PLAN_SHIFT_BLOCKS;
    }
}

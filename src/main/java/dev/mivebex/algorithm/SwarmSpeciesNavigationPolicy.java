/*
 * Maps each agent archetype to fixed navigation tuning: lateral scales for obstacle and recovery
 * steering, a congestion penalty scale, a repeated-failure threshold and a failure memory window.
 * A null archetype falls back to ASSAULT. The compact constructor rejects non-finite or
 * non-positive lateral scales, a negative congestion scale, a threshold below 1, or memory below 1
 * tick.
 */
package dev.mivebex.algorithm;

import dev.mivebex.agent.SwarmAgentArchetype;

/**
 * Species map over navigation/formation profiles.
 */
public final class SwarmSpeciesNavigationPolicy {
  public record Profile(
      double obstacleLateralScale,
      double recoveryLateralScale,
      double congestionPenaltyScale,
      int repeatedFailureThreshold,
      long failureMemoryTicks
  ) {
    public Profile {
      if (!Double.isFinite(obstacleLateralScale) || obstacleLateralScale <= 0.0
          || !Double.isFinite(recoveryLateralScale) || recoveryLateralScale <= 0.0
          || !Double.isFinite(congestionPenaltyScale) || congestionPenaltyScale < 0.0
          || repeatedFailureThreshold < 1
          || failureMemoryTicks < 1L) {
        throw new IllegalArgumentException("invalid species navigation profile");
      }
    }
  }

  public static Profile profile(SwarmAgentArchetype archetype) {
    if (archetype == null) return profile(SwarmAgentArchetype.ASSAULT);
    // The switch has no default, so adding an archetype without a case here fails to compile.
    return switch (archetype) {
      // FLANKER swings widest and forgets failures fastest. BREACHER swings narrowest, needs three
      // failures, and remembers them for 200 ticks.
      case FLANKER -> new Profile(1.25, 1.30, 0.90, 2, 100L);
      case RANGED_SUPPORT -> new Profile(1.10, 1.10, 1.15, 2, 160L);
      case BREACHER -> new Profile(0.85, 0.85, 1.10, 3, 200L);
      case ASSAULT -> new Profile(1.0, 1.0, 1.0, 2, 140L);
    };
  }

  private SwarmSpeciesNavigationPolicy() {}
}

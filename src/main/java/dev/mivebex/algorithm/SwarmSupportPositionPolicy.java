/*
 * Picks between two support positions on opposite sides. A side is excluded if it is non-finite or
 * fails the block or friendly clearance checks. Usable sides are costed with localCost. Hysteresis
 * keeps the current side unless the other is cheaper by more than agentWidth, and exact ties fall
 * back to formation slot parity. With no usable side or invalid input, the result is side 0,
 * infinite cost and unverified clearance.
 */
package dev.mivebex.algorithm;

import java.util.List;

public final class SwarmSupportPositionPolicy {
  public record SupportDecision(int side, double chosenCost, boolean clearanceVerified) {}

  public static SupportDecision chooseSupport(
      SwarmCombatPlanner.Vec2 self,
      SwarmCombatPlanner.Vec2 positive,
      SwarmCombatPlanner.Vec2 negative,
      List<SwarmCombatPlanner.Vec2> localPeers,
      double requiredSeparation,
      double agentWidth,
      int currentSide,
      int formationSlot,
      boolean positiveBlockClear,
      boolean negativeBlockClear,
      boolean positiveFriendlyClear,
      boolean negativeFriendlyClear
  ) {
    if (!finite(self) || !Double.isFinite(requiredSeparation) || requiredSeparation <= 0.0
        || !Double.isFinite(agentWidth) || agentWidth <= 0.0) {
      return new SupportDecision(0, Double.POSITIVE_INFINITY, false);
    }
    final boolean plus = finite(positive) && positiveBlockClear && positiveFriendlyClear;
    final boolean minus = finite(negative) && negativeBlockClear && negativeFriendlyClear;
    if (!plus && !minus) {
      return new SupportDecision(0, Double.POSITIVE_INFINITY, false);
    }

    final double positiveCost = plus
        ? localCost(self, positive, localPeers, requiredSeparation)
        : Double.POSITIVE_INFINITY;
    final double negativeCost = minus
        ? localCost(self, negative, localPeers, requiredSeparation)
        : Double.POSITIVE_INFINITY;
    // previous is normalized to -1, 0 or 1. Zero means no side is held yet, so the hysteresis
    // branches are skipped.
    final int previous = Integer.compare(currentSide, 0);
    // Example: holding +1 with costs 5.0 positive and 4.5 negative and width 0.6, 5.0 is at most
    // 5.1, so the side stays +1. A negative cost of 4.3 would switch to -1.
    final int selected;
    if (plus && !minus) selected = 1;
    else if (minus && !plus) selected = -1;
    // Hysteresis: keep the previous side unless the alternative is decisively less crowded.
    else if (previous > 0 && positiveCost <= negativeCost + agentWidth) selected = 1;
    else if (previous < 0 && negativeCost <= positiveCost + agentWidth) selected = -1;
    else if (positiveCost < negativeCost) selected = 1;
    else if (negativeCost < positiveCost) selected = -1;
    else selected = Math.floorMod(formationSlot, 2) == 0 ? 1 : -1;
    // Clearance is reported as verified whenever a side is chosen, because both clearance flags
    // were required for that side.
    return new SupportDecision(selected, selected > 0 ? positiveCost : negativeCost, true);
  }

  public static double localCost(
      SwarmCombatPlanner.Vec2 self,
      SwarmCombatPlanner.Vec2 candidate,
      List<SwarmCombatPlanner.Vec2> localPeers,
      double separation
  ) {
    if (!finite(self) || !finite(candidate) || !Double.isFinite(separation) || separation <= 0.0) {
      return Double.POSITIVE_INFINITY;
    }
    // Cost is the travel distance plus, for each finite peer, how far inside the separation the
    // candidate lies. Example: distance 3, separation 2 and a peer 0.5 away add 1.5, giving 4.5.
    double cost = self.subtract(candidate).length();
    if (localPeers != null) {
      for (SwarmCombatPlanner.Vec2 peer : localPeers) {
        if (!finite(peer)) continue;
        cost += Math.max(0.0, separation - candidate.subtract(peer).length());
      }
    }
    return cost;
  }

  private static boolean finite(SwarmCombatPlanner.Vec2 v) {
    return v != null && Double.isFinite(v.x()) && Double.isFinite(v.z());
  }

  private SwarmSupportPositionPolicy() {}
}

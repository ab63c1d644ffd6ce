/*
 * Checks whether a search plan's anchor point is already well covered. The anchor lies one search
 * radius from the last known target position, along the plan's angle. If it is well covered, up to
 * four neighbouring sectors 30 degrees apart are sampled in an order that depends on the slot.
 * Each candidate is scored as its coverage plus a fixed cost per sector shifted. The lowest score
 * wins only if it beats the original coverage by the required margin. A winning shift rotates the
 * plan's angle and moves its destination by the same displacement as the anchor; every other plan
 * field is kept.
 */
package dev.mivebex.algorithm;

import java.util.function.ToDoubleFunction;

/**
 * Rejects a search sector only when stable coverage gives a decisive expected score advantage.
 *
 * <p>The policy never moves the destination by an arbitrary world bearing. It samples neighboring
 * sectors around the target's last-known-position anchor, and shifts the complete search pattern only when
 * a neighboring sector is substantially less covered.</p>
 */
public final class SwarmSearchCoveragePolicy {
  /**
   * Each shift step turns the anchor by 30 degrees, so shifts of plus or minus 2 reach 60 degrees
   * either side.
   */
  private static final double ANGLE_STEP = Math.PI / 6.0;
  private static final double MIN_BASE_COVERAGE = 0.35;
  private static final double MIN_SCORE_IMPROVEMENT = 0.15;
  private static final double SECTOR_SHIFT_COST = 0.08;
  private static final int[] EVEN_ORDER = {1, -1, 2, -2};
  private static final int[] ODD_ORDER = {-1, 1, -2, 2};

  public record Adjustment(SwarmSearchPlanner.SearchPlan plan, int sectorShift, double originalCoverage,
      double selectedCoverage) {}

  public static Adjustment adjust(
      SwarmSearchPlanner.SearchPlan plan,
      SwarmCombatPlanner.Vec2 lastKnownTarget,
      int stableSlot,
      ToDoubleFunction<SwarmCombatPlanner.Vec2> coverageAt,
      boolean modelCoverage
  ) {
    // Returned for disabled modelling or invalid input, so both coverages read as zero in that
    // case.
    Adjustment unchanged = new Adjustment(plan, 0, 0.0, 0.0);
    if (!modelCoverage || plan == null || !finite(plan.destination()) || !finite(lastKnownTarget)
        || !Double.isFinite(plan.searchRadius()) || plan.searchRadius() <= 0.0
        || !Double.isFinite(plan.angleRadians()) || coverageAt == null) {
      return unchanged;
    }

    final SwarmCombatPlanner.Vec2 originalAnchor = point(
        lastKnownTarget,
        plan.angleRadians(),
        plan.searchRadius()
    );
    final double originalCoverage = sample(coverageAt, originalAnchor);
    // A sector below this coverage is not searched enough to leave, so the plan is kept and the
    // original coverage is reported for both fields.
    if (originalCoverage < MIN_BASE_COVERAGE) {
      return new Adjustment(plan, 0, originalCoverage, originalCoverage);
    }

    double bestScore = originalCoverage;
    double selectedCoverage = originalCoverage;
    int selectedShift = 0;
    // The order only matters for ties: the strict comparison keeps the first of equal scores. Even
    // slots therefore favour +1 before -1, and odd slots favour -1 first. floorMod keeps negative
    // slots mapped to 0 or 1.
    final int[] order = Math.floorMod(stableSlot, 2) == 0 ? EVEN_ORDER : ODD_ORDER;
    for (final int shift : order) {
      final double angle = plan.angleRadians() + shift * ANGLE_STEP;
      final SwarmCombatPlanner.Vec2 candidate = point(lastKnownTarget, angle, plan.searchRadius());
      final double coverage = sample(coverageAt, candidate);
      // Example: with original coverage 0.9, shift -2 at coverage 0.4 scores 0.56 and shift +1 at
      // 0.5 scores 0.58. Shift -2 wins, and 0.9 - 0.56 = 0.34 passes the 0.15 margin.
      final double score = coverage + Math.abs(shift) * SECTOR_SHIFT_COST;
      if (score < bestScore) {
        bestScore = score;
        selectedCoverage = coverage;
        selectedShift = shift;
      }
    }
    if (selectedShift == 0 || originalCoverage - bestScore < MIN_SCORE_IMPROVEMENT) {
      return new Adjustment(plan, 0, originalCoverage, originalCoverage);
    }

    final double newAngle = plan.angleRadians() + selectedShift * ANGLE_STEP;
    final SwarmCombatPlanner.Vec2 newAnchor = point(lastKnownTarget, newAngle, plan.searchRadius());
    // The destination is moved by the anchor's displacement rather than reset to the new anchor,
    // so the whole pattern shifts rigidly.
    final SwarmCombatPlanner.Vec2 displacement = newAnchor.subtract(originalAnchor);
    final SwarmSearchPlanner.SearchPlan adjusted = new SwarmSearchPlanner.SearchPlan(
        plan.destination().add(displacement),
        plan.searchRadius(),
        newAngle,
        plan.separationMagnitude(),
        plan.cohesionMagnitude(),
        plan.alignmentMagnitude(),
        plan.steeringMagnitude()
    );
    return new Adjustment(adjusted, selectedShift, originalCoverage, selectedCoverage);
  }

  private static SwarmCombatPlanner.Vec2 point(
      SwarmCombatPlanner.Vec2 center, double angle, double radius) {
    return center.add(new SwarmCombatPlanner.Vec2(Math.cos(angle), Math.sin(angle)).scale(radius));
  }

  private static double sample(
      ToDoubleFunction<SwarmCombatPlanner.Vec2> provider,
      SwarmCombatPlanner.Vec2 point
  ) {
    final double value = provider.applyAsDouble(point);
    // Non-finite samples count as zero and negatives are clamped to zero, which makes such a
    // sector look unsearched and therefore preferred.
    return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
  }

  private static boolean finite(SwarmCombatPlanner.Vec2 point) {
    return point != null && Double.isFinite(point.x()) && Double.isFinite(point.z());
  }

  private SwarmSearchCoveragePolicy() {}
}

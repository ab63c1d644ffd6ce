package dev.mivebex.algorithm;

/**
 * Pure, geometry-only helper for skeleton visual disengagement.
 *
 * <p>The candidate points are offset perpendicular to the target bearing rather
 * than by a world-axis side-step. This preserves apparent bearing better than
 * naively toggling west/east movement. This class only supplies
 * deterministic candidate geometry and feasibility selection.</p>
 */
public final class SwarmSkeletonSightlinePolicy {
  /** Lateral offset of each candidate point, in blocks. */
  public static final double SIDESTEP_BLOCKS = 2.5;

  public record Candidates(
      SwarmCombatPlanner.Vec2 left,
      SwarmCombatPlanner.Vec2 right,
      boolean valid
  ) {}

  public static Candidates propose(
      SwarmCombatPlanner.Vec2 skeleton,
      SwarmCombatPlanner.Vec2 visibleTarget
  ) {
    if (!finite(skeleton) || !finite(visibleTarget)) {
      // Invalid input echoes the skeleton argument for both points, which may be null, so callers
      // must check valid.
      return new Candidates(skeleton, skeleton, false);
    }
    final SwarmCombatPlanner.Vec2 toward = visibleTarget.subtract(skeleton);
    final double length = toward.length();
    // A target closer than 0.75 blocks yields no candidates.
    if (length < 0.75) return new Candidates(skeleton, skeleton, false);
    // The unit bearing is rotated 90 degrees in the x-z plane. For example, toward (4, 0) gives
    // side (0, 1), so left lies 2.5 blocks along +z.
    final SwarmCombatPlanner.Vec2 side = new SwarmCombatPlanner.Vec2(
        -toward.z() / length,
        toward.x() / length
    );
    return new Candidates(
        skeleton.add(side.scale(SIDESTEP_BLOCKS)),
        skeleton.add(side.scale(-SIDESTEP_BLOCKS)),
        true
    );
  }

  public static SwarmCombatPlanner.Vec2 choose(
      Candidates pair, boolean leftFeasible, boolean rightFeasible, int stableSlot) {
    if (pair == null || !pair.valid()) return null;
    if (leftFeasible && rightFeasible) {
      // When both sides are open, even slots go left and odd slots go right. floorMod keeps
      // negative slots in the same pattern.
      return Math.floorMod(stableSlot, 2) == 0 ? pair.left() : pair.right();
    }
    if (leftFeasible) return pair.left();
    if (rightFeasible) return pair.right();
    return null;
  }

  private static boolean finite(SwarmCombatPlanner.Vec2 v) {
    return v != null && Double.isFinite(v.x()) && Double.isFinite(v.z());
  }

  private SwarmSkeletonSightlinePolicy() {}
}

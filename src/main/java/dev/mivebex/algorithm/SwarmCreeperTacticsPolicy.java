/*
 * Decides how a creeper closes on its target and, when staging applies, where it should wait. The
 * checks in choose run in a fixed order: an active fuse comes first, then search, then the staging
 * gate. stagingWaypoint re-checks the same distance band on its own and then picks one of two
 * slots flanking the approach axis.
 */
package dev.mivebex.algorithm;

import java.util.List;

/**
 * Chooses the creeper tactic: staged ingress to a side slot for visible,
 * confidently tracked targets within the staging band; otherwise search,
 * direct approach, or the vanilla fuse once fusing.
 */
public final class SwarmCreeperTacticsPolicy {
    /**
     * The band is exclusive at 7 and inclusive at 16. For example, a target at exactly 7.0 is
     * approached directly, while one at 16.0 can be staged.
     */
    public static final double STAGING_START_DISTANCE = 7.0;
    public static final double STAGING_END_DISTANCE = 16.0;

    /**
     * The staging centre sits this far short of the target along the approach
     * axis; the lateral offsets put one slot on either side of it.
     */
    public static final double STAGING_STANDOFF = 4.5;
    public static final double STAGING_LATERAL = 2.0;
    /**
     * This is the radius within which the creeper counts as already standing on a slot.
     */
    public static final double STAGING_ARRIVAL = 1.35;

    public enum Mode { SEARCH, APPROACH, STAGED_INGRESS, VANILLA_FUSE }

    /**
     * The multiplier is 0.94 only for staged ingress and 1.0 for every other mode.
     */
    public record Decision(Mode mode, double formationRadiusMultiplier) {}

    public static Decision choose(SwarmCombinedArmsPolicy.Plan operation, boolean searchMode,
                                  boolean directlyVisible, double confidence,
                                  double targetDistance, boolean fusing) {
        if (fusing) return new Decision(Mode.VANILLA_FUSE, 1.0);
        if (searchMode) return new Decision(Mode.SEARCH, 1.0);
        // Staging requires a plan that allows creeper staging, line of sight, a finite confidence
        // of at least 0.7, and a finite distance inside the band.
        boolean canStage = operation != null && operation.creeperStaging()
                && directlyVisible && Double.isFinite(confidence)
                && confidence >= 0.7
                && Double.isFinite(targetDistance)
                && targetDistance > STAGING_START_DISTANCE
                && targetDistance <= STAGING_END_DISTANCE;
        return canStage
                ? new Decision(Mode.STAGED_INGRESS, 0.94)
                : new Decision(Mode.APPROACH, 1.0);
    }

    /**
     * Picks the closer, less crowded of two staging slots; null when outside the
     * staging band or already at a slot.
     */
    public static SwarmCombatPlanner.Vec2 stagingWaypoint(SwarmCombatPlanner.Vec2 self,
                                                          SwarmCombatPlanner.Vec2 target,
                                                          SwarmCombatPlanner.Vec2 approachAxis,
                                                          List<SwarmCombatPlanner.Vec2> sameTargetAllies,
                                                          int stableSlot) {
        if (!finite(self) || !finite(target)) return null;
        double distance = self.subtract(target).length();
        if (!Double.isFinite(distance) || distance <= STAGING_START_DISTANCE
                || distance > STAGING_END_DISTANCE) return null;
        // When the approach axis is missing or near zero, the creeper's own line to the target is
        // used instead.
        SwarmCombatPlanner.Vec2 axis = finite(approachAxis) && approachAxis.length() > 1.0e-6
                ? approachAxis.normalized()
                : target.subtract(self).normalized();
        // This is the axis rotated by 90 degrees. For example, with the target at (0,0) and self
        // at (0,-12), the axis is (0,1), right is (-1,0), the centre is (0,-4.5), and the slots
        // are (-2,-4.5) and (2,-4.5).
        SwarmCombatPlanner.Vec2 right = new SwarmCombatPlanner.Vec2(-axis.z(), axis.x());
        SwarmCombatPlanner.Vec2 center = target.subtract(axis.scale(STAGING_STANDOFF));
        SwarmCombatPlanner.Vec2 firstSide =
                center.add(right.scale(STAGING_LATERAL));
        SwarmCombatPlanner.Vec2 secondSide =
                center.add(right.scale(-STAGING_LATERAL));
        if (self.subtract(firstSide).length() <= STAGING_ARRIVAL
                || self.subtract(secondSide).length() <= STAGING_ARRIVAL) {
            // Already at a staging slot.
            return null;
        }
        double firstScore = score(firstSide, self, sameTargetAllies);
        double secondScore = score(secondSide, self, sameTargetAllies);
        // When the scores are effectively tied, stableSlot chooses the side. floorMod keeps
        // negative slot numbers mapped to 0 or 1.
        if (Math.abs(firstScore - secondScore) < 1.0e-6) {
            return Math.floorMod(stableSlot, 2) == 0 ? firstSide : secondSide;
        }
        return firstScore < secondScore ? firstSide : secondSide;
    }

    private static double score(SwarmCombatPlanner.Vec2 candidate,
                                SwarmCombatPlanner.Vec2 self,
                                List<SwarmCombatPlanner.Vec2> allies) {
        // A lower score is better. The base score is the creeper's distance to the slot, and each
        // finite ally within 3 of the slot adds (3 - d) × 4, so an ally at distance 1 adds 8.
        double score = candidate.subtract(self).length();
        if (allies == null) return score;
        for (SwarmCombatPlanner.Vec2 ally : allies) {
            if (finite(ally)) {
                double d = candidate.subtract(ally).length();
                if (d < 3.0) score += (3.0 - d) * 4.0;
            }
        }
        return score;
    }

    private static boolean finite(SwarmCombatPlanner.Vec2 p) {
        return p != null && Double.isFinite(p.x()) && Double.isFinite(p.z());
    }

    private SwarmCreeperTacticsPolicy() {}
}

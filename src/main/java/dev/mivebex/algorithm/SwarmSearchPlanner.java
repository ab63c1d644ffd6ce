/*
 * Holds the plan record for a searching member: a destination on a ring plus its flocking and
 * steering magnitudes. The class itself cannot be instantiated.
 */
package dev.mivebex.algorithm;

/** Search plans for members that have lost their target. */
public final class SwarmSearchPlanner {
    /**
     * Where a searching member heads: its destination on a ring of searchRadius around the
     * last-known position at angleRadians, with the flocking and steering magnitudes it moves by.
     */
    public record SearchPlan(SwarmCombatPlanner.Vec2 destination, double searchRadius, double angleRadians,
                             double separationMagnitude, double cohesionMagnitude,
                             double alignmentMagnitude, double steeringMagnitude) {
    }

    private SwarmSearchPlanner() {}
}

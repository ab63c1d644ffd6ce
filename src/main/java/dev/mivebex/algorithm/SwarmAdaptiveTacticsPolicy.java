/*
 * Defines only the vocabulary of adaptive tactics: a two-value pattern, and a frame that pairs the
 * chosen pattern with the direction it is laid out along.
 */
package dev.mivebex.algorithm;

/** Tactical patterns a squad adapts between around its target. */
public final class SwarmAdaptiveTacticsPolicy {
    public enum Pattern {
        /** Ring the target, flanks leading along its forward direction. */
        SURROUND,
        /** Cut the target off ahead of its forward direction. */
        INTERCEPT
    }

    /** The chosen pattern and the unit forward direction it is laid out along. */
    public record Frame(Pattern pattern, SwarmCombatPlanner.Vec2 forward) {
    }

    private SwarmAdaptiveTacticsPolicy() {}
}

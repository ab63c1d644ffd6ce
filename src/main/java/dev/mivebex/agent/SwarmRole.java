/*
 * Formation slots a member can hold.
 */
package dev.mivebex.agent;

/** A member's place in the formation around its target. */
public enum SwarmRole {
    /** Presses the target head on. */
    CHASER,
    /**
     * The two side slots, one either side of the target.
     */
    FLANK_LEFT,
    FLANK_RIGHT,
    /** Follows the front and keeps pressure from behind. */
    REAR_PRESSURE
}

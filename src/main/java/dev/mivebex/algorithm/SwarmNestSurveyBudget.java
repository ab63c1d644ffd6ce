/*
 * A per-tick counter. The first call on a new tick resets the count, and later calls on that same
 * tick are granted until the cap is reached.
 */
package dev.mivebex.algorithm;

/**
 * Caps nest surveys per game tick. One budget serves a whole level, so every rally goal in it
 * draws from the same count.
 */
public final class SwarmNestSurveyBudget {
    /** Long.MIN_VALUE means no survey has been granted yet. */
    private long tick = Long.MIN_VALUE;
    private int granted;

    /**
     * Grants a survey while fewer than maxPerTick were granted at now. The count restarts on any
     * other tick, so a clock that has gone backwards also opens a fresh budget.
     */
    public boolean trySurvey(long now, int maxPerTick) {
        if (now != tick) {
            tick = now;
            granted = 0;
        }
        // A maxPerTick of zero or less refuses every survey. With a cap of 2, the first two calls
        // on a tick return true, the third returns false, and the next tick starts over.
        if (granted >= maxPerTick) return false;
        granted++;
        return true;
    }
}

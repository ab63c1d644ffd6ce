/*
 * Debounces changes of tactical pattern. Callers pass the State returned by the previous update
 * back in with each candidate Frame. A candidate with a new pattern is only marked pending, and
 * the old frame stays active until that same pattern has been offered for holdTicks ticks.
 */
package dev.mivebex.algorithm;

/** Switches tactical patterns only after a new pattern has stayed pending for the hold time. */
public final class SwarmTacticalHysteresisPolicy {
    public record State(SwarmAdaptiveTacticsPolicy.Frame activeFrame,
            SwarmAdaptiveTacticsPolicy.Pattern pendingPattern, long pendingSinceTick) {
        /**
         * Long.MIN_VALUE in pendingSinceTick means no pending timer is running.
         */
        public static State empty() { return new State(null, null, Long.MIN_VALUE); }
    }
    public record Result(State state, SwarmAdaptiveTacticsPolicy.Frame frame, boolean switched) {}

    public static Result update(State current, SwarmAdaptiveTacticsPolicy.Frame candidate,
                                long now, int holdTicks) {
        State state = current == null ? State.empty() : current;
        if (candidate == null || candidate.pattern() == null || now < 0)
            return new Result(state, state.activeFrame(), false);
        if (state.activeFrame() == null) {
            State next = new State(candidate, null, Long.MIN_VALUE);
            return new Result(next, candidate, true);
        }
        // A candidate matching the active pattern refreshes the frame and drops any pending
        // pattern, so a brief flicker restarts the wait.
        if (candidate.pattern() == state.activeFrame().pattern()) {
            State next = new State(candidate, null, Long.MIN_VALUE);
            return new Result(next, candidate, false);
        }
        if (holdTicks <= 0) {
            State next = new State(candidate, null, Long.MIN_VALUE);
            return new Result(next, candidate, true);
        }
        // A different pending pattern, or a clock that has gone backwards, restarts the timer at
        // now.
        if (state.pendingPattern() != candidate.pattern() || state.pendingSinceTick() == Long.MIN_VALUE
                || now < state.pendingSinceTick()) {
            State next = new State(state.activeFrame(), candidate.pattern(), now);
            return new Result(next, state.activeFrame(), false);
        }
        // With holdTicks 10 and a pattern pending since tick 100, tick 109 still returns the old
        // frame and tick 110 switches.
        if (now - state.pendingSinceTick() >= holdTicks) {
            State next = new State(candidate, null, Long.MIN_VALUE);
            return new Result(next, candidate, true);
        }
        return new Result(state, state.activeFrame(), false);
    }

    private SwarmTacticalHysteresisPolicy() {}
}

/*
 * Steps a colony's alert mode once per observation. A direct sighting, a nest attack or a visible
 * opponent forces COMBAT, and an ally alert moves any other mode to MOBILIZING. Otherwise
 * MOBILIZING, COMBAT and SEARCH go to SEARCH while target memory is valid and to RECOVER when it
 * is not, and RECOVER returns to WORK once quietTicks reaches recoverAfterTicks.
 */
package dev.mivebex.colony;

public final class ColonyAlertPolicy {
    private ColonyAlertPolicy() {}

    public enum Mode { WORK, MOBILIZING, COMBAT, SEARCH, RECOVER }

    public record Observation(boolean playerDirectlySeen, boolean nestAttacked, boolean allyAlertReceived,
            boolean opponentVisible, boolean targetMemoryValid, long quietTicks) {
        public Observation {
            if (quietTicks < 0) throw new IllegalArgumentException("quietTicks");
        }
    }

    public static Mode next(Mode current, Observation observation, long recoverAfterTicks) {
        if (current == null || observation == null || recoverAfterTicks < 1) {
            throw new IllegalArgumentException("invalid combat state inputs");
        }
        if (observation.playerDirectlySeen() || observation.nestAttacked()) return Mode.COMBAT;
        if (observation.opponentVisible()) return Mode.COMBAT;
        // A colony already in COMBAT ignores the ally alert and falls through, moving to SEARCH or
        // RECOVER.
        if (observation.allyAlertReceived() && current != Mode.COMBAT) return Mode.MOBILIZING;

        return switch (current) {
            case WORK -> Mode.WORK;
            case MOBILIZING -> observation.targetMemoryValid() ? Mode.SEARCH : Mode.RECOVER;
            case COMBAT -> observation.targetMemoryValid() ? Mode.SEARCH : Mode.RECOVER;
            case SEARCH -> observation.targetMemoryValid() ? Mode.SEARCH : Mode.RECOVER;
            case RECOVER -> observation.quietTicks() >= recoverAfterTicks ? Mode.WORK : Mode.RECOVER;
        };
    }

    /**
     * Every mode except WORK halts colony jobs, RECOVER included.
     */
    public static boolean suspendsColonyJobs(Mode mode) {
        return mode != Mode.WORK;
    }
}

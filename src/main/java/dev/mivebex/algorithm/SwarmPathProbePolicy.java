package dev.mivebex.algorithm;

/**
 * Counts the path queries a directional route probe needs: one per unblocked
 * direction, and none when the probe is disabled.
 */
public final class SwarmPathProbePolicy {
    private SwarmPathProbePolicy() {
    }

    public static int requiredQueries(boolean[] blocked, boolean progressReserveEnabled) {
        // Disabled, null or empty input costs no queries.
        if (!progressReserveEnabled || blocked == null || blocked.length == 0) {
            return 0;
        }

        int queries = 0;
        // Example: {true, false, false} needs 2 queries.
        for (boolean directionBlocked : blocked) {
            if (!directionBlocked) {
                queries++;
            }
        }
        return queries;
    }
}

package dev.mivebex.algorithm;

import java.util.LinkedHashMap;

/**
 * Bounded, time-decayed route-failure evidence keyed by position.
 *
 * <p>The map is access-ordered, so when the entry cap is exceeded the least
 * recently used entry is evicted first.
 */
public final class SwarmRouteFailureMemory {
    public static final int MAX_ENTRIES = 2048;
    public static final long FAILURE_WINDOW_TICKS = 80L;

    private record Failure(int count, long lastFailureTick) {
    }

    /**
     * The third argument selects access order. The get calls in shouldAvoid and failureCount
     * therefore also refresh an entry's recency.
     */
    private final LinkedHashMap<Long, Failure> failures = new LinkedHashMap<>(16, 0.75f, true);

    /** Records a failed step. Negative time throws; repeated or out-of-order reports are ignored. */
    public void reportFailure(long positionKey, long now) {
        if (now < 0L) throw new IllegalArgumentException("invalid route failure");
        prune(now);
        Failure previous = failures.get(positionKey);
        if (previous != null && now < previous.lastFailureTick()) {
            return;
        }
        // A second report in the same tick counts once.
        if (previous != null && now == previous.lastFailureTick()) {
            return;
        }
        // A gap over 80 ticks restarts the count at 1; otherwise it grows, capped at 8. Example:
        // reports at ticks 0, 50 and 200 give counts 1, 2, 1.
        int count = previous == null || now - previous.lastFailureTick() > FAILURE_WINDOW_TICKS
                ? 1 : Math.min(8, previous.count() + 1);
        failures.put(positionKey, new Failure(count, now));
        trim();
    }

    /** A destination becomes eligible again once its last failure is older than the cooldown. */
    public boolean shouldAvoid(long positionKey, long now, int threshold, long cooldownTicks) {
        if (now < 0L || threshold < 1 || cooldownTicks < 1L) {
            return false;
        }
        prune(now);
        Failure failure = failures.get(positionKey);
        if (failure == null || now < failure.lastFailureTick()) {
            return false;
        }
        // Pruning removes entries after 240 ticks, so avoidance ends by then even with a longer
        // cooldown.
        return failure.count() >= threshold && now - failure.lastFailureTick() < cooldownTicks;
    }

    /** Forgets all failure evidence for the position. */
    public void reportSuccess(long positionKey) {
        // The whole entry is removed, so a later failure starts again at count 1.
        failures.remove(positionKey);
    }

    public int size(long now) {
        // A negative time skips pruning and returns the raw size.
        if (now >= 0L) prune(now);
        return failures.size();
    }

    public int failureCount(long positionKey, long now) {
        if (now < 0L) return 0;
        prune(now);
        Failure failure = failures.get(positionKey);
        return failure == null ? 0 : failure.count();
    }

    private void prune(long now) {
        // Also drops entries stamped later than now, so a clock that moved backwards cannot leave
        // future-dated evidence behind.
        failures.entrySet().removeIf(entry -> now < entry.getValue().lastFailureTick()
                || now - entry.getValue().lastFailureTick() > FAILURE_WINDOW_TICKS * 3L);
    }

    private void trim() {
        while (failures.size() > MAX_ENTRIES) {
            // Iteration starts at the least recently accessed entry.
            failures.remove(failures.keySet().iterator().next());
        }
    }
}

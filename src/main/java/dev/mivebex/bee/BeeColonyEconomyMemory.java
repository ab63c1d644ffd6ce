/*
 * Rate-limits colony births and bonus honey per key by storing the tick of the last accepted claim
 * in one of two ledgers. A claim succeeds only once at least one interval has passed since the
 * stored tick. Entries older than MEMORY_TICKS are pruned before each claim or count. Each ledger
 * is capped at MAX_TRACKED_HIVES keys, and the least recently accessed key is evicted first.
 */
package dev.mivebex.bee;

import java.util.LinkedHashMap;

public final class BeeColonyEconomyMemory {
    public static final int MAX_TRACKED_HIVES = 1024;
    public static final long MEMORY_TICKS = 48000L;

    /**
     * Access order (the third constructor argument is true) moves a key to the end on get or put,
     * so the iterator's first key is always the least recently used one.
     */
    private final LinkedHashMap<Long, Long> lastBirthByRoot = new LinkedHashMap<>(16, 0.75f, true);
    private final LinkedHashMap<Long, Long> lastHoneyByHive = new LinkedHashMap<>(16, 0.75f, true);

    public boolean claimBirth(long colonyRoot, long now, long intervalTicks) {
        return claim(lastBirthByRoot, colonyRoot, now, intervalTicks);
    }

    public boolean claimHoney(long hivePosition, long now, long intervalTicks) {
        return claim(lastHoneyByHive, hivePosition, now, intervalTicks);
    }

    public int trackedColonies(long now) {
        prune(lastBirthByRoot, now);
        return lastBirthByRoot.size();
    }

    public int trackedHoneyHives(long now) {
        prune(lastHoneyByHive, now);
        return lastHoneyByHive.size();
    }

    private static boolean claim(
            LinkedHashMap<Long, Long> ledger,
            long key,
            long now,
            long intervalTicks
    ) {
        if (now < 0L || intervalTicks < 1L) {
            throw new IllegalArgumentException("invalid colony economy claim");
        }

        prune(ledger, now);
        Long previous = ledger.get(key);
        // A stored tick later than now, as after game time moves backwards, falls through and
        // restarts the timer. Example with previous 1000 and interval 600: now 1500 returns false;
        // now 1600 returns true and stores 1600.
        if (previous != null && now >= previous) {
            if (now - previous < intervalTicks) {
                return false;
            }

            ledger.put(key, now);
            trim(ledger);
            return true;
        }

        // An unknown key only starts its timer; the first claim succeeds one interval later.
        ledger.put(key, now);
        trim(ledger);
        return false;
    }

    private static void prune(LinkedHashMap<Long, Long> ledger, long now) {
        if (now < 0L) {
            return;
        }

        // Entries stamped in the future are kept. An entry stamped 0 is removed once now exceeds
        // 48000.
        ledger.entrySet().removeIf(
                entry -> now >= entry.getValue() && now - entry.getValue() > MEMORY_TICKS
        );
    }

    private static void trim(LinkedHashMap<Long, Long> ledger) {
        while (ledger.size() > MAX_TRACKED_HIVES) {
            // The first key in access order is the least recently touched one, so that key is
            // evicted.
            ledger.remove(ledger.keySet().iterator().next());
        }
    }
}

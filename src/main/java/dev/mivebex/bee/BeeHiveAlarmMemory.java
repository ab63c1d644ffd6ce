/*
 * Keeps, per hive key, a scan throttle and the latest threat alert. claimScan lets each hive scan
 * at most once per interval, report records a sighting and counts repeats of the same threat, and
 * active returns the alert until its hold window lapses, evicting it once stale. Both maps drop
 * their least recently touched hives beyond MAX_HIVES.
 */
package dev.mivebex.bee;

import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.UUID;

/**
 * Bounded block-pos alarm cache shared by all bees assigned to a vanilla hive.
 * It never stores an Entity reference, only the threat's UUID and packed position.
 */
public final class BeeHiveAlarmMemory {
    public static final int MAX_HIVES = 1024;
    public static final long DEFAULT_HOLD_TICKS = 120L;

    public record Alert(UUID observedThreat, long observedPosition, long lastObservedTick, int confirmations) {
        /**
         * report already caps confirmations at 3, so this cap only guards Alerts built elsewhere.
         */
        public int severity() { return Math.min(3, confirmations); }
    }

    private record Scan(long lastScanTick) {}

    /**
     * The true flag sets access order: every get or put moves the key to the tail, so trim's head
     * removal evicts the least recently used hive.
     */
    private final LinkedHashMap<Long, Alert> alerts = new LinkedHashMap<>(16, 0.75F, true);
    private final LinkedHashMap<Long, Scan> scans = new LinkedHashMap<>(16, 0.75F, true);

    /** Claims one scan window for this hive; returns false while the previous window is still open. */
    public boolean claimScan(long hive, long now, long intervalTicks) {
        if (now < 0 || intervalTicks < 1) throw new IllegalArgumentException("invalid scan clock");
        Scan previous = scans.get(hive);
        // With last scan 100 and interval 20, now 110 is refused and 120 claims; a clock earlier
        // than the stored tick is refused too.
        if (previous != null && (now < previous.lastScanTick() || now - previous.lastScanTick() < intervalTicks)) return false;
        scans.put(hive, new Scan(now));
        trim(scans, MAX_HIVES);
        return true;
    }

    public void report(long hive, UUID threat, long position, long now) {
        if (threat == null || now < 0) throw new IllegalArgumentException("invalid alarm report");
        Alert previous = alerts.get(hive);
        // Reports older than the stored sighting are dropped so a late report cannot overwrite a
        // newer alert.
        if (previous != null && now < previous.lastObservedTick()) return;
        // Sightings of one threat at ticks 100, 150 and 240 give 1, 2 and then 1 again, since 240
        // - 150 exceeds 80; a different threat also restarts at 1.
        int confirmations = previous != null && previous.observedThreat().equals(threat)
                && now - previous.lastObservedTick() <= 80L
                ? Math.min(3, previous.confirmations() + 1) : 1;
        alerts.put(hive, new Alert(threat, position, now, confirmations));
        trim(alerts, MAX_HIVES);
    }

    public Optional<Alert> active(long hive, long now, long holdTicks) {
        if (now < 0 || holdTicks < 1) throw new IllegalArgumentException("invalid alarm clock");
        Alert alert = alerts.get(hive);
        if (alert == null) return Optional.empty();
        // With hold 120 and last sighting 100 the alert lasts through tick 219 and is removed at
        // 220; a clock before the sighting also removes it.
        if (now < alert.lastObservedTick() || now - alert.lastObservedTick() >= holdTicks) {
            alerts.remove(hive);
            return Optional.empty();
        }
        return Optional.of(alert);
    }

    public void clear(long hive) { alerts.remove(hive); }
    /**
     * Counts alerts only, including stale ones that active has not yet checked.
     */
    public int trackedHives() { return alerts.size(); }

    private static <K, V> void trim(LinkedHashMap<K, V> map, int limit) {
        while (map.size() > limit) map.remove(map.keySet().iterator().next());
    }
}

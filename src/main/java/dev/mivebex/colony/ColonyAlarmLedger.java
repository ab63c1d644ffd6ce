package dev.mivebex.colony;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalLong;

/**
 * Recency ledger of alarm reports per colony root. A report lapses once it falls outside the
 * hold window and is then dropped from the ledger.
 */
public final class ColonyAlarmLedger {
    private record Incident(long tick, Long witnessPosition) {}
    /**
     * One incident per root. Only the most recent tick is kept.
     */
    private final Map<Long, Incident> incidents = new HashMap<>();

    public void report(long root, long tick) { reportInternal(root, tick, null); }
    public void report(long root, long tick, long witnessPosition) {
        reportInternal(root, tick, witnessPosition);
    }

    private void reportInternal(long root, long tick, Long witnessPosition) {
        if (tick < 0) throw new IllegalArgumentException("negative tick");
        var previous = incidents.get(root);
        // Older reports are ignored. A newer one replaces the entry, including its witness
        // position, even when the newer report has none.
        if (previous == null || tick > previous.tick()) {
            incidents.put(root, new Incident(tick, witnessPosition));
        } else if (tick == previous.tick() && previous.witnessPosition() == null && witnessPosition != null) {
            // Position annotation never extends recency; it only replaces an unannotated report
            // from the same tick.
            incidents.put(root, new Incident(tick, witnessPosition));
        }
    }

    public boolean active(long root, long now, long holdTicks) {
        if (now < 0 || holdTicks < 1) throw new IllegalArgumentException("invalid alarm clock");
        Incident incident = incidents.get(root);
        if (incident == null) return false;
        // Example: a report at tick 100 with hold 40 is active through tick 139 and lapses at 140.
        // A report stamped after now is also dropped. This means the query mutates the ledger.
        if (incident.tick() > now || now - incident.tick() >= holdTicks) {
            incidents.remove(root);
            return false;
        }
        return true;
    }

    public OptionalLong witnessPosition(long root, long now, long holdTicks) {
        if (!active(root, now, holdTicks)) return OptionalLong.empty();
        // Non-null here because active just returned true.
        var incident = incidents.get(root);
        return incident.witnessPosition() == null
                ? OptionalLong.empty()
                : OptionalLong.of(incident.witnessPosition());
    }

    /**
     * Includes lapsed roots that have not been queried since they lapsed.
     */
    public int trackedRoots() { return incidents.size(); }
}

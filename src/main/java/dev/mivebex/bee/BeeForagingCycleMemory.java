/*
 * Tracks each bee by UUID across ticks to detect a finished foraging trip, which is a nectar
 * carrier losing its nectar near the same hive, and to build fatigue that a rest request later
 * pays back. observe runs on each tick per bee and returns the snapshot the event code uses for
 * flower credit and task needs; markRestRequested records a rest that observe redeems once the bee
 * has been near its hive long enough. Entries unseen for over 12,000 ticks are pruned on each
 * call, and the map holds at most 4,096 bees, dropping the least recently accessed.
 */
package dev.mivebex.bee;

import java.util.LinkedHashMap;
import java.util.UUID;

/** Bounded worker memory for completed foraging trips and hive-local rest. */
public final class BeeForagingCycleMemory {
    public static final int MAX_BEES = 4096;
    public static final long MEMORY_TICKS = 12_000L;
    public static final long MIN_REST_TICKS = 160L;
    /**
     * Sentinel for no flower, also used in restRequestedAt to mean no pending rest.
     */
    public static final long NO_FLOWER = Long.MIN_VALUE;

    public record Snapshot(
            double fatigue, int completedTripsSinceRest, boolean completedTrip,
            long completedFlower, long completedHive) {}

    private record Worker(
            boolean hasNectar, long flower, long hive, long lastSeenTick,
            int completedTripsSinceRest, double fatigue, long restRequestedAt) {}

    /**
     * Access order makes the first key the least recently looked-up bee, which trim removes first.
     */
    private final LinkedHashMap<UUID, Worker> workers = new LinkedHashMap<>(16, 0.75F, true);

    public Snapshot observe(UUID beeId, boolean hasNectar, Long savedFlower, long hive, boolean nearHive, long now) {
        if (beeId == null || now < 0L) throw new IllegalArgumentException("invalid bee observation");
        prune(now);
        Worker old = workers.get(beeId);
        if (old == null) {
            // A first sighting never counts as a completed trip; the flower is kept only when the
            // bee already carries nectar.
            long flower = hasNectar && savedFlower != null ? savedFlower : NO_FLOWER;
            workers.put(beeId, new Worker(hasNectar, flower, hive, now, 0, 0.0D, NO_FLOWER));
            trim();
            return snapshot(0.0D, 0, false, NO_FLOWER, hive);
        }
        if (now < old.lastSeenTick()) {
            return snapshot(old.fatigue(), old.completedTripsSinceRest(), false, NO_FLOWER, old.hive());
        }
        double fatigue = old.fatigue();
        int trips = old.completedTripsSinceRest();
        long restRequestedAt = old.restRequestedAt();
        // A pending rest is redeemed only near the hive and at least 160 ticks after the request:
        // fatigue drops by 0.75, floored at 0, and the trip count restarts.
        if (restRequestedAt != NO_FLOWER && nearHive && now >= restRequestedAt
                && now - restRequestedAt >= MIN_REST_TICKS) {
            fatigue = Math.max(0.0D, fatigue - 0.75D);
            trips = 0; restRequestedAt = NO_FLOWER;
        }
        // A trip completes only when nectar is lost near the same hive it was carried toward, so a
        // change of hive hides the trip.
        boolean completed = old.hasNectar() && !hasNectar && nearHive && old.hive() == hive;
        long completedFlower = NO_FLOWER; long completedHive = hive;
        if (completed) {
            completedFlower = old.flower(); completedHive = old.hive();
            trips = Math.min(1000, trips + 1);
            // Each trip adds 0.22 fatigue up to 1, so 0.5 becomes 0.72, or 0.64 when at least 160
            // ticks passed since the last observation and no rest is pending.
            fatigue = Math.min(1.0D, fatigue + 0.22D);
            if (now - old.lastSeenTick() >= MIN_REST_TICKS && restRequestedAt == NO_FLOWER) {
                fatigue = Math.max(0.0D, fatigue - 0.08D);
            }
        }
        // While carrying nectar, the last known flower is kept if the saved flower is cleared, so
        // the completed trip can still name it.
        long flower = hasNectar ? savedFlower == null ? old.flower() : savedFlower : NO_FLOWER;
        workers.put(beeId, new Worker(hasNectar, flower, hive, now, trips, fatigue, restRequestedAt));
        trim();
        return snapshot(fatigue, trips, completed, completedFlower, completedHive);
    }

    public boolean markRestRequested(UUID beeId, long now) {
        if (beeId == null || now < 0L) throw new IllegalArgumentException("invalid rest request");
        prune(now);
        Worker old = workers.get(beeId);
        if (old == null) {
            // An unknown bee is stored with hive 0 and no nectar, so its next observe cannot
            // complete a trip.
            workers.put(beeId, new Worker(false, NO_FLOWER, 0L, now, 0, 0.0D, now));
            trim();
            return true;
        }
        // A pending request is not renewed, so the original tick still governs the 160-tick wait.
        if (old.restRequestedAt() != NO_FLOWER) return false;
        workers.put(beeId, new Worker(old.hasNectar(), old.flower(), old.hive(), now,
                old.completedTripsSinceRest(), old.fatigue(), now));
        return true;
    }

    public double fatigue(UUID beeId, long now) {
        // Invalid input yields 0 instead of an exception.
        if (beeId == null || now < 0L) return 0.0D;
        prune(now);
        Worker worker = workers.get(beeId);
        return worker == null ? 0.0D : worker.fatigue();
    }

    public int completedTrips(UUID beeId, long now) {
        if (beeId == null || now < 0L) return 0;
        prune(now);
        Worker worker = workers.get(beeId);
        return worker == null ? 0 : worker.completedTripsSinceRest();
    }

    public int size(long now) { if (now >= 0L) prune(now); return workers.size(); }
    private static Snapshot snapshot(double fatigue, int trips, boolean completed, long flower, long hive) {
        return new Snapshot(fatigue, trips, completed, flower, hive);
    }
    /**
     * Drops bees not seen for over 12,000 ticks and any seen after now, scanning the whole map on
     * each call.
     */
    private void prune(long now) { workers.entrySet().removeIf(entry -> now < entry.getValue().lastSeenTick() || now - entry.getValue().lastSeenTick() > MEMORY_TICKS); }
    private void trim() { while (workers.size() > MAX_BEES) workers.remove(workers.keySet().iterator().next()); }
}

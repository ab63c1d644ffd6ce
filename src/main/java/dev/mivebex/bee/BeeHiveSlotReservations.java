/*
 * Reserves a slot in a target hive for each bee, so bees on their way count against its capacity.
 * Each bee holds at most one reservation, which expires 600 ticks after it is made. The map is
 * access-ordered and capped at 4096 entries, dropping the least recently used when over.
 */
package dev.mivebex.bee;

import java.util.LinkedHashMap;
import java.util.UUID;

public final class BeeHiveSlotReservations {
    public static final int MAX_RESERVATIONS = 4096;
    public static final long RESERVATION_TTL_TICKS = 600L;

    private record Reservation(long targetHive, long expiresAt) {}
    private final LinkedHashMap<UUID, Reservation> reservations = new LinkedHashMap<>(16, 0.75f, true);

    public boolean reserve(UUID beeId, long targetHive, int storedOccupants, long now, int maxOccupants) {
        if (beeId == null || storedOccupants < 0 || now < 0 || maxOccupants < 1 || storedOccupants > maxOccupants) {
            throw new IllegalArgumentException("invalid hive slot reservation");
        }
        prune(now);
        Reservation old = reservations.get(beeId);
        // Repeating a reservation for the same hive succeeds without extending its expiry.
        if (old != null && old.targetHive() == targetHive) return true;
        // The old reservation is dropped before counting, so a bee switching hives never holds two
        // slots.
        reservations.remove(beeId);
        // For example, with 3 slots, 1 stored occupant and 2 reservations, 1 + 2 ≥ 3 refuses.
        if (storedOccupants + reservedSlots(targetHive, now) >= maxOccupants) return false;
        reservations.put(beeId, new Reservation(targetHive, Math.addExact(now, RESERVATION_TTL_TICKS)));
        while (reservations.size() > MAX_RESERVATIONS) reservations.remove(reservations.keySet().iterator().next());
        return true;
    }

    public int reservedSlots(long hivePosition, long now) {
        prune(now);
        int count = 0;
        for (Reservation reservation : reservations.values()) if (reservation.targetHive() == hivePosition) count++;
        return count;
    }

    public boolean hasReservation(UUID beeId, long now) {
        prune(now);
        return beeId != null && reservations.containsKey(beeId);
    }

    public void reconcile(UUID beeId, Long currentHive, long now) {
        if (beeId == null) return;
        prune(now);
        Reservation reservation = reservations.get(beeId);
        // Drops the reservation when the bee has no hive or a hive other than the reserved one.
        if (reservation != null && (currentHive == null || reservation.targetHive() != currentHive)) {
            reservations.remove(beeId);
        }
    }

    public void release(UUID beeId) {
        if (beeId != null) reservations.remove(beeId);
    }

    public int reservationCount(long now) {
        prune(now);
        return reservations.size();
    }

    private void prune(long now) {
        // A reservation expires on exactly its expiresAt tick.
        reservations.entrySet().removeIf(entry -> now >= entry.getValue().expiresAt());
    }
}

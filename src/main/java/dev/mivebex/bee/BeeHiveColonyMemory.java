package dev.mivebex.bee;

import dev.mivebex.config.SwarmConfig;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Bounded, server-side hive snapshots and reservations shared by all loaded bees on a level. */
public final class BeeHiveColonyMemory {
    public static final int MAX_CACHED_HIVES = 1_024;
    public static final int MAX_RESERVATIONS = 4_096;
    public static final long SNAPSHOT_TTL_TICKS = 20L;
    public static final long RESERVATION_TTL_TICKS = 30L * 20L;

    private record Cached(BeeHiveColonySnapshot.Snapshot snapshot, long observedAt, int maxHives) {}

    /**
     * Every hive position of a component maps to the same Cached entry. Access-order trimming can
     * evict some of those positions while the others stay cached.
     */
    private final LinkedHashMap<Long, Cached> snapshots = new LinkedHashMap<>(16, 0.75F, true);
    private final BeeHiveSlotReservations reservations = new BeeHiveSlotReservations();

    /**
     * Returns the snapshot of the hive component containing the supplied home, reusing a cached
     * one that is younger than {@link #SNAPSHOT_TTL_TICKS} and was taken with the same limit.
     */
    public BeeHiveColonySnapshot.Snapshot snapshot(ServerLevel level, BlockPos home, long now, int maxHives) {
        if (level == null || home == null || now < 0L) {
            throw new IllegalArgumentException("invalid hive snapshot request");
        }
        // Called for its side effect of retiring expired reservations.
        reservations.reservationCount(now);
        Cached cached = snapshots.get(home.asLong());
        // Reuse needs the same limit and an age from 0 up to the TTL. Observed at 100, the
        // snapshot is reused through 119 and rescanned at 120. A clock earlier than observedAt
        // forces a rescan.
        if (cached != null && cached.maxHives() == maxHives
                && now >= cached.observedAt() && now - cached.observedAt() < SNAPSHOT_TTL_TICKS) {
            return cached.snapshot();
        }

        BeeHiveColonySnapshot.Snapshot fresh = BeeHiveColonySnapshot.scan(level, home, maxHives);
        Cached entry = new Cached(fresh, now, maxHives);
        // An empty snapshot stores nothing, so a home that is not a hive is rescanned on every
        // call.
        for (BlockPos position : fresh.positions()) {
            snapshots.put(position.asLong(), entry);
        }
        trimSnapshots();
        return fresh;
    }

    /** Drops the cached entries of every hive in the snapshot. */
    public void invalidate(BeeHiveColonySnapshot.Snapshot snapshot) {
        // A null snapshot is ignored.
        if (snapshot == null) {
            return;
        }
        for (BlockPos position : snapshot.positions()) {
            snapshots.remove(position.asLong());
        }
    }

    /** Reserves one slot in the target hive for the bee. */
    public boolean reserve(UUID beeId, BlockPos targetHive, int storedOccupants, long now) {
        if (targetHive == null) {
            throw new IllegalArgumentException("targetHive");
        }
        // Capacity is read from config on each call, so a change applies to the next reservation.
        return reservations.reserve(beeId, targetHive.asLong(), storedOccupants, now,
                SwarmConfig.BEE_HIVE_CAPACITY.get());
    }

    public int reservedSlots(long hivePosition, long now) {
        return reservations.reservedSlots(hivePosition, now);
    }

    public boolean hasReservation(UUID beeId, long now) {
        return reservations.hasReservation(beeId, now);
    }

    public void reconcile(UUID beeId, BlockPos currentHive, long now) {
        // A bee with no current hive is reconciled with null.
        reservations.reconcile(beeId, currentHive == null ? null : currentHive.asLong(), now);
    }

    public void release(UUID beeId) {
        reservations.release(beeId);
    }

    public int cachedHiveCount() {
        return snapshots.size();
    }

    public int reservationCount(long now) {
        return reservations.reservationCount(now);
    }

    /**
     * Removes the least recently accessed positions first, until at most MAX_CACHED_HIVES remain.
     */
    private void trimSnapshots() {
        while (snapshots.size() > MAX_CACHED_HIVES) {
            snapshots.remove(snapshots.keySet().iterator().next());
        }
    }
}

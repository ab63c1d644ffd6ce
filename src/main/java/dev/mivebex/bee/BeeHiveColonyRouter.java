/*
 * Reassigns a bee's home from a full hive to a less loaded hive in the same connected hive group.
 * The bee must be idle, close to home and without a pending reservation. The group comes from the
 * level's shared hive memory, and candidates are ranked by live occupants plus reserved slots. The
 * bee's home changes only after a slot is reserved, so bees routed in the same tick see each
 * other's claims.
 */
package dev.mivebex.bee;

import dev.mivebex.config.SwarmConfig;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;

/** Moves bees from a full hive to a connected hive that still has room. */
public final class BeeHiveColonyRouter {
    private BeeHiveColonyRouter() {}

    /** Chooses one already-loaded, non-full hive in the same complete vanilla-block component. */
    public static boolean routeOverflowBee(ServerLevel level, Bee bee, long now) {
        // Bees carrying nectar, remembering a flower, having stung or holding a target are left
        // alone, as is everything when the feature is switched off.
        if (level == null || bee == null || !bee.isAlive() || now < 0L
                || !SwarmConfig.ENABLED.get()
                || !SwarmConfig.BEE_CONNECTED_HIVE_GROWTH_ENABLED.get()
                || bee.hasNectar() || bee.getSavedFlowerPos() != null || bee.hasStung()
                || bee.getTarget() != null) {
            return false;
        }
        BlockPos home = bee.getHivePos();
        // The home must be loaded and within 24 blocks (squared distance 576) of the bee.
        if (home == null || !level.isInWorldBounds(home) || !level.hasChunkAt(home)
                || bee.distanceToSqr(home.getX() + 0.5D, home.getY() + 0.5D, home.getZ() + 0.5D) > 24.0D * 24.0D) {
            return false;
        }

        BeeHiveColonyMemory memory = BeeColonyRuntime.hives(level);
        // Reconcile the bee's reservation with its current home before routing.
        memory.reconcile(bee.getUUID(), home, now);
        // A bee that still holds a reservation is already being routed and is not routed twice.
        if (memory.hasReservation(bee.getUUID(), now)) {
            return false;
        }
        // One root hive plus the allowed extensions; the scan throws if this exceeds 33.
        int maxHives = SwarmConfig.BEE_HIVE_MAX_EXTENSIONS.get() + 1;
        BeeHiveColonySnapshot.Snapshot colony = memory.snapshot(level, home, now, maxHives);
        // Routing needs a fully scanned, non-overflowing group of at least two hives whose home is
        // at capacity; a home without a hive block entity reads -1 and is skipped.
        if (!colony.complete() || colony.overflow() || colony.hives().size() < 2
                || liveOccupants(level, home) < SwarmConfig.BEE_HIVE_CAPACITY.get()) {
            return false;
        }

        // Sort by live plus reserved load, then distance, then position as a tiebreak.
        List<Candidate> candidates = colony.hives().stream()
                .filter(hive -> !hive.position().equals(home))
                .map(hive -> new Candidate(hive.position(),
                        liveOccupants(level, hive.position())
                                + memory.reservedSlots(hive.position().asLong(), now),
                        bee.distanceToSqr(hive.position().getX() + 0.5D, hive.position().getY() + 0.5D,
                                hive.position().getZ() + 0.5D)))
                .filter(candidate -> candidate.load() >= 0
                        && candidate.load() < SwarmConfig.BEE_HIVE_CAPACITY.get())
                .sorted(Comparator.comparingInt(Candidate::load)
                        .thenComparingDouble(Candidate::distance)
                        .thenComparingLong(candidate -> candidate.position().asLong()))
                .toList();

        for (Candidate candidate : candidates) {
            // Occupants are read again because a missing block entity gives -1, which a
            // reservation could lift to a load of 0 that passed the filter.
            int occupants = liveOccupants(level, candidate.position());
            // If the reservation is refused the next ranked hive is tried.
            if (occupants < 0 || !memory.reserve(bee.getUUID(), candidate.position(), occupants, now)) {
                continue;
            }
            bee.setHivePos(candidate.position());
            return true;
        }
        return false;
    }

    private record Candidate(BlockPos position, int load, double distance) {}

    /**
     * Returns -1 when the position holds no beehive block entity.
     */
    private static int liveOccupants(ServerLevel level, BlockPos position) {
        return level.getBlockEntity(position) instanceof BeehiveBlockEntity hive
                ? hive.getOccupantCount() : -1;
    }
}

/*
 * Decides whether one alarm witness may rally from its UUID, flags and squared distance alone.
 */
package dev.mivebex.colony;

import java.util.Objects;
import java.util.UUID;

/** Pure local admission decision for alarm witnesses; it never scans entities or chunks. */
public final class ColonyRallyPolicy {
    public static final double MIN_DISTANCE_SQUARED = 7.0D * 7.0D;
    public static final double MAX_DISTANCE_SQUARED = 40.0D * 40.0D;

    private ColonyRallyPolicy() {}

    public static boolean mayRally(
        UUID member, boolean hasAlarm, boolean idle, boolean witnessChunkLoaded, double distanceSquared) {
        Objects.requireNonNull(member);
        if (!Double.isFinite(distanceSquared)) return false;
        // floorMod keeps negative hashes in 0..2. A hash of -4 gives 2 and is selected, while a
        // hash of 6 gives 0 and never rallies.
        boolean selected = Math.floorMod(member.hashCode(), 3) != 0; // bounded 2/3 rota
        return selected && hasAlarm && idle && witnessChunkLoaded
            && distanceSquared >= MIN_DISTANCE_SQUARED && distanceSquared <= MAX_DISTANCE_SQUARED;
    }
}

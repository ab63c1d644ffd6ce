/*
 * Keeps, per nest root key, the latest game tick at which each member UUID was seen, so repeated
 * sightings of one member count once. Reads prune stale entries, and a root whose map empties is
 * dropped.
 */
package dev.mivebex.colony;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Exact deduplicating witness census, with deterministic malformed-entry cleanup during reads. */
public final class ColonyPopulationLedger {
    private final Map<Long, Map<UUID, Long>> byRoot = new HashMap<>();

    public void observe(long root, UUID memberId, long tick) {
        Objects.requireNonNull(memberId);
        if (tick < 0) throw new IllegalArgumentException("negative game tick");
        // Math::max keeps the newest tick per member, so an older tick arriving late cannot
        // shorten that member's lifetime.
        byRoot.computeIfAbsent(root, ignored -> new HashMap<>()).merge(memberId, tick, Math::max);
    }

    public int count(long root, long now, long expiryTicks) {
        if (now < 0 || expiryTicks < 1) throw new IllegalArgumentException("invalid observation age");
        Map<UUID, Long> members = byRoot.get(root);
        if (members == null) return 0;
        Iterator<Map.Entry<UUID, Long>> it = members.entrySet().iterator();
        while (it.hasNext()) {
            long seenAt = it.next().getValue();
            // Future-stamped entries are removed too. With expiryTicks 400 and now 1000, a member
            // seen at 600 (age 400) is dropped while one seen at 601 (age 399) is kept.
            if (seenAt > now || now - seenAt >= expiryTicks) it.remove();
        }
        int result = members.size();
        // Removing the empty root map is the only way a root leaves byRoot, so trackedRoots
        // shrinks only after a count finds nothing live.
        if (result == 0) byRoot.remove(root);
        return result;
    }

    public int trackedRoots() {
        return byRoot.size();
    }
}

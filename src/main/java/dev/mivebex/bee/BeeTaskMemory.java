/*
 * Remembers each bee's last task so repeated assignment keeps hysteresis. assign prunes expired
 * entries, reads the bee's previous task and passes it to BeeTaskPolicy.select as the incumbent,
 * together with a worker profile looked up by bee id. Entries expire MEMORY_TICKS after their last
 * update, and the map is capped at MAX_ASSIGNMENTS.
 */
package dev.mivebex.bee;

import java.util.LinkedHashMap;
import java.util.UUID;

public final class BeeTaskMemory {
    public static final int MAX_ASSIGNMENTS = 4096;
    public static final long MEMORY_TICKS = 12_000L;
    private static final double SWITCH_PENALTY = 0.14;

    private record Assignment(BeeTaskPolicy.Task task, long updatedAt) {}

    /**
     * The true flag orders iteration by access, so get and put move a bee to the end and the first
     * key is the one touched longest ago; the loop below evicts from there.
     */
    private final LinkedHashMap<UUID, Assignment> assignments = new LinkedHashMap<>(16, 0.75F, true);

    public BeeTaskPolicy.Task assign(UUID beeId, BeeTaskPolicy.Needs needs, long now) {
        if (beeId == null || needs == null || now < 0) throw new IllegalArgumentException("invalid bee task assignment");
        prune(now);
        Assignment old = assignments.get(beeId);
        // A stored time ahead of now, as when the clock runs backwards, returns the stored task
        // without refreshing it.
        if (old != null && now < old.updatedAt()) return old.task();
        BeeTaskPolicy.Task previous = old == null ? BeeTaskPolicy.Task.FORAGE : old.task();
        // An incumbent whose own need is zero loses its standing; for example, a resting bee with
        // fatigue 0 is treated as foraging, so REST pays the switch penalty like any rival.
        if ((previous == BeeTaskPolicy.Task.REST && needs.fatigue() == 0)
                || (previous == BeeTaskPolicy.Task.BUILD && needs.spaceShortage() == 0)
                || (previous == BeeTaskPolicy.Task.GUARD && needs.threat() == 0)
                || (previous == BeeTaskPolicy.Task.NURSE && needs.broodDemand() == 0)) previous = BeeTaskPolicy.Task.FORAGE;
        BeeTaskPolicy.Task selected = BeeTaskPolicy.select(needs, workerProfile(beeId), previous, SWITCH_PENALTY);
        assignments.put(beeId, new Assignment(selected, now));
        while (assignments.size() > MAX_ASSIGNMENTS) assignments.remove(assignments.keySet().iterator().next());
        return selected;
    }

    public void clear(UUID beeId) {
        if (beeId != null) assignments.remove(beeId);
    }

    public int size(long now) {
        if (now >= 0) prune(now);
        return assignments.size();
    }

    private void prune(long now) {
        // Future-dated entries are kept, and the rest go once 12000 ticks have passed; an entry
        // updated at 1000 is pruned from now 13000.
        assignments.entrySet().removeIf(entry -> now >= entry.getValue().updatedAt() && now - entry.getValue().updatedAt() >= MEMORY_TICKS);
    }

    private static BeeTaskPolicy.Worker workerProfile(UUID id) {
        return BeeCastePolicy.workerProfile(id);
    }

}

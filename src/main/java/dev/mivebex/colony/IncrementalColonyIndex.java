/*
 * Builds a colony's member set step by step across ticks, under a per-call budget. Cells whose
 * chunk is not loaded are set aside and re-queued only when retryDeferred is called. Member cells
 * enqueue their neighbours, while loaded non-member cells stop the spread. The queues and sets
 * persist between calls, so a caller can step repeatedly, retry, and query partial results until
 * reset starts over from a new origin.
 */
package dev.mivebex.colony;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/** Platform-free tick slice; unloaded frontier cells are deferred until an explicit retry is called. */
public final class IncrementalColonyIndex {
    private final ArrayDeque<ConnectedColonyLayout.Cell> pending = new ArrayDeque<>();
    /**
     * Mirrors pending, so a cell sits in the queue at most once even when several members reach
     * it.
     */
    private final Set<ConnectedColonyLayout.Cell> queued = new HashSet<>();
    /**
     * Loaded cells already tested, whether they matched or not, so they are not tested again until
     * reset.
     */
    private final Set<ConnectedColonyLayout.Cell> inspected = new HashSet<>();
    private final Set<ConnectedColonyLayout.Cell> members = new HashSet<>();
    /**
     * Unloaded cells wait here and are skipped by step; neighbours that are deferred are not
     * enqueued again.
     */
    private final Set<ConnectedColonyLayout.Cell> deferred = new HashSet<>();
    /**
     * False until the first step, so a fresh or reset index does not report itself complete.
     */
    private boolean initialized;

    public IncrementalColonyIndex(ConnectedColonyLayout.Cell origin) {
        enqueue(Objects.requireNonNull(origin));
    }

    public int step(int budget, Predicate<ConnectedColonyLayout.Cell> loaded,
        Predicate<ConnectedColonyLayout.Cell> sameBlock) {
        Objects.requireNonNull(loaded); Objects.requireNonNull(sameBlock);
        if (budget < 1) throw new IllegalArgumentException("budget");
        initialized = true;
        int processed = 0;
        while (processed < budget && !pending.isEmpty()) {
            ConnectedColonyLayout.Cell cell = pending.removeFirst();
            queued.remove(cell);
            // Already inspected or deferred cells are dequeued without using budget, so the return
            // value counts only real predicate tests.
            if (!inspected.contains(cell) && !deferred.contains(cell)) {
                processed++;
                // A deferred cell is not marked inspected, so after retryDeferred it is tested
                // again as if new.
                if (!loaded.test(cell)) deferred.add(cell);
                else {
                    inspected.add(cell);
                    if (!sameBlock.test(cell) || !members.add(cell)) continue;
                    for (ConnectedColonyLayout.Cell neighbor : cell.neighbors()) {
                        if (!inspected.contains(neighbor) && !deferred.contains(neighbor)) enqueue(neighbor);
                    }
                }
            }
        }
        return processed;
    }

    public void retryDeferred() {
        for (ConnectedColonyLayout.Cell cell : deferred) enqueue(cell);
        // Clearing after the loop keeps the iteration from modifying the set it walks.
        deferred.clear();
    }

    private void enqueue(ConnectedColonyLayout.Cell cell) {
        if (queued.add(cell)) pending.addLast(cell);
    }

    public int knownBlocks() { return members.size(); }
    public boolean contains(ConnectedColonyLayout.Cell position) { return members.contains(Objects.requireNonNull(position)); }
    /**
     * True after at least one step once nothing is pending, even if deferred cells remain.
     */
    public boolean completeForLoadedRegion() { return initialized && pending.isEmpty(); }
    public boolean hasDeferredFrontier() { return !deferred.isEmpty(); }

    public long capacity(long capacityPerBlock) {
        if (capacityPerBlock < 1) throw new IllegalArgumentException("capacityPerBlock");
        // The long overload of multiplyExact is used. For example, 5 members at 8 each gives 40,
        // and overflow throws.
        return Math.multiplyExact(members.size(), capacityPerBlock);
    }

    /** Defensive copy of the known member cells. */
    public Set<ConnectedColonyLayout.Cell> knownCells() { return Set.copyOf(members); }

    public void reset(ConnectedColonyLayout.Cell origin) {
        pending.clear(); queued.clear(); inspected.clear(); members.clear(); deferred.clear(); initialized = false;
        enqueue(Objects.requireNonNull(origin));
    }
}

/*
 * Throttles hive growth per hive by keeping, keyed by packed position, the tick each hive was last
 * evaluated and the tick it last expanded. claimColony gates an attempt and recordExpansion marks
 * success; claim is a single-hive gate on evaluation alone. Every call first prunes entries by
 * age, then caps each map at 1024 entries.
 */
package dev.mivebex.bee;

import java.util.Collection;
import java.util.LinkedHashMap;

public final class BeeHiveGrowthMemory {
    public static final int MAX_TRACKED_HIVES = 1024;
    public static final long EVALUATION_MEMORY_TICKS = 12000L;
    public static final long EXPANSION_MEMORY_TICKS = 48000L;
    /**
     * Access order is on, so reads move an entry to the end, and trim evicts the least recently
     * used hive first.
     */
    private final LinkedHashMap<Long, Long> lastEvaluationByHive = new LinkedHashMap<>(16, 0.75f, true);
    private final LinkedHashMap<Long, Long> lastExpansionByHive = new LinkedHashMap<>(16, 0.75f, true);

    public boolean claimColony(Collection<Long> hives, long now, long cooldownTicks) {
        if (hives == null || hives.isEmpty() || now < 0 || cooldownTicks < 0) throw new IllegalArgumentException("invalid colony growth claim");
        prune(now);
        for (Long hive : hives) {
            if (hive == null) throw new IllegalArgumentException("null hive position");
            Long evaluated = lastEvaluationByHive.get(hive);
            // A same-tick evaluation refuses the claim. Any later tick passes this check, so it
            // only removes duplicates within one tick.
            if (evaluated != null && evaluated.longValue() == now) return false;
            Long expanded = lastExpansionByHive.get(hive);
            // An expansion time in the future also refuses. For example, with a 6000-tick
            // cooldown, expansion at tick 1000 blocks until tick 7000.
            if (expanded != null && (now < expanded || now - expanded < cooldownTicks)) return false;
        }
        // All-or-nothing: no hive is stamped unless every hive passed both checks.
        for (Long hive : hives) lastEvaluationByHive.put(hive, now);
        trim(lastEvaluationByHive);
        return true;
    }

    public void recordExpansion(Collection<Long> hives, long now) {
        if (hives == null || hives.isEmpty() || now < 0) throw new IllegalArgumentException("invalid expansion record");
        prune(now);
        for (Long hive : hives) {
            if (hive == null) throw new IllegalArgumentException("null hive position");
            lastExpansionByHive.put(hive, now);
            lastEvaluationByHive.put(hive, now);
        }
        trim(lastExpansionByHive);
        trim(lastEvaluationByHive);
    }

    public boolean claim(long hivePosition, long now) {
        if (now < 0) throw new IllegalArgumentException("negative tick");
        prune(now);
        Long previous = lastEvaluationByHive.get(hivePosition);
        // The single-hive claim needs a strictly later tick than the last evaluation.
        if (previous != null && now <= previous) return false;
        lastEvaluationByHive.put(hivePosition, now);
        trim(lastEvaluationByHive);
        return true;
    }

    public int size(long now) {
        // A negative tick skips pruning and just reports the current evaluation count.
        if (now >= 0) prune(now);
        return lastEvaluationByHive.size();
    }

    private void prune(long now) {
        // Entries stamped later than now are kept, since both conditions need now to be at or
        // after the stamp.
        lastEvaluationByHive.entrySet().removeIf(e -> now >= e.getValue() && now - e.getValue() >= EVALUATION_MEMORY_TICKS);
        lastExpansionByHive.entrySet().removeIf(e -> now >= e.getValue() && now - e.getValue() >= EXPANSION_MEMORY_TICKS);
    }

    private static void trim(LinkedHashMap<Long, Long> map) {
        while (map.size() > MAX_TRACKED_HIVES) map.remove(map.keySet().iterator().next());
    }
}

/*
 * Keeps, for each hive keyed by packed position, up to 16 flower entries holding a blended
 * utility, the last report tick and a return count. report adds or blends entries and evicts the
 * oldest flower or the least recently used hive; observations expires entries and turns each into
 * a confidence from age and return count, which suggest and the event code rank. Ticks earlier
 * than a stored one are treated as stale.
 */
package dev.mivebex.bee;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

/** Bounded hive-local patch memory with deterministic eviction and decay. */
public final class BeeFlowerMemory {
    public static final int MAX_REMEMBERED_FLOWERS_PER_HIVE = 16;
    public static final int MAX_CACHED_HIVES = 1024;
    /**
     * Entries 2,400 ticks old or older are removed on the next observations call.
     */
    public static final long FLOWER_MEMORY_TICKS = 2_400L;

    public record FlowerObservation(long flower, double utility, long seenAt, int successfulReturns, double confidence) {}

    private record Observation(double value, long seenAt, int successfulReturns) {}
    /**
     * Access order means lookups by report, observations and forget move a hive to the end, so the
     * first key is the least recently used hive and is evicted first.
     */
    private final LinkedHashMap<Long, Map<Long, Observation>> byHive = new LinkedHashMap<>(16, 0.75F, true);

    public void report(long hive, long flower, double utility, long now) {
        if (now < 0L || !Double.isFinite(utility) || utility < 0.0D || utility > 1.0D) throw new IllegalArgumentException("invalid flower observation");
        Map<Long, Observation> patches = byHive.computeIfAbsent(hive, unused -> new HashMap<>());
        Observation existing = patches.get(flower);
        // A report older than the stored one is ignored, so a late report cannot overwrite newer
        // data.
        if (existing != null && now < existing.seenAt()) return;
        // The return count is capped at 16 by the per-hive constant.
        int returns = existing == null ? 1 : Math.min(MAX_REMEMBERED_FLOWERS_PER_HIVE, existing.successfulReturns() + 1);
        // Blending keeps 65% of the old value: 0.5 updated with 0.8 gives 0.605.
        double smoothed = existing == null ? utility : 0.65D * existing.value() + 0.35D * utility;
        patches.put(flower, new Observation(smoothed, now, returns));
        // Past 16 flowers, the one with the smallest last report tick is removed.
        if (patches.size() > MAX_REMEMBERED_FLOWERS_PER_HIVE) {
            long oldest = patches.entrySet().stream().min(Comparator.comparingLong(e -> e.getValue().seenAt())).orElseThrow().getKey();
            patches.remove(oldest);
        }
        while (byHive.size() > MAX_CACHED_HIVES) byHive.remove(byHive.keySet().iterator().next());
    }

    public List<FlowerObservation> observations(long hive, long now) {
        if (now < 0L) throw new IllegalArgumentException("negative tick");
        Map<Long, Observation> patches = byHive.get(hive); if (patches == null) return List.of();
        Iterator<Map.Entry<Long, Observation>> it = patches.entrySet().iterator(); List<FlowerObservation> result = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry<Long, Observation> entry = it.next(); Observation o = entry.getValue();
            // Entries from the future or 2,400 or more ticks old are removed while iterating.
            if (o.seenAt() > now || now - o.seenAt() >= FLOWER_MEMORY_TICKS) { it.remove(); continue; }
            // Freshness halves every 600 ticks and reliability reaches 1 at five returns; an entry
            // 600 ticks old with two returns gets 0.5 × 0.73 = 0.365.
            double freshness = BeeForagePolicy.confidenceAfter(now - o.seenAt(), 1.0D, 600L);
            double reliability = Math.min(1.0D, 0.55D + 0.09D * o.successfulReturns());
            result.add(new FlowerObservation(entry.getKey(), o.value(), o.seenAt(), o.successfulReturns(), freshness * reliability));
        }
        if (patches.isEmpty()) byHive.remove(hive);
        // Order follows the hash map, so callers break ties themselves.
        return List.copyOf(result);
    }

    public OptionalLong suggest(long hive, long now) {
        double best = Double.NEGATIVE_INFINITY; long bestPos = 0; boolean found = false;
        for (FlowerObservation observation : observations(hive, now)) {
            double score = observation.utility() * observation.confidence();
            // Ties go to the lower packed position.
            if (!found || score > best || (score == best && observation.flower() < bestPos)) {
                found = true; best = score; bestPos = observation.flower();
            }
        }
        return found ? OptionalLong.of(bestPos) : OptionalLong.empty();
    }

    public void forget(long hive, long flower) {
        Map<Long, Observation> patches = byHive.get(hive); if (patches == null) return;
        patches.remove(flower); if (patches.isEmpty()) byHive.remove(hive);
    }

    public int rememberedHives() { return byHive.size(); }
    public int rememberedFlowers(long hive) { Map<Long, Observation> patches = byHive.get(hive); return patches == null ? 0 : patches.size(); }
}

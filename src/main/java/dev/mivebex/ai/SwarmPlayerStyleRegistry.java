/*
 * Keeps, for each server level, a map from player id to a decaying style profile, and turns that
 * evidence into per-player snapshots or a level-wide summary. Every public method synchronizes on
 * the class, so all levels share one lock. observe is the only call that creates a level map or a
 * profile. The map keeps its least recently observed player first, so that player is evicted when
 * a new one arrives at the cap. Reads and writes both drop expired profiles first, and each
 * snapshot decays the stored counts to the given tick.
 */
package dev.mivebex.ai;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

/**
 * Server-side, per-level store for learned player combat styles.
 *
 * <p>The registry is intentionally synchronized and weakly keyed by
 * {@link ServerLevel}: callers outside the server thread cannot mutate one live
 * level's map concurrently, while stopped levels are collected without an
 * explicit cleanup hook. Profiles also decay and expire after prolonged player
 * absence.</p>
 */
public final class SwarmPlayerStyleRegistry {
    /** LRU/debounce cap for profiles retained for one level. */
    private static final int MAX_PROFILES = 64;
    /** Require this much decayed evidence before naming a dominant style. */
    private static final double MIN_CONFIDENT_SAMPLES = 5.0;
    /** Minimum share needed before replacing {@code MIXED}. */
    private static final double DOMINANT_SHARE = 0.55;
    /** Runner-up must trail by this much share to avoid fragile wins. */
    private static final double MIN_DOMINANCE_MARGIN = 0.15;

    /**
     * Only the first six values are recorded as evidence; observe ignores MIXED and UNKNOWN, which
     * appear only as results of the dominance test.
     */
    public enum AttackStyle { MELEE, PROJECTILE, EXPLOSIVE, FIRE, MAGIC, OTHER, MIXED, UNKNOWN }

    /**
     * The six style fields hold decayed, fractional evidence rather than hit counts, and
     * sampleMass decays at the same rate as the counts.
     */
    public record ProfileSnapshot(double melee, double projectile, double explosive, double fire, double magic,
                                  double other, double sampleMass, long lastObservedTick) {
        /**
         * Negative components are clamped to zero before they are summed.
         */
        public double total() {
            return Math.max(0.0, melee) + Math.max(0.0, projectile) + Math.max(0.0, explosive)
                    + Math.max(0.0, fire) + Math.max(0.0, magic) + Math.max(0.0, other);
        }

        public AttackStyle dominantStyle() {
            // The evidence gate uses sampleMass rather than the six-way total; for example, 4.8
            // decayed samples gives UNKNOWN however lopsided they are.
            if (sampleMass < MIN_CONFIDENT_SAMPLES || total() <= 0.0) return AttackStyle.UNKNOWN;
            double[] values = {melee, projectile, explosive, fire, magic, other};
            AttackStyle[] styles = {
                    AttackStyle.MELEE, AttackStyle.PROJECTILE, AttackStyle.EXPLOSIVE,
                    AttackStyle.FIRE, AttackStyle.MAGIC, AttackStyle.OTHER
            };
            // A single pass tracks the leader and the runner-up. Because the comparison is strict,
            // a tie keeps the earlier style as best and sets secondBest equal to it, giving a
            // margin of 0.
            int best = 0;
            double secondBest = 0.0;
            for (int i = 1; i < values.length; i++) {
                if (values[i] > values[best]) {
                    secondBest = values[best];
                    best = i;
                } else if (values[i] > secondBest) {
                    secondBest = values[i];
                }
            }
            double total = total();
            double dominantShare = values[best] / total;
            double dominanceMargin = (values[best] - secondBest) / total;
            // For example, with melee 6 and projectile 2 out of a total of 8, the share is 0.75
            // and the margin is 0.5, giving MELEE. With melee 5, projectile 4 and fire 1, the
            // share is 0.5, giving MIXED.
            return dominantShare >= DOMINANT_SHARE && dominanceMargin >= MIN_DOMINANCE_MARGIN
                    ? styles[best]
                    : AttackStyle.MIXED;
        }
    }

    /**
     * Shares are fractions of the pooled decayed total, and samples is the pooled sampleMass
     * rounded to the nearest integer.
     */
    public record Summary(int profiles, int samples, double meleeShare, double projectileShare,
                          double explosiveShare, double fireShare, double magicShare, double otherShare,
                          AttackStyle dominantStyle) {}

    /**
     * The weak keys let a level's entry go once nothing else strongly references that level. The
     * inner map's insertion order serves as recency order.
     */
    private static final Map<ServerLevel, LinkedHashMap<UUID, SwarmPlayerStyleProfile>> LEVELS = new WeakHashMap<>();

    public static synchronized void observe(ServerLevel level, UUID playerId, AttackStyle style, long now) {
        if (level == null || playerId == null || style == null || style == AttackStyle.MIXED || style == AttackStyle.UNKNOWN) return;
        LinkedHashMap<UUID, SwarmPlayerStyleProfile> profiles = LEVELS.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
        // Expiring before the cap check lets stale players free slots, so that live ones are not
        // evicted.
        expire(profiles, now);
        // Removing the entry and putting it back at the end moves this player to the most-recent
        // position.
        SwarmPlayerStyleProfile profile = profiles.remove(playerId);
        if (profile == null) {
            // Eviction happens only for a new player at the cap of 64, so a map never grows past
            // 64 entries.
            if (profiles.size() >= MAX_PROFILES) {
                Iterator<UUID> oldest = profiles.keySet().iterator();
                if (oldest.hasNext()) {
                    oldest.next();
                    oldest.remove();
                }
            }
            profile = new SwarmPlayerStyleProfile(now);
        }
        profile.observe(style, now);
        profiles.put(playerId, profile);
    }

    public static synchronized ProfileSnapshot snapshot(ServerLevel level, UUID playerId, long now) {
        if (level == null || playerId == null) return null;
        // get rather than computeIfAbsent is used here, so reading never creates a level entry.
        LinkedHashMap<UUID, SwarmPlayerStyleProfile> profiles = LEVELS.get(level);
        if (profiles == null) return null;
        expire(profiles, now);
        SwarmPlayerStyleProfile profile = profiles.get(playerId);
        return profile == null ? null : profile.snapshot(now);
    }

    public static synchronized Summary summary(ServerLevel level, long now) {
        if (level == null) return emptySummary();
        LinkedHashMap<UUID, SwarmPlayerStyleProfile> profiles = LEVELS.get(level);
        // The map can still become empty after expire; in that case the totals are zero and the
        // total check below returns the empty summary.
        if (profiles == null || profiles.isEmpty()) return emptySummary();
        expire(profiles, now);

        double[] totals = new double[6];
        double sampleMass = 0.0;
        for (SwarmPlayerStyleProfile profile : profiles.values()) {
            // Each snapshot decays its profile to now, so the pooled values all refer to the same
            // tick.
            ProfileSnapshot snapshot = profile.snapshot(now);
            totals[0] += snapshot.melee();
            totals[1] += snapshot.projectile();
            totals[2] += snapshot.explosive();
            totals[3] += snapshot.fire();
            totals[4] += snapshot.magic();
            totals[5] += snapshot.other();
            sampleMass += snapshot.sampleMass();
        }
        double total = 0.0;
        for (double value : totals) total += value;
        if (total <= 0.0) return emptySummary();
        // Pooling the raw evidence means players with more recent activity weigh more in the
        // dominant style than players with little activity.
        ProfileSnapshot aggregate = new ProfileSnapshot(
                totals[0], totals[1], totals[2], totals[3], totals[4], totals[5], sampleMass, now);
        return new Summary(profiles.size(), (int) Math.round(sampleMass),
                totals[0] / total, totals[1] / total, totals[2] / total,
                totals[3] / total, totals[4] / total, totals[5] / total,
                aggregate.dominantStyle());
    }

    public static synchronized void clear(ServerLevel level) {
        if (level != null) LEVELS.remove(level);
    }

    public static synchronized void clearAll() {
        LEVELS.clear();
    }

    /**
     * A profile expires when more than 12,000 ticks have passed since its last observation.
     */
    private static void expire(LinkedHashMap<UUID, SwarmPlayerStyleProfile> profiles, long now) {
        profiles.entrySet().removeIf(entry -> entry.getValue().isExpired(now));
    }

    private static int index(AttackStyle style) {
        return switch (style) {
            case MELEE -> 0;
            case PROJECTILE -> 1;
            case EXPLOSIVE -> 2;
            case FIRE -> 3;
            case MAGIC -> 4;
            case OTHER -> 5;
            case MIXED, UNKNOWN -> throw new IllegalArgumentException("Non-observation style");
        };
    }

    /**
     * The empty summary reports UNKNOWN with zero shares.
     */
    private static Summary emptySummary() {
        return new Summary(0, 0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, AttackStyle.UNKNOWN);
    }

    private SwarmPlayerStyleRegistry() {}
}

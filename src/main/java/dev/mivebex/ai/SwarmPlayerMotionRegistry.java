/*
 * Holds motion profiles per server level and per player UUID, fed by target observations, and
 * answers per-player snapshot and level-wide summary queries. Every public method is synchronized
 * on the class and shares the LEVELS map, whose keys are held weakly. Each call first drops
 * profiles past their time-to-live. Each level's map is kept in least-to-most recently observed
 * order and capped at 64 entries, so the least recently observed player is evicted first.
 */
package dev.mivebex.ai;

import dev.mivebex.algorithm.TargetObservation;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public final class SwarmPlayerMotionRegistry {
    private static final int MAX_PROFILES = 64;
    /**
     * A decayed sample mass below 5 makes the dominant style UNKNOWN.
     */
    private static final double MIN_CONFIDENT_SAMPLES = 5.0D;
    private static final double DOMINANT_SHARE = 0.55D;
    private static final double MIN_DOMINANCE_MARGIN = 0.15D;

    public enum MotionStyle { STATIONARY, WALKING, SPRINTING, ERRATIC, MIXED, UNKNOWN }

    public record ProfileSnapshot(double stationary,
                                  double walking,
                                  double sprinting,
                                  double erratic,
                                  double sampleMass,
                                  long lastObservedTick) {
        /**
         * Negative counts are clamped to zero before summing.
         */
        public double total() {
            return Math.max(0.0D, stationary) + Math.max(0.0D, walking)
                    + Math.max(0.0D, sprinting) + Math.max(0.0D, erratic);
        }

        /**
         * Worked example: stationary 1, walking 6, sprinting 2, erratic 1 gives a total of 10;
         * walking's share of 0.6 reaches 0.55 and its margin of (6-2)/10 = 0.4 reaches 0.15, so
         * the result is WALKING. Walking 5, sprinting 4, stationary 1 gives a share of only 0.5,
         * so the result is MIXED.
         */
        public MotionStyle dominantStyle() {
            if (sampleMass < MIN_CONFIDENT_SAMPLES || total() <= 0.0D) {
                return MotionStyle.UNKNOWN;
            }
            double[] values = new double[] {stationary, walking, sprinting, erratic};
            MotionStyle[] styles = new MotionStyle[] {
                    MotionStyle.STATIONARY, MotionStyle.WALKING,
                    MotionStyle.SPRINTING, MotionStyle.ERRATIC
            };
            // Tracks the top value and the runner-up. A value equal to the current best goes to
            // the runner-up branch, so an exact tie gives a zero margin and MIXED.
            int best = 0;
            double second = 0.0D;
            for (int i = 1; i < values.length; i++) {
                if (values[i] > values[best]) {
                    second = values[best];
                    best = i;
                } else if (values[i] > second) {
                    second = values[i];
                }
            }
            double total = total();
            return values[best] / total >= DOMINANT_SHARE
                    && (values[best] - second) / total >= MIN_DOMINANCE_MARGIN
                    ? styles[best] : MotionStyle.MIXED;
        }
    }

    /**
     * The shares are fractions of the summed, decayed style counts; samples is the summed sample
     * mass rounded to an int.
     */
    public record Summary(int profiles,
                          int samples,
                          double stationaryShare,
                          double walkingShare,
                          double sprintingShare,
                          double erraticShare,
                          MotionStyle dominantStyle) {}

    /**
     * Weak keys let a level that is no longer referenced elsewhere drop out of the map together
     * with its profiles.
     */
    private static final Map<ServerLevel, LinkedHashMap<UUID, SwarmPlayerMotionProfile>> LEVELS =
            new WeakHashMap<>();

    /**
     * Invalid input is ignored without any error.
     */
    public static synchronized void observe(ServerLevel level, TargetObservation observation, long now) {
        if (level == null || observation == null || observation.targetId() == null
                || !observation.hasFiniteVelocity() || now < 0L) {
            return;
        }
        LinkedHashMap<UUID, SwarmPlayerMotionProfile> profiles =
                LEVELS.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
        expire(profiles, now);
        UUID playerId = observation.targetId();
        // Re-inserting keeps the map ordered from least to most recently observed.
        SwarmPlayerMotionProfile profile = profiles.remove(playerId);
        if (profile == null) {
            // The first key is the least recently observed player; eviction only happens when a
            // new player arrives and the map is full.
            if (profiles.size() >= MAX_PROFILES) {
                Iterator<UUID> oldest = profiles.keySet().iterator();
                if (oldest.hasNext()) {
                    oldest.next();
                    oldest.remove();
                }
            }
            // A new profile starts both its decay clock and its last-observed tick at now.
            profile = new SwarmPlayerMotionProfile(now);
        }
        profile.observe(observation.velocityX(), observation.velocityZ(),
                observation.observationTick(), now);
        profiles.put(playerId, profile);
    }

    /**
     * Returns null for an unknown level, an unknown player, or a profile that has just expired.
     */
    public static synchronized ProfileSnapshot snapshot(ServerLevel level, UUID playerId, long now) {
        if (level == null || playerId == null) {
            return null;
        }
        LinkedHashMap<UUID, SwarmPlayerMotionProfile> profiles = LEVELS.get(level);
        if (profiles == null) {
            return null;
        }
        expire(profiles, now);
        SwarmPlayerMotionProfile profile = profiles.get(playerId);
        return profile == null ? null : profile.snapshot(now);
    }

    /**
     * Each profile's snapshot is decayed to now before summing, so older activity weighs less. The
     * aggregate's dominant style uses the same share and margin thresholds as a single profile.
     */
    public static synchronized Summary summary(ServerLevel level, long now) {
        if (level == null) {
            return emptySummary();
        }
        LinkedHashMap<UUID, SwarmPlayerMotionProfile> profiles = LEVELS.get(level);
        if (profiles == null || profiles.isEmpty()) {
            return emptySummary();
        }
        expire(profiles, now);
        double[] totals = new double[4];
        double sampleMass = 0.0D;
        for (SwarmPlayerMotionProfile profile : profiles.values()) {
            ProfileSnapshot snapshot = profile.snapshot(now);
            totals[0] += snapshot.stationary();
            totals[1] += snapshot.walking();
            totals[2] += snapshot.sprinting();
            totals[3] += snapshot.erratic();
            sampleMass += snapshot.sampleMass();
        }
        double total = 0.0D;
        for (double value : totals) {
            total += value;
        }
        // Profiles may all have decayed to zero weight; this is reported as empty rather than
        // dividing by zero.
        if (total <= 0.0D) {
            return emptySummary();
        }
        ProfileSnapshot aggregate = new ProfileSnapshot(totals[0], totals[1], totals[2],
                totals[3], sampleMass, now);
        // The profile count is taken after expiry, so it includes only live profiles.
        return new Summary(profiles.size(), (int) Math.round(sampleMass),
                totals[0] / total, totals[1] / total, totals[2] / total, totals[3] / total,
                aggregate.dominantStyle());
    }

    public static synchronized void clear(ServerLevel level) {
        if (level != null) {
            LEVELS.remove(level);
        }
    }

    public static synchronized void clearAll() {
        LEVELS.clear();
    }

    /**
     * Removes every profile whose isExpired returns true for now; this runs before each read or
     * update.
     */
    private static void expire(LinkedHashMap<UUID, SwarmPlayerMotionProfile> profiles, long now) {
        profiles.entrySet().removeIf(entry -> entry.getValue().isExpired(now));
    }

    private static Summary emptySummary() {
        return new Summary(0, 0, 0.0D, 0.0D, 0.0D, 0.0D, MotionStyle.UNKNOWN);
    }

    private SwarmPlayerMotionRegistry() {
    }
}

/*
 * Picks the newest usable sighting of a target and, in fuseFreshest, blends it with slightly older
 * sightings of the same target into one weighted estimate. fuseFreshest first finds that anchor,
 * then walks the records in a sorted order. It filters them by target, age, vertical gap, and
 * horizontal spread after projecting each one forward by its velocity. SnapshotKey drops exact
 * duplicate records. The returned FusionResult reports how many records contributed and how far
 * apart they were.
 */
package dev.mivebex.algorithm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Select freshest memory and optionally fuse sightings within a fusion window. */
public final class TargetRelayPolicy {
    public record FusionResult(TargetObservation observation, int contributors,
                               double maximumHorizontalDisagreement) {
        /**
         * Contributors is 1 whenever nothing was blended, so fused() is false and the observation
         * is the anchor itself.
         */
        public boolean fused() { return contributors > 1; }
    }

    public static Optional<TargetObservation> selectFreshest(long currentTick, int memoryTicks,
                                                             List<TargetObservation> records) {
        // A record is kept when its age is from 0 to memoryTicks inclusive, so records dated after
        // currentTick are dropped.
        long maxAge = Math.max(0, memoryTicks);
        return records.stream()
                .filter(record -> record != null && record.targetId() != null)
                .filter(record -> { long age = currentTick - record.observationTick(); return age >= 0 && age <= maxAge; })
                .max(Comparator.comparingLong(TargetObservation::observationTick));
    }

    /**
     * Combine near-contemporaneous records after projecting each to the anchor
     * tick with its own finite velocity, capped at three blocks. Anchor timing
     * decides freshness; forward falls back to anchor when a contributor omits it.
     */
    public static Optional<FusionResult> fuseFreshest(long currentTick, int memoryTicks,
                                                      List<TargetObservation> records,
                                                      int fusionWindowTicks,
                                                      double maximumSpreadBlocks) {
        if (records == null || records.isEmpty() || currentTick < 0) return Optional.empty();
        int horizon = Math.max(0, memoryTicks);
        int window = Math.max(0, fusionWindowTicks);
        // A NaN or infinite spread limit becomes 0, so only records projecting exactly onto the
        // anchor's horizontal position can join it.
        double spreadLimit = Double.isFinite(maximumSpreadBlocks) ? Math.max(0, maximumSpreadBlocks) : 0;
        TargetObservation anchor = records.stream()
                .filter(TargetRelayPolicy::validPosition)
                .filter(record -> { long age = currentTick - record.observationTick(); return age >= 0 && age <= horizon; })
                .max(Comparator.comparingLong(TargetObservation::observationTick))
                .orElse(null);
        if (anchor == null) return Optional.empty();

        List<TargetObservation> ordered = new ArrayList<>(records);
        ordered.removeIf(Objects::isNull);
        // Sorting by tick and then position makes the summation order depend on the data rather
        // than on list order, except among records tying on all four keys.
        ordered.sort(Comparator.comparingLong(TargetObservation::observationTick)
                .thenComparingDouble(TargetObservation::x)
                .thenComparingDouble(TargetObservation::y)
                .thenComparingDouble(TargetObservation::z));
        Set<SnapshotKey> seen = new HashSet<>();
        double weightSum = 0, xSum = 0, ySum = 0, zSum = 0,
                forwardXSum = 0, forwardZSum = 0, velocityXSum = 0, velocityZSum = 0,
                maxDisagreement = 0;
        int contributors = 0;
        for (TargetObservation record : ordered) {
            if (!validPosition(record) || !anchor.targetId().equals(record.targetId())) continue;
            long age = currentTick - record.observationTick();
            // delta is how many ticks the record precedes the anchor. Records newer than the
            // anchor, more than the fusion window older, or over 4 blocks above or below it are
            // skipped.
            long delta = anchor.observationTick() - record.observationTick();
            if (age < 0 || age > horizon || delta < 0 || delta > window
                    || Math.abs(record.y() - anchor.y()) > 4.0) continue;
            // Records matching on tick and every coordinate, heading and velocity count only once.
            if (!seen.add(SnapshotKey.of(record))) continue;
            double projectedX = record.x(), projectedZ = record.z();
            // Older records are moved forward delta ticks along their velocity, but at most 3
            // blocks. For example, velocity 0.5 over 10 ticks gives 5 blocks, which is scaled by
            // 3/5 down to 3.
            if (record.hasFiniteVelocity() && delta > 0) {
                double dx = record.velocityX() * delta, dz = record.velocityZ() * delta;
                double displacement = Math.hypot(dx, dz);
                if (displacement > 3.0 && displacement > 1.0e-9) {
                    double scale = 3.0 / displacement; dx *= scale; dz *= scale;
                }
                projectedX += dx; projectedZ += dz;
            }
            double disagreement = Math.hypot(projectedX - anchor.x(), projectedZ - anchor.z());
            if (!Double.isFinite(disagreement) || disagreement > spreadLimit) continue;
            double confidence = record.confidence(currentTick, horizon);
            // Older records weigh less: the anchor weighs its full confidence, while a record 4
            // ticks older weighs a fifth of its own confidence.
            double weight = confidence / (1.0 + delta);
            if (!Double.isFinite(weight) || weight <= 0) continue;
            weightSum += weight;
            xSum += projectedX * weight;
            ySum += record.y() * weight;
            zSum += projectedZ * weight;
            // A missing heading borrows the anchor's, then falls back to 0.
            forwardXSum += finiteOr(record.forwardX(), finiteOr(anchor.forwardX(), 0)) * weight;
            forwardZSum += finiteOr(record.forwardZ(), finiteOr(anchor.forwardZ(), 0)) * weight;
            // Records without velocity still add to weightSum, which pulls the averaged velocity
            // toward zero.
            if (record.hasFiniteVelocity()) {
                velocityXSum += record.velocityX() * weight;
                velocityZSum += record.velocityZ() * weight;
            }
            maxDisagreement = Math.max(maxDisagreement, disagreement);
            contributors++;
        }
        // If at most one record contributed, or the weights vanish, the anchor is returned
        // unchanged.
        if (contributors <= 1 || weightSum <= 1.0e-12)
            return Optional.of(new FusionResult(anchor, 1, 0.0));
        // The fused record keeps the anchor's id and tick, so blending never makes an estimate
        // look newer.
        TargetObservation fused = new TargetObservation(anchor.targetId(), anchor.observationTick(),
                xSum / weightSum, ySum / weightSum, zSum / weightSum,
                forwardXSum / weightSum, forwardZSum / weightSum,
                velocityXSum / weightSum, velocityZSum / weightSum);
        return Optional.of(new FusionResult(fused, contributors, maxDisagreement));
    }

    private record SnapshotKey(long tick, long x, long y, long z,
                               long forwardX, long forwardZ, long velocityX, long velocityZ) {
        /**
         * doubleToLongBits makes NaN equal to NaN but keeps 0.0 and -0.0 apart.
         */
        static SnapshotKey of(TargetObservation observation) {
            return new SnapshotKey(observation.observationTick(),
                    Double.doubleToLongBits(observation.x()), Double.doubleToLongBits(observation.y()),
                    Double.doubleToLongBits(observation.z()), Double.doubleToLongBits(observation.forwardX()),
                    Double.doubleToLongBits(observation.forwardZ()), Double.doubleToLongBits(observation.velocityX()),
                    Double.doubleToLongBits(observation.velocityZ()));
        }
    }

    private static double finiteOr(double value, double fallback) { return Double.isFinite(value) ? value : fallback; }
    private static boolean validPosition(TargetObservation record) {
        return record != null && record.targetId() != null && record.hasFinitePosition()
                && Double.isFinite(record.x()) && Double.isFinite(record.y()) && Double.isFinite(record.z());
    }

    private TargetRelayPolicy() {}
}

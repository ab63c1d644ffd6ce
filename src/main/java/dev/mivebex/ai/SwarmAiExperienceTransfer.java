/*
 * Compares recorded simulation runs in pairs to estimate how adding one factor (sensing,
 * communication or navigation trouble) changes each tracked metric. analyze walks the fixed list
 * of preset comparisons, and matchPairs picks at most one control/treatment pair per seed. For
 * each Metric, analyze then collects per-pair values that meet a minimum sample count and sums
 * them up as medians, a consistency fraction, a confidence tier and an effect label. The resulting
 * Insight list is sorted and capped at MAX_INSIGHTS. The methods are static and share no mutable
 * state.
 */
package dev.mivebex.ai;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class SwarmAiExperienceTransfer {
    /**
     * These are relative limits checked by comparable: agent counts may differ by at most 25% and
     * durations by at most 20% of the larger value.
     */
    private static final double MAX_AGENT_COUNT_MISMATCH = 0.25;
    private static final double MAX_DURATION_MISMATCH = 0.20;
    private static final int MAX_INSIGHTS = 15;

    public enum Confidence { LOW, MEDIUM, HIGH }
    public enum Effect { IMPROVED, REGRESSED, NO_CLEAR_CHANGE, MIXED }

    public record RunSample(
            long id, long gameTick, String preset, int seed, long elapsedTicks, int agentCount,
            long communicationDelivered, long communicationDropped,
            long recoveryAttempts, long recoveryFailures,
            long searchSucceeded, long searchFailed, long searchReacquisitionTicks,
            long engineeringClaims, long engineeringCompleted) {
        public RunSample {
            // A null preset becomes "" so that the equals checks in matchPairs never see null.
            preset = preset == null ? "" : preset;
        }
        public double communicationDropRate() {
            // ratio returns 0.0 for a zero denominator, so a run with no messages reports a zero
            // drop rate.
            return ratio(communicationDropped, communicationDelivered + communicationDropped);
        }
        public double recoveryFailureRate() { return ratio(recoveryFailures, recoveryAttempts); }
        public double searchSuccessRate() { return ratio(searchSucceeded, searchSucceeded + searchFailed); }
        public double averageReacquisitionTicks() {
            // This is the mean number of ticks per successful search, or 0.0 when there were no
            // successes.
            return searchSucceeded <= 0 ? 0.0 : (double) searchReacquisitionTicks / searchSucceeded;
        }
        public double engineeringTaskCompletionRate() { return ratio(engineeringCompleted, engineeringClaims); }
    }

    public record Insight(
            String factor, String metric, String controlPreset, String treatmentPreset,
            double controlMedian, double treatmentMedian, double medianDelta,
            int matchedSeedPairs, int consistentPairs, long supportingSamples,
            Confidence confidence, Effect effect,
            List<Long> controlRunIds, List<Long> treatmentRunIds) {
        public Insight {
            // Null id lists become empty lists; other lists are copied into unmodifiable lists.
            controlRunIds = controlRunIds == null ? List.of() : List.copyOf(controlRunIds);
            treatmentRunIds = treatmentRunIds == null ? List.of() : List.copyOf(treatmentRunIds);
        }
        public boolean isTransferCandidate() {
            // Only an insight with MEDIUM or HIGH confidence and an IMPROVED or REGRESSED effect
            // qualifies.
            return confidence != Confidence.LOW
                    && effect != Effect.MIXED && effect != Effect.NO_CLEAR_CHANGE;
        }
        public String displayLine() {
            // Consistency prints as consistentPairs/matchedSeedPairs, and the delta prints with
            // its sign and three decimals, such as +0.045.
            return String.format(Locale.ROOT,
                    "%s/%s %s -> %s; delta=%+.3f; effect=%s; pairedSeeds=%d; consistency=%d/%d; samples=%d; confidence=%s; runs=%s/%s",
                    factor, metric, controlPreset, treatmentPreset, medianDelta, effect,
                    matchedSeedPairs, consistentPairs, matchedSeedPairs,
                    supportingSamples, confidence, controlRunIds, treatmentRunIds);
        }
    }

    public static List<Insight> analyze(List<RunSample> source) {
        // Fewer than two runs cannot form a pair; null runs are filtered out after this check.
        if (source == null || source.size() < 2) return List.of();
        List<RunSample> runs = source.stream().filter(Objects::nonNull).toList();
        List<Insight> insights = new ArrayList<>();
        for (Comparison comparison : COMPARISONS) {
            List<RunPair> pairs = matchPairs(runs, comparison);
            if (pairs.isEmpty()) continue;
            for (Metric metric : Metric.values()) {
                List<Observation> observations = new ArrayList<>();
                for (RunPair pair : pairs) {
                    long controlSamples = metric.samples(pair.control());
                    long treatmentSamples = metric.samples(pair.treatment());
                    // A pair is skipped if either run has fewer events than the metric's minimum;
                    // for example, COMMUNICATION_DROP_RATE needs at least 20 messages in each run.
                    if (controlSamples < metric.minimumSamples || treatmentSamples < metric.minimumSamples) continue;
                    double controlValue = metric.value(pair.control());
                    double treatmentValue = metric.value(pair.treatment());
                    if (!Double.isFinite(controlValue) || !Double.isFinite(treatmentValue)) continue;
                    // Each observation's sample weight is the smaller of the two runs' counts.
                    observations.add(new Observation(
                            pair, controlValue, treatmentValue, treatmentValue - controlValue,
                            Math.min(controlSamples, treatmentSamples)));
                }
                if (observations.isEmpty()) continue;

                double controlMedian = median(observations.stream().map(Observation::controlValue).toList());
                double treatmentMedian = median(observations.stream().map(Observation::treatmentValue).toList());
                // medianDelta is the median of the per-pair differences, not treatmentMedian minus
                // controlMedian; for example, deltas of -0.1, 0.02 and 0.05 give 0.02 whatever the
                // two separate medians are.
                double medianDelta = median(observations.stream().map(Observation::delta).toList());
                int consistentPairs = 0;
                long supportingSamples = 0;
                List<Long> controlIds = new ArrayList<>();
                List<Long> treatmentIds = new ArrayList<>();
                for (Observation observation : observations) {
                    // A pair counts as consistent when its delta falls on the same side of the
                    // metric's epsilon band as the median delta.
                    if (consistent(observation.delta(), medianDelta, metric.epsilon)) consistentPairs++;
                    supportingSamples += observation.samples();
                    controlIds.add(observation.pair().control().id());
                    treatmentIds.add(observation.pair().treatment().id());
                }
                // For example, 4 consistent pairs out of 5 give 0.8.
                double consistency = (double) consistentPairs / observations.size();
                Confidence confidence = confidence(observations.size(), consistency, supportingSamples);
                Effect effect = effect(metric, medianDelta, consistency);
                insights.add(new Insight(
                        comparison.factor(), metric.name(), comparison.controlPreset(),
                        comparison.treatmentPreset(), controlMedian, treatmentMedian, medianDelta,
                        observations.size(), consistentPairs, supportingSamples,
                        confidence, effect, controlIds, treatmentIds));
            }
        }
        // Highest confidence comes first (HIGH has the largest ordinal), then more paired seeds,
        // then more samples; List.sort is stable, so full ties keep the comparison-then-metric
        // order.
        insights.sort(Comparator
                .comparingInt((Insight value) -> value.confidence().ordinal()).reversed()
                .thenComparing(Comparator.comparingInt(Insight::matchedSeedPairs).reversed())
                .thenComparing(Comparator.comparingLong(Insight::supportingSamples).reversed()));
        // At most 15 insights are returned, taken from the top of the sorted list.
        return List.copyOf(insights.subList(0, Math.min(MAX_INSIGHTS, insights.size())));
    }

    private enum Metric {
        /**
         * The constructor arguments are whether a higher value is better, the band around zero
         * that counts as no change, and the minimum sample count each run needs.
         */
        COMMUNICATION_DROP_RATE(false, 0.02, 20) {
            double value(RunSample run) { return run.communicationDropRate(); }
            long samples(RunSample run) { return run.communicationDelivered() + run.communicationDropped(); }
        },
        RECOVERY_FAILURE_RATE(false, 0.02, 5) {
            double value(RunSample run) { return run.recoveryFailureRate(); }
            long samples(RunSample run) { return run.recoveryAttempts(); }
        },
        SEARCH_SUCCESS_RATE(true, 0.02, 3) {
            double value(RunSample run) { return run.searchSuccessRate(); }
            long samples(RunSample run) { return run.searchSucceeded() + run.searchFailed(); }
        },
        /**
         * Its epsilon of 2.0 is measured in ticks, not as a rate.
         */
        AVERAGE_REACQUISITION_TICKS(false, 2.0, 3) {
            double value(RunSample run) { return run.averageReacquisitionTicks(); }
            long samples(RunSample run) { return run.searchSucceeded(); }
        },
        ENGINEERING_TASK_COMPLETION_RATE(true, 0.02, 3) {
            double value(RunSample run) { return run.engineeringTaskCompletionRate(); }
            long samples(RunSample run) { return run.engineeringClaims(); }
        };

        private final boolean higherIsBetter;
        private final double epsilon;
        private final long minimumSamples;
        Metric(boolean higherIsBetter, double epsilon, long minimumSamples) {
            this.higherIsBetter = higherIsBetter;
            this.epsilon = epsilon;
            this.minimumSamples = minimumSamples;
        }
        abstract double value(RunSample run);
        abstract long samples(RunSample run);
    }

    private record Comparison(String factor, String controlPreset, String treatmentPreset) {}
    private record RunPair(RunSample control, RunSample treatment) {}
    private record Observation(
            RunPair pair, double controlValue, double treatmentValue, double delta, long samples) {}

    /**
     * In each comparison the treatment preset adds one factor to the control; sensing and
     * communication are each tested both alone and with the other fault already present.
     */
    private static final List<Comparison> COMPARISONS = List.of(
            new Comparison("SENSING", "BASELINE", "NOISY_SENSING"),
            new Comparison("SENSING", "LOSSY_COMMS", "COMBINED_FAULTS"),
            new Comparison("COMMUNICATION", "BASELINE", "LOSSY_COMMS"),
            new Comparison("COMMUNICATION", "NOISY_SENSING", "COMBINED_FAULTS"),
            new Comparison("NAVIGATION", "BASELINE", "NAVIGATION_STRESS"));

    private static List<RunPair> matchPairs(List<RunSample> runs, Comparison comparison) {
        Map<Integer, List<RunSample>> bySeed = new HashMap<>();
        for (RunSample run : runs) {
            // Runs shorter than 200 ticks or with no agents are excluded, which also keeps the
            // maxima divided by in comparable and mismatch above zero.
            if (run.elapsedTicks() < 200 || run.agentCount() <= 0
                    || (!comparison.controlPreset().equals(run.preset())
                    && !comparison.treatmentPreset().equals(run.preset()))) continue;
            bySeed.computeIfAbsent(run.seed(), ignored -> new ArrayList<>()).add(run);
        }
        List<Integer> seeds = new ArrayList<>(bySeed.keySet());
        // Seeds are sorted, so pairs, and the run id lists in each Insight, come out in ascending
        // seed order.
        seeds.sort(Integer::compareTo);
        List<RunPair> result = new ArrayList<>();
        for (int seed : seeds) {
            List<RunSample> controls = bySeed.get(seed).stream()
                    .filter(candidate -> comparison.controlPreset().equals(candidate.preset()))
                    .toList();
            List<RunSample> treatments = bySeed.get(seed).stream()
                    .filter(candidate -> comparison.treatmentPreset().equals(candidate.preset()))
                    .toList();
            // Each seed gives at most one pair; when a seed has several controls or treatments,
            // only the closest comparable combination is kept.
            RunPair best = null;
            double bestDistance = Double.MAX_VALUE;
            long bestRecency = Long.MIN_VALUE;
            for (RunSample control : controls) {
                for (RunSample treatment : treatments) {
                    if (!comparable(control, treatment)) continue;
                    // mismatch sums two relative differences: 10 against 12 agents gives 2/12 ≈
                    // 0.167, and 1000 against 900 ticks gives 0.1, for a total of ≈ 0.267; both
                    // parts are also within the limits in comparable.
                    double distance = mismatch(control, treatment);
                    long recency = Math.max(control.gameTick(), treatment.gameTick());
                    // Prefer the closest match; on a tie, the most recent pair wins.
                    if (distance < bestDistance - 1.0e-9
                            || (Math.abs(distance - bestDistance) <= 1.0e-9 && recency > bestRecency)) {
                        best = new RunPair(control, treatment);
                        bestDistance = distance;
                        bestRecency = recency;
                    }
                }
            }
            // A seed with no comparable control/treatment combination contributes no pair.
            if (best != null) result.add(best);
        }
        return List.copyOf(result);
    }

    private static boolean comparable(RunSample first, RunSample second) {
        // Each difference is divided by the larger of the two values, so the result lies between 0
        // and 1.
        double agentMismatch = Math.abs(first.agentCount() - second.agentCount())
                / (double) Math.max(first.agentCount(), second.agentCount());
        double durationMismatch = Math.abs(first.elapsedTicks() - second.elapsedTicks())
                / (double) Math.max(first.elapsedTicks(), second.elapsedTicks());
        return agentMismatch <= MAX_AGENT_COUNT_MISMATCH
                && durationMismatch <= MAX_DURATION_MISMATCH;
    }

    private static double mismatch(RunSample first, RunSample second) {
        double agentMismatch = Math.abs(first.agentCount() - second.agentCount())
                / (double) Math.max(first.agentCount(), second.agentCount());
        double durationMismatch = Math.abs(first.elapsedTicks() - second.elapsedTicks())
                / (double) Math.max(first.elapsedTicks(), second.elapsedTicks());
        return agentMismatch + durationMismatch;
    }

    private static boolean consistent(double delta, double medianDelta, double epsilon) {
        // With epsilon 0.02 and a median of 0.05, a delta of 0.03 is consistent but 0.01 is not; a
        // median inside the band requires the delta to be inside it too.
        if (medianDelta > epsilon) return delta > epsilon;
        if (medianDelta < -epsilon) return delta < -epsilon;
        return Math.abs(delta) <= epsilon;
    }

    private static Confidence confidence(int pairedSeeds, double consistency, long samples) {
        // For example, 5 pairs with 4 consistent (0.8) and 40 samples give HIGH. With exactly 3
        // pairs, 2/3 ≈ 0.667 is below 0.67, so MEDIUM needs all three to agree.
        if (pairedSeeds >= 5 && consistency >= 0.80 && samples >= 40) return Confidence.HIGH;
        if (pairedSeeds >= 3 && consistency >= 0.67 && samples >= 15) return Confidence.MEDIUM;
        return Confidence.LOW;
    }

    private static Effect effect(Metric metric, double delta, double consistency) {
        // The same 0.67 threshold applies here, so 2 consistent pairs out of 3 count as MIXED.
        if (consistency < 0.67) return Effect.MIXED;
        if (Math.abs(delta) <= metric.epsilon) return Effect.NO_CLEAR_CHANGE;
        // For lower-is-better metrics such as drop or failure rates, a negative delta counts as an
        // improvement.
        boolean improved = metric.higherIsBetter ? delta > 0.0 : delta < 0.0;
        return improved ? Effect.IMPROVED : Effect.REGRESSED;
    }

    /**
     * It sorts a copy and averages the two middle values for an even count; it is only called
     * after observations is known to be non-empty.
     */
    private static double median(List<Double> values) {
        List<Double> sorted = new ArrayList<>(values);
        sorted.sort(Double::compareTo);
        int middle = sorted.size() / 2;
        if ((sorted.size() & 1) == 1) return sorted.get(middle);
        return (sorted.get(middle - 1) + sorted.get(middle)) / 2.0;
    }

    private static double ratio(long numerator, long denominator) {
        // A zero or negative denominator yields 0.0 instead of dividing.
        return denominator <= 0 ? 0.0 : (double) numerator / denominator;
    }

    /**
     * The private constructor stops instances from being created.
     */
    private SwarmAiExperienceTransfer() {}
}

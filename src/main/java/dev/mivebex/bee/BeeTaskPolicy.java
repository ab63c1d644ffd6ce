/*
 * Scores five hive tasks from a bee's needs and biases and picks one with hysteresis. Needs and
 * Worker reject non-finite values and values outside [0,1] when constructed, so score only ever
 * sees bounded inputs.
 */
package dev.mivebex.bee;

import java.util.Objects;

public final class BeeTaskPolicy {
    private BeeTaskPolicy() {}

    public enum Task {
        FORAGE,
        NURSE,
        GUARD,
        BUILD,
        REST
    }

    public record Needs(
            double nectarShortage,
            double broodDemand,
            double threat,
            double spaceShortage,
            double fatigue
    ) {
        public Needs {
            check(nectarShortage);
            check(broodDemand);
            check(threat);
            check(spaceShortage);
            check(fatigue);
        }

        private static void check(double value) {
            if (!Double.isFinite(value) || value < 0 || value > 1) {
                throw new IllegalArgumentException("Needs must be finite in [0,1]");
            }
        }
    }

    public record Worker(
            double foragingBias,
            double nursingBias,
            double guardingBias,
            double buildingBias
    ) {
        public Worker {
            check(foragingBias);
            check(nursingBias);
            check(guardingBias);
            check(buildingBias);
        }

        private static void check(double value) {
            if (!Double.isFinite(value) || value < 0 || value > 1) {
                throw new IllegalArgumentException("Worker biases must be finite in [0,1]");
            }
        }
    }

    /**
     * Utility selector with hysteresis. Every task other than the previous one receives the switch
     * penalty, so a rival must be sufficiently better before the bee changes role.
     */
    public static Task select(Needs needs, Worker worker, Task previous, double switchPenalty) {
        Objects.requireNonNull(needs);
        Objects.requireNonNull(worker);
        Objects.requireNonNull(previous);
        if (!Double.isFinite(switchPenalty) || switchPenalty < 0 || switchPenalty > 1) {
            throw new IllegalArgumentException("switchPenalty must be in [0,1]");
        }
        // The incumbent starts as best with no penalty, and the loop compares strictly. On a tie
        // the previous task stays, and among rivals the earlier enum constant wins.
        Task selected = previous;
        double best = score(previous, needs, worker);
        for (Task task : Task.values()) {
            // Example: previous FORAGE with nectar 0.4 and foraging bias 0.5 scores 0.3. Threat
            // 0.3 with guarding bias 0 scores 0.345, and less 0.14 that is 0.205, so the bee keeps
            // foraging.
            double candidate = score(task, needs, worker) - (task == previous ? 0.0 : switchPenalty);
            if (candidate > best) {
                best = candidate;
                selected = task;
            }
        }
        return selected;
    }

    private static double score(Task task, Needs n, Worker w) {
        return switch (task) {
            case FORAGE -> n.nectarShortage * (0.50 + 0.50 * w.foragingBias);
            case NURSE -> n.broodDemand * (0.50 + 0.50 * w.nursingBias);
            // GUARD's multiplier runs from 1.15 to 1.6, while nectar, brood and space run from 0.5
            // to 1.0, so threat outranks an equal need of those kinds whatever the biases.
            case GUARD -> n.threat * (1.15 + 0.45 * w.guardingBias);
            case BUILD -> n.spaceShortage * (0.50 + 0.50 * w.buildingBias);
            // Rest takes no worker bias; its fixed weight of 1.25 lets equal fatigue beat any
            // foraging, nursing or building score.
            case REST -> n.fatigue * 1.25;
        };
    }
}

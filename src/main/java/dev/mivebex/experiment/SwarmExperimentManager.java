/*
 * Keeps the current experiment as process-wide static state. start() records the preset, seed and
 * start tick together, the readers return those fields, and elapsedTicks measures game time from
 * the recorded start.
 */
package dev.mivebex.experiment;

import net.minecraft.server.level.ServerLevel;

/**
 * The running experiment: its preset, its seed and the game tick it started at. Until one is
 * started the preset is BASELINE and nothing is measured.
 */
public final class SwarmExperimentManager {
    public enum Preset { BASELINE, NOISY_SENSING, LOSSY_COMMS, COMBINED_FAULTS, NAVIGATION_STRESS }

    /**
     * volatile makes a value written by start() visible to readers on other threads without
     * locking; start() itself is synchronized so two starts cannot interleave their writes.
     */
    private static volatile Preset preset = Preset.BASELINE;
    private static volatile int seed;
    /** Long.MIN_VALUE means no experiment was started. */
    private static volatile long startTick = Long.MIN_VALUE;

    private SwarmExperimentManager() {}

    /** Starting again replaces the running experiment and restarts its clock. */
    public static synchronized void start(ServerLevel level, Preset newPreset, int newSeed) {
        preset = newPreset;
        seed = newSeed;
        startTick = level.getGameTime();
    }

    public static Preset activePreset() {
        return preset;
    }

    public static int seed() {
        return seed;
    }

    public static boolean active() {
        return startTick != Long.MIN_VALUE;
    }

    /** 0 before any start. */
    public static long elapsedTicks(ServerLevel level) {
        // The max stops negatives when the level's clock reads earlier than the start tick: a
        // start at 500 read at 300 gives 0, not -200.
        return active() ? Math.max(0L, level.getGameTime() - startTick) : 0L;
    }
}

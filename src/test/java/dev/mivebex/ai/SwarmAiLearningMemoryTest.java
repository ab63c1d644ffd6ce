/*
 * Checks the learning memory that turns experiment metric snapshots into numbered run records and
 * refuses snapshots that cannot be measured. It keeps only a bounded history and persists runs,
 * the run-id counter and the last model evaluation through the level's saved data. Snapshots come
 * from a helper that places named counters at their constructor positions and zeros the rest.
 * Records are compared by id, fields, pooled summary and the experience-transfer insights built
 * from them; record takes the snapshot, preset name, seed and game tick.
 */
package dev.mivebex.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivebex.experiment.SwarmExperimentMetrics.Snapshot;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SwarmAiLearningMemoryTest {
    /**
     * Maps the named counters onto the snapshot's positional constructor. Every position not named
     * here is zero, so derived rates depend only on these values.
     */
    private static Snapshot metrics(boolean active, long elapsed, int agents, long delivered, long dropped,
                                    long recoveries, long recoveryFailures, long searchOk, long searchFailed,
                                    long reacquisition, long claims, long completed) {
        return new Snapshot(active, elapsed, agents, delivered, dropped, 0, 0, recoveries, recoveryFailures, 0, 0,
                0, searchOk, searchFailed, 0, reacquisition, 0, claims, completed, 0, 0);
    }

    private static Snapshot metrics(boolean active, long elapsed, int agents) {
        return metrics(active, elapsed, agents, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Asserts both the exception type and its exact message, so a reworded message fails the test.
     */
    private static void refused(String message, Runnable call) {
        assertEquals(message, assertThrows(IllegalStateException.class, call::run).getMessage());
    }

    @Test
    void recordRefusesWhatCannotBeMeasured() {
        SwarmAiLearningMemory memory = new SwarmAiLearningMemory();
        String notStarted = "Start an experiment before recording its results.";
        // A null snapshot and an inactive one get the same message. Zero agents and fewer than 200
        // elapsed ticks each get their own, and 200 ticks is accepted below.
        refused(notStarted, () -> memory.record(null, "BASELINE", 1, 300));
        refused(notStarted, () -> memory.record(metrics(false, 500, 3), "BASELINE", 1, 300));
        refused("No supported swarm agents were measured.", () -> memory.record(metrics(true, 500, 0), "BASELINE", 1, 300));
        refused("Collect at least 200 experiment ticks before recording.",
                () -> memory.record(metrics(true, 199, 3), "BASELINE", 1, 300));
        assertEquals(0, memory.runCount());

        // Refusals use up no id; text is cleaned and counts clamped.
        SwarmAiLearningMemory.RunRecord first = memory.record(
                metrics(true, 200, 3, -5, 2, 0, 0, 0, 0, 0, 0, 0), "  lossy\ncomms ", 7, 300);
        // Id 1 comes after four refusals. The game tick is kept as given, the negative delivered
        // count is stored as 0 and the dropped count is kept.
        assertEquals(List.of(1L, 300L, 0L, 2L), List.of(first.id(), first.gameTick(),
                first.communicationDelivered(), first.communicationDropped()));
        // The preset is trimmed and its line break becomes a space.
        assertEquals("lossy comms", first.preset());
        // A successful record marks the data dirty so it is written on the next save.
        assertTrue(memory.isDirty());
        refused("An experiment snapshot was already recorded at this game tick.",
                () -> memory.record(metrics(true, 200, 3), "BASELINE", 1, 300));
        // Only the newest run is compared.
        memory.record(metrics(true, 300, 3), "BASELINE", 1, 400);
        // Ids run 1, then 2 for the record at tick 400, then 3. So the refused duplicate used no
        // id, and tick 300 is accepted again once a newer run sits between.
        assertEquals(3L, memory.record(metrics(true, 300, 3), "BASELINE", 1, 300).id());
    }

    @Test
    void keepsTheNewestFortyRunsAcrossARestart(@TempDir Path world) {
        MinecraftServer server = new MinecraftServer(world);
        SwarmAiLearningMemory memory = SwarmAiLearningMemory.get(server.overworld());
        // 45 records, each at its own tick and past 200 elapsed ticks, overflow the 40-run limit,
        // so ids 1 to 5 are dropped.
        for (int tick = 1; tick <= 45; tick++) memory.record(metrics(true, 200 + tick, 3), "BASELINE", tick, tick);
        assertEquals(40, memory.runCount());
        // recentRuns lists the newest runs oldest first.
        assertEquals(List.of(41L, 42L, 43L, 44L, 45L),
                memory.recentRuns(5).stream().map(SwarmAiLearningMemory.RunRecord::id).toList());
        // Asking for more runs than are kept returns all 40, starting at id 6.
        assertEquals(6L, memory.recentRuns(100).get(0).id());
        assertNull(memory.lastEvaluation());
        SwarmAiEvaluation evaluation = new SwarmAiEvaluation("Drops rose.", SwarmAiEvaluation.Confidence.MEDIUM,
                List.of(new SwarmAiEvaluation.Finding("COMMUNICATION_DROP_RATE", "WORSENING", "0.1 to 0.3")),
                List.of(new SwarmAiEvaluation.ExperimentSuggestion("LOSSY_COMMS", "repeat")), List.of("one seed"));
        // The model name is trimmed to "llama" and the negative tick is stored as 0.
        memory.storeEvaluation(evaluation, " llama\n", -5);
        // Writing through the server lets a second server on the same world directory read the
        // data back.
        server.saveAllData();

        SwarmAiLearningMemory loaded = SwarmAiLearningMemory.get(new MinecraftServer(world).overworld());
        assertEquals(memory.recentRuns(40), loaded.recentRuns(40));
        assertEquals(new SwarmAiLearningMemory.EvaluationEntry(0, "llama", evaluation), loaded.lastEvaluation());
        // The saved counter carries on after 45, so the reloaded memory hands out 46.
        assertEquals(46L, loaded.record(metrics(true, 300, 3), "BASELINE", 1, 99).id());

        // A missing counter reads as 0, so the next id is the highest loaded id plus one; an
        // unknown confidence reads as LOW.
        CompoundTag tag = memory.save(new CompoundTag(), HolderLookup.Provider.EMPTY);
        tag.remove("nextRunId");
        tag.getCompound("lastEvaluation").putString("confidence", "SURE");
        SwarmAiLearningMemory edited = SwarmAiLearningMemory.load(tag, HolderLookup.Provider.EMPTY);
        assertEquals(46L, edited.record(metrics(true, 300, 3), "BASELINE", 1, 99).id());
        assertEquals(SwarmAiEvaluation.Confidence.LOW, edited.lastEvaluation().evaluation().confidence());
    }

    @Test
    void summaryPoolsCountsBeforeDividing() {
        SwarmAiLearningMemory memory = new SwarmAiLearningMemory();
        // Pooled over the runs, 4 of 7 searches succeed and 40 reacquisition ticks over 4
        // successes give 10.0. Likewise 9 completions of 10 claims give 0.9, and 5 recovery
        // failures against 10 recoveries give 0.5.
        memory.record(metrics(true, 300, 3, 10, 0, 5, 1, 3, 0, 30, 2, 1), "BASELINE", 1, 300);
        memory.record(metrics(true, 300, 3, 90, 10, 5, 4, 1, 3, 10, 8, 8), "LOSSY_COMMS", 1, 301);
        memory.record(metrics(true, 300, 3), "BASELINE", 2, 302);
        // 10 / 110 dropped, not the 0.05 mean of the per-run rates.
        assertEquals(new SwarmAiLearningMemory.Summary(3, 2, 10.0 / 110, 0.5, 4.0 / 7, 10.0, 0.9), memory.summary());
        // The second run alone drops 10 of 100, which is 0.1.
        assertEquals(0.1, memory.recentRuns(3).get(1).communicationDropRate());

        // The runs reach the transfer analysis field for field.
        List<SwarmAiExperienceTransfer.Insight> insights = memory.experienceTransfer();
        // Each RunSample repeats one record's id, game tick, preset, seed, elapsed ticks, agent
        // count and counters, in snapshot order.
        assertEquals(SwarmAiExperienceTransfer.analyze(List.of(
                new SwarmAiExperienceTransfer.RunSample(1, 300, "BASELINE", 1, 300, 3, 10, 0, 5, 1, 3, 0, 30, 2, 1),
                new SwarmAiExperienceTransfer.RunSample(2, 301, "LOSSY_COMMS", 1, 300, 3, 90, 10, 5, 4, 1, 3, 10, 8, 8),
                new SwarmAiExperienceTransfer.RunSample(3, 302, "BASELINE", 2, 300, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0))),
                insights);
        // Seed 2 has only a baseline run, so only the two runs of seed 1 form a pair.
        assertEquals(List.of("RECOVERY_FAILURE_RATE", "SEARCH_SUCCESS_RATE"),
                insights.stream().map(SwarmAiExperienceTransfer.Insight::metric).toList());
    }
}

/*
 * Checks that the experience-transfer analysis pairs control and treatment runs of the same seed
 * and turns each pair's counters into per-metric rates. It then reports one insight per metric and
 * preset pair, with the median shift, effect, consistency, sample support and confidence. Runs go
 * straight into the static analyze call. Each test compares the rendered display lines, medians
 * and transfer-candidate flags with exact expected values.
 */
package dev.mivebex.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivebex.ai.SwarmAiExperienceTransfer.Insight;
import dev.mivebex.ai.SwarmAiExperienceTransfer.RunSample;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SwarmAiExperienceTransferTest {
    /**
     * Builds a run whose game tick is id * 100, so a larger id is also a later run. The recovery
     * counters and the last three counters stay zero, so reacquisition ticks are zero whatever the
     * search counts.
     */
    private static RunSample run(long id, String preset, int seed, int agents, long elapsed,
                                 long delivered, long dropped, long searchOk, long searchFailed) {
        return new RunSample(id, id * 100, preset, seed, elapsed, agents, delivered, dropped,
                0, 0, searchOk, searchFailed, 0, 0, 0);
    }

    @Test
    void sameSeedPairsShowWhatLossyCommsDoes() {
        // Every seed pairs a baseline dropping 10 of 100 messages (0.1) with a lossy run dropping
        // 30 of 100 (0.3). All five pairs move the same way, and with no search events no other
        // metric yields an insight.
        List<RunSample> runs = new ArrayList<>();
        for (int seed = 1; seed <= 5; seed++) {
            runs.add(run(seed, "BASELINE", seed, 10, 1000, 90, 10, 0, 0));
            runs.add(run(10 + seed, "LOSSY_COMMS", seed, 10, 1000, 70, 30, 0, 0));
        }
        List<Insight> insights = SwarmAiExperienceTransfer.analyze(runs);
        assertEquals(1, insights.size());
        Insight insight = insights.get(0);
        // The delta is the treatment median minus the control median, 0.3 - 0.1 = +0.200. The 500
        // samples are 100 events in each of the five pairs.
        assertEquals("COMMUNICATION/COMMUNICATION_DROP_RATE BASELINE -> LOSSY_COMMS; delta=+0.200; effect=REGRESSED;"
                + " pairedSeeds=5; consistency=5/5; samples=500; confidence=HIGH;"
                + " runs=[1, 2, 3, 4, 5]/[11, 12, 13, 14, 15]", insight.displayLine());
        assertEquals(0.1, insight.controlMedian(), 1e-9);
        assertEquals(0.3, insight.treatmentMedian(), 1e-9);
        // A consistent, high-confidence regression still counts as a transfer candidate.
        assertTrue(insight.isTransferCandidate());
    }

    @Test
    void pairingGradingAndOrder() {
        // For seed 1 the analysis must skip run 2 for its agent count and prefer run 3 over the
        // later run 4. Seed 3 swaps the drop rates, so that pair moves against the other two while
        // the medians stay at 0.1 and 0.3.
        List<RunSample> runs = new ArrayList<>(List.of(
                run(1, "BASELINE", 1, 10, 1000, 90, 10, 0, 0),
                run(2, "LOSSY_COMMS", 1, 7, 1000, 70, 30, 0, 0),   // 10 vs 7 agents: not comparable
                run(3, "LOSSY_COMMS", 1, 10, 1000, 70, 30, 0, 0),  // closest
                run(4, "LOSSY_COMMS", 1, 8, 900, 70, 30, 0, 0),    // newer but mismatch 0.30
                run(5, "BASELINE", 2, 10, 1000, 90, 10, 0, 0),
                run(6, "LOSSY_COMMS", 2, 10, 1000, 70, 30, 0, 0),
                run(7, "BASELINE", 3, 10, 1000, 70, 30, 0, 0),
                run(8, "LOSSY_COMMS", 3, 10, 1000, 90, 10, 0, 0)));
        // Five navigation seeds, four improving: consistency 0.80 over 40 samples.
        for (int seed = 1; seed <= 5; seed++) {
            // Controls succeed in 4 of 8 searches (0.5) and treatments in 6 of 8 (0.75), except
            // seed 5 at 4 of 8. So four pairs improve and the median delta is 0.75 - 0.5 = +0.25.
            runs.add(run(100 + seed, "BASELINE", 10 + seed, 10, 1000, 0, 0, 4, 4));
            runs.add(run(200 + seed, "NAVIGATION_STRESS", 10 + seed, 10, 1000, 0, 0, seed == 5 ? 4 : 6, seed == 5 ? 4 : 2));
        }
        List<Insight> insights = SwarmAiExperienceTransfer.analyze(runs);
        String nav = " BASELINE -> NAVIGATION_STRESS; delta=";
        String navRuns = "; runs=[101, 102, 103, 104, 105]/[201, 202, 203, 204, 205]";
        // The search metric's 40 samples are 8 events per pair. The reacquisition metric counts
        // 20, matching the smaller side's 4 successful searches per pair; its ticks are zero on
        // both sides, hence the zero delta.
        assertEquals(List.of(
                "NAVIGATION/SEARCH_SUCCESS_RATE" + nav + "+0.250; effect=IMPROVED; pairedSeeds=5; consistency=4/5;"
                        + " samples=40; confidence=HIGH" + navRuns,
                "NAVIGATION/AVERAGE_REACQUISITION_TICKS" + nav + "+0.000; effect=NO_CLEAR_CHANGE; pairedSeeds=5;"
                        + " consistency=5/5; samples=20; confidence=MEDIUM" + navRuns,
                // Two of three consistent pairs fall below 0.67: MIXED and LOW.
                "COMMUNICATION/COMMUNICATION_DROP_RATE BASELINE -> LOSSY_COMMS; delta=+0.200; effect=MIXED;"
                        + " pairedSeeds=3; consistency=2/3; samples=300; confidence=LOW; runs=[1, 5, 7]/[3, 6, 8]"),
                insights.stream().map(Insight::displayLine).toList());
        // Only the first insight, at HIGH confidence, is a transfer candidate; the MEDIUM and LOW
        // ones are not.
        assertEquals(List.of(true, false, false), insights.stream().map(Insight::isTransferCandidate).toList());

        // One control with 7 events leaves 39 samples: MEDIUM.
        runs.set(8, run(101, "BASELINE", 11, 10, 1000, 0, 0, 3, 4));
        // List index 8 holds run 101. Its replacement has 3 + 4 = 7 search events against 8 in its
        // treatment, and the pair contributes the smaller 7, so 4 * 8 + 7 = 39.
        Insight search = SwarmAiExperienceTransfer.analyze(runs).get(0);
        assertEquals("SEARCH_SUCCESS_RATE", search.metric());
        assertEquals(39, search.supportingSamples());
        assertEquals(SwarmAiExperienceTransfer.Confidence.MEDIUM, search.confidence());
        // A single run has no partner of the same seed, so nothing is reported.
        assertTrue(SwarmAiExperienceTransfer.analyze(runs.subList(0, 1)).isEmpty());
    }
}

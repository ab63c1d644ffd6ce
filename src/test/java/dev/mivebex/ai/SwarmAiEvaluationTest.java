/*
 * Feeds sanitized() a raw evaluation with padded text, unknown vocabulary values, nulls and
 * overlong lists, and pins down how each field is normalized. A second case checks that null text
 * and lists become empty while a given confidence is kept.
 */
package dev.mivebex.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.mivebex.ai.SwarmAiEvaluation.ExperimentSuggestion;
import dev.mivebex.ai.SwarmAiEvaluation.Finding;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SwarmAiEvaluationTest {
    @Test
    void sanitizedFixesVocabulariesTextAndListCaps() {
        // Padding is trimmed and the values upper-cased, and the note's newline and carriage
        // return come out as "two lines".
        Finding kept = new Finding(" search_success_rate ", " improving ", " two\nlines\r ");
        SwarmAiEvaluation raw = new SwarmAiEvaluation("  " + "s".repeat(400) + "\n", null,
                Arrays.asList(null, kept, new Finding("SPEED", "UP", null), kept, kept, kept),
                Arrays.asList(new ExperimentSuggestion("warp", "x"), new ExperimentSuggestion("lossy_comms", "a"),
                        null, new ExperimentSuggestion("BASELINE", "b"), new ExperimentSuggestion("NAVIGATION_STRESS", "c"),
                        new ExperimentSuggestion("COMBINED_FAULTS", "d")),
                Arrays.asList(null, "n".repeat(200), "c", "dropped"));
        SwarmAiEvaluation safe = raw.sanitized();

        // The 400-character summary is trimmed and then cut to 320 characters.
        assertEquals("s".repeat(320), safe.summary());
        // A null confidence becomes LOW.
        assertEquals(SwarmAiEvaluation.Confidence.LOW, safe.confidence());
        Finding clean = new Finding("SEARCH_SUCCESS_RATE", "IMPROVING", "two lines");
        // Nulls are skipped, so the first four non-null findings are kept.
        assertEquals(List.of(clean, new Finding("OTHER", "INSUFFICIENT_DATA", ""), clean, clean), safe.findings());
        // The unknown preset is dropped and does not count toward the cap of three.
        assertEquals(List.of(new ExperimentSuggestion("LOSSY_COMMS", "a"), new ExperimentSuggestion("BASELINE", "b"),
                new ExperimentSuggestion("NAVIGATION_STRESS", "c")), safe.nextExperiments());
        // A null note is kept as "" and counts toward the cap.
        assertEquals(List.of("", "n".repeat(160), "c"), safe.dataQualityNotes());

        SwarmAiEvaluation empty = new SwarmAiEvaluation(null, SwarmAiEvaluation.Confidence.HIGH, null, null, null).sanitized();
        assertEquals(new SwarmAiEvaluation("", SwarmAiEvaluation.Confidence.HIGH, List.of(), List.of(), List.of()), empty);
    }
}

/*
 * Holds a structured evaluation of swarm runs (a summary, a confidence level, findings, suggested
 * next experiments and data-quality notes) and builds a bounded copy of values that may be
 * malformed. The canonical constructor checks nothing; only sanitized() applies the limits. The
 * outer sanitized() calls each nested record's sanitized(), and those map metric, trend and preset
 * names onto fixed allowed sets through normalize and clip free text through safeText.
 */
package dev.mivebex.ai;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public record SwarmAiEvaluation(
        String summary,
        Confidence confidence,
        List<Finding> findings,
        List<ExperimentSuggestion> nextExperiments,
        List<String> dataQualityNotes) {

    public enum Confidence { LOW, MEDIUM, HIGH }

    public record Finding(String metric, String trend, String evidence) {
        public Finding sanitized() {
            // An unknown or null metric becomes "OTHER", which is itself in METRICS, and an
            // unknown trend becomes INSUFFICIENT_DATA.
            String safeMetric = normalize(metric, METRICS, "OTHER");
            String safeTrend = normalize(trend, TRENDS, "INSUFFICIENT_DATA");
            return new Finding(safeMetric, safeTrend, safeText(evidence, 180));
        }
    }

    public record ExperimentSuggestion(String preset, String reason) {
        public ExperimentSuggestion sanitized() {
            // The fallback is an empty preset, and the outer sanitized() drops any suggestion that
            // ends up with one.
            String safePreset = normalize(preset, PRESETS, "");
            return new ExperimentSuggestion(safePreset, safeText(reason, 180));
        }
    }

    public SwarmAiEvaluation sanitized() {
        List<Finding> safeFindings = new ArrayList<>();
        if (findings != null) {
            for (Finding finding : findings) {
                // Null entries are skipped and at most 4 findings are kept; the loop continues but
                // ignores every entry after the fourth.
                if (finding == null || safeFindings.size() >= 4) continue;
                safeFindings.add(finding.sanitized());
            }
        }
        List<ExperimentSuggestion> safeSuggestions = new ArrayList<>();
        if (nextExperiments != null) {
            for (ExperimentSuggestion suggestion : nextExperiments) {
                if (suggestion == null || safeSuggestions.size() >= 3) continue;
                ExperimentSuggestion safe = suggestion.sanitized();
                // A suggestion whose preset is not in PRESETS is dropped, so it never uses up one
                // of the 3 slots.
                if (!safe.preset().isBlank()) safeSuggestions.add(safe);
            }
        }
        List<String> safeNotes = new ArrayList<>();
        if (dataQualityNotes != null) {
            for (String note : dataQualityNotes) {
                // Unlike findings, null notes are not skipped; safeText turns them into empty
                // strings and they count toward the limit of 3.
                if (safeNotes.size() >= 3) break;
                safeNotes.add(safeText(note, 160));
            }
        }
        // A null summary becomes empty and a null confidence defaults to LOW; List.copyOf returns
        // unmodifiable lists.
        return new SwarmAiEvaluation(
                safeText(summary, 320),
                confidence == null ? Confidence.LOW : confidence,
                List.copyOf(safeFindings),
                List.copyOf(safeSuggestions),
                List.copyOf(safeNotes));
    }

    private static final Set<String> METRICS = Set.of(
            "COMMUNICATION_DROP_RATE", "RECOVERY_FAILURE_RATE", "SEARCH_SUCCESS_RATE",
            "AVERAGE_REACQUISITION_TICKS", "PATH_QUERY_COUNT", "ENGINEERING_TASK_COMPLETION_RATE",
            "AGENT_COUNT", "DURATION_TICKS", "OTHER");
    private static final Set<String> TRENDS = Set.of(
            "IMPROVING", "WORSENING", "MIXED", "INSUFFICIENT_DATA");
    private static final Set<String> PRESETS = Set.of(
            "BASELINE", "NOISY_SENSING", "LOSSY_COMMS", "COMBINED_FAULTS", "NAVIGATION_STRESS");

    private static String normalize(String value, Set<String> allowed, String fallback) {
        // Trimming and upper-casing with Locale.ROOT lets " improving " match IMPROVING whatever
        // the default locale is.
        String normalized = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        return allowed.contains(normalized) ? normalized : fallback;
    }

    private static String safeText(String value, int maxLength) {
        if (value == null) return "";
        // Line breaks become spaces before trimming, and the text is then cut to maxLength
        // characters; for example, 200 characters of evidence keep the first 180.
        String normalized = value.replace('\n', ' ').replace('\r', ' ').trim();
        return normalized.substring(0, Math.min(maxLength, normalized.length()));
    }
}

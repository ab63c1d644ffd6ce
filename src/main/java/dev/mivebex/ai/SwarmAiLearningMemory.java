/*
 * Keeps a world-wide, persisted history of swarm experiment runs and the latest AI evaluation of
 * them, stored as Minecraft saved data on the overworld. `record` checks a live metrics snapshot,
 * clamps and trims it into a `RunRecord`, and appends it to a bounded deque. The readers
 * `recentRuns`, `summary` and `experienceTransfer` each derive a view from that same deque. `save`
 * and `load` round-trip everything through NBT, and `load` re-applies the same clamps and caps, so
 * an edited or older save still yields bounded, non-negative values. Instance methods that touch
 * shared state are synchronized on the instance, so a read never sees the deque mid-update.
 */
package dev.mivebex.ai;

import dev.mivebex.experiment.SwarmExperimentMetrics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class SwarmAiLearningMemory extends SavedData {
    /**
     * Storage key for the saved data; a different name would make `get` build a fresh, empty
     * memory instead of finding the runs already saved.
     */
    private static final String DATA_NAME = "mivebex_ai_learning";
    /**
     * Written into every save as "version"; `load` does not read it.
     */
    private static final int DATA_VERSION = 1;
    /**
     * Cap on stored runs, enforced both when recording and when loading, so the deque never holds
     * more than this many entries.
     */
    private static final int MAX_RUNS = 40;
    /**
     * The storage calls the constructor when nothing is saved yet, and `load` when a saved tag
     * exists.
     */
    private static final SavedData.Factory<SwarmAiLearningMemory> FACTORY =
            new SavedData.Factory<>(SwarmAiLearningMemory::new, SwarmAiLearningMemory::load);

    /**
     * Ordered oldest first: new runs go on the tail and evictions take the head, so iteration
     * order is chronological.
     */
    private final Deque<RunRecord> runs = new ArrayDeque<>();
    /**
     * Keeps counting when old runs are evicted, so ids stay unique across the whole history, not
     * just the retained window.
     */
    private long nextRunId = 1L;
    /**
     * Only one evaluation is retained, and it stays null until `storeEvaluation` is first called.
     */
    private EvaluationEntry lastEvaluation;

    /**
     * Always resolves the overworld's storage, whatever level is passed in, so every dimension
     * shares one memory instance.
     */
    public static SwarmAiLearningMemory get(final ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    /**
     * Throws `IllegalStateException` instead of recording when the snapshot is missing, inactive,
     * has no agents, is too short, or duplicates the last run's tick.
     */
    public synchronized RunRecord record(
            final SwarmExperimentMetrics.Snapshot metrics,
            final String preset,
            final int seed,
            final long gameTick
    ) {
        if (metrics == null || !metrics.active()) {
            throw new IllegalStateException("Start an experiment before recording its results.");
        }
        if (metrics.agentCount() <= 0) {
            throw new IllegalStateException("No supported swarm agents were measured.");
        }
        // Runs shorter than 200 ticks are rejected outright; for example, a snapshot at 199
        // elapsed ticks fails here even with agents present.
        if (metrics.elapsedTicks() < 200L) {
            throw new IllegalStateException("Collect at least 200 experiment ticks before recording.");
        }
        // Only the newest run is compared, so a repeat call in the same game tick is refused, but
        // a tick equal to an older, non-last run is still accepted.
        if (!runs.isEmpty() && runs.getLast().gameTick() == gameTick) {
            throw new IllegalStateException("An experiment snapshot was already recorded at this game tick.");
        }
        // Every counter is clamped to zero or above and the preset is trimmed to 32 characters, so
        // the derived rates below never see negative inputs.
        final RunRecord record = new RunRecord(
                nextRunId++,
                Math.max(0L, gameTick),
                clean(preset, 32),
                seed,
                Math.max(0L, metrics.elapsedTicks()),
                Math.max(0, metrics.agentCount()),
                nonNegative(metrics.communicationDelivered()),
                nonNegative(metrics.communicationDropped()),
                nonNegative(metrics.obstacleDetours()),
                nonNegative(metrics.recoveries()),
                nonNegative(metrics.recoveryPlanningAttempts()),
                nonNegative(metrics.recoveryPlanningFailures()),
                nonNegative(metrics.pathQueries()),
                nonNegative(metrics.searchEpisodesStarted()),
                nonNegative(metrics.searchEpisodesSucceeded()),
                nonNegative(metrics.searchEpisodesFailed()),
                nonNegative(metrics.searchReacquisitionTicksTotal()),
                nonNegative(metrics.engineeringRequestsPublished()),
                nonNegative(metrics.engineeringTasksClaimed()),
                nonNegative(metrics.engineeringTasksCompleted()),
                nonNegative(metrics.engineeringBlocksBroken()),
                nonNegative(metrics.engineeringBlocksPlaced()));
        runs.addLast(record);
        // With 40 runs stored, recording a 41st drops the oldest; the loop form also copes with a
        // deque that somehow exceeds the cap by more than one.
        while (runs.size() > MAX_RUNS) {
            runs.removeFirst();
        }
        // Marks the data as changed so the storage writes it out on its next save; without this,
        // new runs would be lost on restart.
        setDirty();
        return record;
    }

    /**
     * Replaces any earlier evaluation rather than appending, and stores the sanitized form of the
     * evaluation with the model name trimmed to 96 characters.
     */
    public synchronized void storeEvaluation(
            final SwarmAiEvaluation evaluation,
            final String model,
            final long gameTick
    ) {
        if (evaluation == null) {
            throw new IllegalArgumentException("Evaluation cannot be null.");
        }
        lastEvaluation = new EvaluationEntry(Math.max(0L, gameTick), clean(model, 96), evaluation.sanitized());
        setDirty();
    }

    public synchronized int runCount() {
        return runs.size();
    }

    /**
     * Returns the newest `limit` runs in oldest-first order as an immutable copy. For example,
     * with 40 runs and a limit of 5, `start` is 35 and runs 35–39 of the list come back; with 3
     * runs and a limit of 5, all 3 come back.
     */
    public synchronized List<RunRecord> recentRuns(final int limit) {
        if (limit <= 0 || runs.isEmpty()) {
            return List.of();
        }
        // `ArrayDeque` has no indexed access, so it is copied to a list before slicing with
        // `subList`.
        final List<RunRecord> all = new ArrayList<>(runs);
        final int start = Math.max(0, all.size() - limit);
        return List.copyOf(all.subList(start, all.size()));
    }

    /**
     * Converts each stored run into a `RunSample` carrying only the fields that sample takes, in
     * chronological order, and hands them to `SwarmAiExperienceTransfer.analyze`.
     */
    public synchronized List<SwarmAiExperienceTransfer.Insight> experienceTransfer() {
        final List<SwarmAiExperienceTransfer.RunSample> samples = runs.stream()
                .map(run -> new SwarmAiExperienceTransfer.RunSample(
                        run.id(),
                        run.gameTick(),
                        run.preset(),
                        run.seed(),
                        run.elapsedTicks(),
                        run.agentCount(),
                        run.communicationDelivered(),
                        run.communicationDropped(),
                        run.recoveryAttempts(),
                        run.recoveryFailures(),
                        run.searchSucceeded(),
                        run.searchFailed(),
                        run.searchReacquisitionTicks(),
                        run.engineeringClaims(),
                        run.engineeringCompleted()))
                .toList();
        return SwarmAiExperienceTransfer.analyze(samples);
    }

    public synchronized EvaluationEntry lastEvaluation() {
        return lastEvaluation;
    }

    /**
     * Rates are pooled across all runs instead of averaging each run's rate. For example, 1 drop
     * in 10 messages plus 9 drops in 90 gives 10/100 = 0.1, so larger runs weigh more.
     */
    public synchronized Summary summary() {
        long delivered = 0L;
        long dropped = 0L;
        long recoveryAttempts = 0L;
        long recoveryFailures = 0L;
        long searchSucceeded = 0L;
        long searchFailed = 0L;
        long reacquisitionTicks = 0L;
        long engineeringClaims = 0L;
        long engineeringCompleted = 0L;
        // Counts distinct preset strings; runs recorded with a null or blank preset all share the
        // empty string and so count as one preset.
        final Set<String> presets = new HashSet<>();
        for (final RunRecord run : runs) {
            delivered += run.communicationDelivered();
            dropped += run.communicationDropped();
            recoveryAttempts += run.recoveryAttempts();
            recoveryFailures += run.recoveryFailures();
            searchSucceeded += run.searchSucceeded();
            searchFailed += run.searchFailed();
            reacquisitionTicks += run.searchReacquisitionTicks();
            engineeringClaims += run.engineeringClaims();
            engineeringCompleted += run.engineeringCompleted();
            presets.add(run.preset());
        }
        final long communicationTotal = delivered + dropped;
        final long searchTotal = searchSucceeded + searchFailed;
        // The average reacquisition time divides total reacquisition ticks by successful searches
        // only, and it is 0.0 when no search succeeded.
        return new Summary(
                runs.size(),
                presets.size(),
                ratio(dropped, communicationTotal),
                ratio(recoveryFailures, recoveryAttempts),
                ratio(searchSucceeded, searchTotal),
                searchSucceeded <= 0L ? 0.0D : (double) reacquisitionTicks / searchSucceeded,
                ratio(engineeringCompleted, engineeringClaims));
    }

    /**
     * Writes the deque in stored order, so reloading keeps the oldest-first ordering; the
     * evaluation key is omitted entirely when none has been stored.
     */
    @Override
    public synchronized CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
        tag.putInt("version", DATA_VERSION);
        tag.putLong("nextRunId", nextRunId);
        final ListTag runTags = new ListTag();
        for (final RunRecord run : runs) {
            runTags.add(run.toTag());
        }
        tag.put("runs", runTags);
        if (lastEvaluation != null) {
            tag.put("lastEvaluation", evaluationToTag(lastEvaluation));
        }
        return tag;
    }

    /**
     * Builds a fresh instance directly, without the `record` checks, but re-clamps each run
     * through `RunRecord.fromTag`.
     */
    static SwarmAiLearningMemory load(final CompoundTag tag, final HolderLookup.Provider registries) {
        final var memory = new SwarmAiLearningMemory();
        final ListTag runTags = tag.getList("runs", Tag.TAG_COMPOUND);
        // Only the newest MAX_RUNS entries are kept
        final int start = Math.max(0, runTags.size() - MAX_RUNS);
        // Tracks the highest loaded id, so the next id can be pushed past it even if the saved
        // counter is missing or stale.
        long maxId = 0L;
        for (int i = start; i < runTags.size(); i++) {
            final RunRecord run = RunRecord.fromTag(runTags.getCompound(i));
            memory.runs.addLast(run);
            maxId = Math.max(maxId, run.id());
        }
        // A missing "nextRunId" reads as 0. For example, with loaded ids up to 12, the result is
        // max(max(1, 0), 13) = 13, so a new run never reuses a retained id.
        memory.nextRunId = Math.max(Math.max(1L, tag.getLong("nextRunId")), maxId + 1L);
        // The type check skips a missing or non-compound entry, which leaves `lastEvaluation`
        // null.
        if (tag.contains("lastEvaluation", Tag.TAG_COMPOUND)) {
            memory.lastEvaluation = evaluationFromTag(tag.getCompound("lastEvaluation"));
        }
        return memory;
    }

    /**
     * No size caps are applied here; the caps are applied when reading back in
     * `evaluationFromTag`.
     */
    private static CompoundTag evaluationToTag(final EvaluationEntry entry) {
        final var tag = new CompoundTag();
        tag.putLong("gameTick", entry.gameTick());
        tag.putString("model", entry.model());
        tag.putString("summary", entry.evaluation().summary());
        tag.putString("confidence", entry.evaluation().confidence().name());
        final var findings = new ListTag();
        for (final var finding : entry.evaluation().findings()) {
            final var item = new CompoundTag();
            item.putString("metric", finding.metric());
            item.putString("trend", finding.trend());
            item.putString("evidence", finding.evidence());
            findings.add(item);
        }
        tag.put("findings", findings);
        final var suggestions = new ListTag();
        for (final var suggestion : entry.evaluation().nextExperiments()) {
            final var item = new CompoundTag();
            item.putString("preset", suggestion.preset());
            item.putString("reason", suggestion.reason());
            suggestions.add(item);
        }
        tag.put("nextExperiments", suggestions);
        final var notes = new ListTag();
        for (final String note : entry.evaluation().dataQualityNotes()) {
            notes.add(StringTag.valueOf(note));
        }
        tag.put("dataQualityNotes", notes);
        return tag;
    }

    private static EvaluationEntry evaluationFromTag(final CompoundTag tag) {
        // A missing confidence string or an unknown name makes `valueOf` throw
        // `IllegalArgumentException`, and that case falls back to LOW.
        SwarmAiEvaluation.Confidence confidence;
        try {
            confidence = SwarmAiEvaluation.Confidence.valueOf(tag.getString("confidence"));
        } catch (final IllegalArgumentException exception) {
            confidence = SwarmAiEvaluation.Confidence.LOW;
        }
        final List<SwarmAiEvaluation.Finding> findings = new ArrayList<>();
        final ListTag findingTags = tag.getList("findings", Tag.TAG_COMPOUND);
        // At most 4 findings, 3 suggestions and 3 notes are read back, whatever the tag holds;
        // extra entries are ignored in stored order.
        for (int i = 0; i < findingTags.size() && findings.size() < 4; i++) {
            final var item = findingTags.getCompound(i);
            findings.add(new SwarmAiEvaluation.Finding(
                    item.getString("metric"), item.getString("trend"), item.getString("evidence")));
        }
        final List<SwarmAiEvaluation.ExperimentSuggestion> suggestions = new ArrayList<>();
        final ListTag suggestionTags = tag.getList("nextExperiments", Tag.TAG_COMPOUND);
        for (int i = 0; i < suggestionTags.size() && suggestions.size() < 3; i++) {
            final var item = suggestionTags.getCompound(i);
            suggestions.add(new SwarmAiEvaluation.ExperimentSuggestion(
                    item.getString("preset"), item.getString("reason")));
        }
        final List<String> notes = new ArrayList<>();
        // Only string entries are read, because the list is requested with the string tag type.
        final ListTag noteTags = tag.getList("dataQualityNotes", Tag.TAG_STRING);
        for (int i = 0; i < noteTags.size() && notes.size() < 3; i++) {
            notes.add(noteTags.getString(i));
        }
        // The rebuilt evaluation is sanitized again, so loaded data passes through the same
        // cleaning as freshly stored data.
        final var evaluation = new SwarmAiEvaluation(
                tag.getString("summary"), confidence, findings, suggestions, notes).sanitized();
        return new EvaluationEntry(Math.max(0L, tag.getLong("gameTick")), clean(tag.getString("model"), 96), evaluation);
    }

    private static long nonNegative(final long value) {
        return Math.max(0L, value);
    }

    /**
     * A zero or negative denominator gives 0.0 instead of NaN or infinity; for example, 3 and 12
     * give 0.25, while 3 and 0 give 0.0.
     */
    private static double ratio(final long numerator, final long denominator) {
        return denominator <= 0L ? 0.0D : (double) numerator / denominator;
    }

    /**
     * Returns "" for null, replaces line breaks with spaces, trims, then truncates. For example, "
     * alpha\nbeta " becomes "alpha beta". Truncation runs after trimming, so a cut result can end
     * in a space.
     */
    private static String clean(final String value, final int maxLength) {
        if (value == null) {
            return "";
        }
        final String normalized = value.replace('\n', ' ').replace('\r', ' ').trim();
        return normalized.substring(0, Math.min(maxLength, normalized.length()));
    }

    /**
     * Aggregate view built by `summary()`; every rate is 0.0 when its denominator is zero.
     */
    public record Summary(
            int runCount,
            int presetCount,
            double communicationDropRate,
            double recoveryFailureRate,
            double searchSuccessRate,
            double averageReacquisitionTicks,
            double engineeringTaskCompletionRate) {
    }

    /**
     * Pairs the game tick and trimmed model name with the evaluation they describe.
     */
    public record EvaluationEntry(long gameTick, String model, SwarmAiEvaluation evaluation) {
    }

    /**
     * Several names differ from the metric accessors they are filled from: `recoveryAttempts`
     * comes from `recoveryPlanningAttempts`, `searchStarted` from `searchEpisodesStarted`, and
     * `engineeringRequests` from `engineeringRequestsPublished`. The NBT keys use these record
     * names.
     */
    public record RunRecord(
            long id,
            long gameTick,
            String preset,
            int seed,
            long elapsedTicks,
            int agentCount,
            long communicationDelivered,
            long communicationDropped,
            long obstacleDetours,
            long recoveries,
            long recoveryAttempts,
            long recoveryFailures,
            long pathQueries,
            long searchStarted,
            long searchSucceeded,
            long searchFailed,
            long searchReacquisitionTicks,
            long engineeringRequests,
            long engineeringClaims,
            long engineeringCompleted,
            long engineeringBlocksBroken,
            long engineeringBlocksPlaced) {
        /**
         * The per-run rates use the same formulas as `summary()`, applied to a single run's
         * counters.
         */
        public double communicationDropRate() {
            return SwarmAiLearningMemory.ratio(communicationDropped, communicationDelivered + communicationDropped);
        }

        public double recoveryFailureRate() {
            return SwarmAiLearningMemory.ratio(recoveryFailures, recoveryAttempts);
        }

        public double searchSuccessRate() {
            return SwarmAiLearningMemory.ratio(searchSucceeded, searchSucceeded + searchFailed);
        }

        public double averageReacquisitionTicks() {
            return searchSucceeded <= 0L ? 0.0D : (double) searchReacquisitionTicks / searchSucceeded;
        }

        public double engineeringTaskCompletionRate() {
            return SwarmAiLearningMemory.ratio(engineeringCompleted, engineeringClaims);
        }

        /**
         * Every key written here must match the one read in `fromTag`; a renamed key would
         * silently load as zero.
         */
        private CompoundTag toTag() {
            final var tag = new CompoundTag();
            tag.putLong("id", id);
            tag.putLong("gameTick", gameTick);
            tag.putString("preset", preset);
            tag.putInt("seed", seed);
            tag.putLong("elapsedTicks", elapsedTicks);
            tag.putInt("agentCount", agentCount);
            tag.putLong("communicationDelivered", communicationDelivered);
            tag.putLong("communicationDropped", communicationDropped);
            tag.putLong("obstacleDetours", obstacleDetours);
            tag.putLong("recoveries", recoveries);
            tag.putLong("recoveryAttempts", recoveryAttempts);
            tag.putLong("recoveryFailures", recoveryFailures);
            tag.putLong("pathQueries", pathQueries);
            tag.putLong("searchStarted", searchStarted);
            tag.putLong("searchSucceeded", searchSucceeded);
            tag.putLong("searchFailed", searchFailed);
            tag.putLong("searchReacquisitionTicks", searchReacquisitionTicks);
            tag.putLong("engineeringRequests", engineeringRequests);
            tag.putLong("engineeringClaims", engineeringClaims);
            tag.putLong("engineeringCompleted", engineeringCompleted);
            tag.putLong("engineeringBlocksBroken", engineeringBlocksBroken);
            tag.putLong("engineeringBlocksPlaced", engineeringBlocksPlaced);
            return tag;
        }

        /**
         * Missing keys read as zero, and the id is raised to at least 1. The counters are clamped,
         * and the preset is trimmed to 32 characters just as `record` does.
         */
        private static RunRecord fromTag(final CompoundTag tag) {
            return new RunRecord(
                    Math.max(1L, tag.getLong("id")),
                    Math.max(0L, tag.getLong("gameTick")),
                    clean(tag.getString("preset"), 32),
                    tag.getInt("seed"),
                    Math.max(0L, tag.getLong("elapsedTicks")),
                    Math.max(0, tag.getInt("agentCount")),
                    nonNegative(tag.getLong("communicationDelivered")),
                    nonNegative(tag.getLong("communicationDropped")),
                    nonNegative(tag.getLong("obstacleDetours")),
                    nonNegative(tag.getLong("recoveries")),
                    nonNegative(tag.getLong("recoveryAttempts")),
                    nonNegative(tag.getLong("recoveryFailures")),
                    nonNegative(tag.getLong("pathQueries")),
                    nonNegative(tag.getLong("searchStarted")),
                    nonNegative(tag.getLong("searchSucceeded")),
                    nonNegative(tag.getLong("searchFailed")),
                    nonNegative(tag.getLong("searchReacquisitionTicks")),
                    nonNegative(tag.getLong("engineeringRequests")),
                    nonNegative(tag.getLong("engineeringClaims")),
                    nonNegative(tag.getLong("engineeringCompleted")),
                    nonNegative(tag.getLong("engineeringBlocksBroken")),
                    nonNegative(tag.getLong("engineeringBlocksPlaced")));
        }
    }
}

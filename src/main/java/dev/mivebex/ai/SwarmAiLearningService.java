/*
 * Asks a local Ollama model to review the level's saved experiment runs, and returns the parsed
 * review as a future. evaluate checks the config switch, the shadow strategy service and the run
 * count, then claims a static in-flight flag. It then builds a prompt from the learning memory's
 * summary, recent runs and transfer evidence, and sends it with a JSON schema built once at class
 * load. When the reply arrives, the work moves to the server thread, which parses it, stores it in
 * memory and completes the future. The flag allows one evaluation at a time, and every path after
 * it is claimed releases it.
 */
package dev.mivebex.ai;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.mivebex.ai.ollama.OllamaClient;
import dev.mivebex.config.SwarmConfig;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.level.ServerLevel;

public final class SwarmAiLearningService {
    private static final Gson GSON = new Gson();
    private static final OllamaClient CLIENT = new OllamaClient();
    /**
     * Set only through compareAndSet in evaluate and cleared on each path after that claim;
     * requestInFlight exposes it to other code.
     */
    private static final AtomicBoolean REQUEST_IN_FLIGHT = new AtomicBoolean(false);
    /**
     * Built once when the class loads and reused for every request; the schema limits what the
     * model may return, such as enums, string lengths and array sizes.
     */
    private static final JsonObject EVALUATION_SCHEMA = buildEvaluationSchema();

    private static final String SYSTEM_PROMPT = """
            You are an experiment evaluator for a Minecraft swarm simulation.
            Analyze only aggregate system reliability, communication, sensing, navigation recovery,
            search reacquisition, and non-combat engineering task metrics.
            This is a post-run evaluator, not a controller. Do not provide combat, attack,
            player-targeting, or real-time action advice. Do not propose direct runtime behavior changes.
            Recommend only controlled experiment presets for additional measurement.
            Compare like-for-like presets and seeds when possible. Distinguish correlation from causation.
            Explicitly note small sample sizes, missing denominators, and incomparable runs.
            Treat LOW-confidence transfer evidence as exploratory only. Never turn correlation into causation.
                        Do not extrapolate a result across unrelated preset dimensions or claim that it changes runtime behavior.
                        Keep findings concise, evidence-based, and technically cautious.
            """;

    private SwarmAiLearningService() {
    }

    /**
     * Precondition failures come back as already-failed futures rather than thrown exceptions. The
     * cheap checks run before the flag is claimed, so an early rejection never has to release it.
     */
    public static CompletableFuture<SwarmAiEvaluation> evaluate(ServerLevel level) {
        if (!SwarmConfig.EXTERNAL_AI_ENABLED.get()) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Enable the local Ollama provider first: /mivebex ai on."));
        }
        // Keeps this evaluation from overlapping a request that the shadow strategy service has in
        // progress.
        if (SwarmAiShadowService.requestInFlight()) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "A shadow strategy request is already in flight."));
        }
        SwarmAiLearningMemory memory = SwarmAiLearningMemory.get(level);
        // A limit of 16 caps how many runs go into the prompt; fewer than two would leave nothing
        // to compare.
        var runs = memory.recentRuns(16);
        if (runs.size() < 2) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Record at least two experiment snapshots before evaluation."));
        }
        // The atomic false-to-true swap lets only one of several concurrent callers through; the
        // others get a failed future.
        if (!REQUEST_IN_FLIGHT.compareAndSet(false, true)) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "An experiment evaluation is already in flight."));
        }

        // The model name is read once, so the stored evaluation records the model this request
        // actually used even if the config changes before the reply.
        final String model = SwarmConfig.OLLAMA_MODEL.get();
        // The three placeholders are filled, in order, with Gson JSON of the memory summary, the
        // recent runs and the transfer evidence.
        final String userPrompt = """
                Evaluate the following saved experiment history.
                Do not infer causation from different presets or seeds. Identify the strongest
                supported trend, note uncertainty, and suggest up to three useful follow-up
                measurement presets from the allowed list only.

                Allowed presets: BASELINE, NOISY_SENSING, LOSSY_COMMS, COMBINED_FAULTS, NAVIGATION_STRESS.

                Aggregate summary:
                %s

                Recent experiment records (oldest to newest):
                %s

                Deterministic cross-experiment transfer evidence:
                %s

                Transfer evidence is based on same-seed paired runs with bounded population and
                duration mismatch. Each item includes source run IDs, matched seed count,
                consistency count, event sample count, confidence, and observed effect.
                Treat these as associations, not proof of causation. LOW confidence is exploratory.

                Return only the JSON object matching the supplied schema.
                """.formatted(GSON.toJson(memory.summary()), GSON.toJson(runs),
                GSON.toJson(memory.experienceTransfer()));

        // A separate future is handed back so that it completes only after the server-thread work
        // below, not when the HTTP reply arrives.
        CompletableFuture<SwarmAiEvaluation> result = new CompletableFuture<>();
        try {
            // Sends the base URL, model, both prompts, the schema, the timeout and the keep-alive
            // setting; the callback runs whether the call succeeds or fails.
            CLIENT.chatStructured(SwarmConfig.OLLAMA_BASE_URL.get(), model, SYSTEM_PROMPT, userPrompt,
                    EVALUATION_SCHEMA, SwarmConfig.OLLAMA_TIMEOUT_MS.get(), SwarmConfig.OLLAMA_KEEP_ALIVE.get())
                    .whenComplete((content, error) -> {
                        // If the hand-off to the server thread itself throws, the catch below
                        // still releases the flag and fails the result.
                        try {
                            // Results are applied on the server thread; the in-flight flag is always released.
                            level.getServer().execute(() -> {
                                try {
                                    if (error != null) {
                                        // Strips wrapper exceptions, such as the
                                        // CompletionException the future chain adds, so the caller
                                        // sees the innermost cause.
                                        result.completeExceptionally(rootCause(error));
                                        return;
                                    }
                                    // Parsing can throw on malformed JSON; the catch turns that
                                    // into a failed result instead of losing it.
                                    SwarmAiEvaluation evaluation = parseEvaluation(content);
                                    // Stored with the game time at which the reply was handled,
                                    // not the time it was requested.
                                    memory.storeEvaluation(evaluation, model, level.getGameTime());
                                    result.complete(evaluation);
                                } catch (Throwable evaluationFailure) {
                                    result.completeExceptionally(evaluationFailure);
                                } finally {
                                    // Runs after the early return for the error branch too, so no
                                    // outcome on the server thread leaves the flag set.
                                    REQUEST_IN_FLIGHT.set(false);
                                }
                            });
                        } catch (Throwable schedulingFailure) {
                            REQUEST_IN_FLIGHT.set(false);
                            result.completeExceptionally(schedulingFailure);
                        }
                    });
        } catch (Throwable failure) {
            REQUEST_IN_FLIGHT.set(false);
            result.completeExceptionally(failure);
        }
        return result;
    }

    public static boolean requestInFlight() {
        return REQUEST_IN_FLIGHT.get();
    }

    /**
     * Gson returns null for empty content, which is rejected. A missing confidence becomes LOW,
     * and so does an unknown one, because valueOf is case-sensitive: "medium" throws and falls
     * back to LOW. The result then goes through sanitized().
     */
    private static SwarmAiEvaluation parseEvaluation(String content) {
        EvaluationPayload payload = GSON.fromJson(content, EvaluationPayload.class);
        if (payload == null) {
            throw new IllegalStateException("Ollama returned an empty experiment evaluation.");
        }
        SwarmAiEvaluation.Confidence confidence;
        try {
            confidence = SwarmAiEvaluation.Confidence.valueOf(
                    payload.confidence == null ? "LOW" : payload.confidence);
        } catch (IllegalArgumentException exception) {
            confidence = SwarmAiEvaluation.Confidence.LOW;
        }
        return new SwarmAiEvaluation(payload.summary, confidence, payload.findings,
                payload.nextExperiments, payload.dataQualityNotes).sanitized();
    }

    /**
     * Builds a strict object schema: no extra keys, all five keys required, a summary of at most
     * 320 characters, a LOW/MEDIUM/HIGH confidence, up to 4 findings, up to 3 next experiments and
     * up to 3 data-quality notes of at most 160 characters each.
     */
    private static JsonObject buildEvaluationSchema() {
        JsonObject root = new JsonObject();
        root.addProperty("type", "object");
        root.addProperty("additionalProperties", false);
        JsonObject properties = new JsonObject();
        JsonObject summary = new JsonObject();
        summary.addProperty("type", "string");
        summary.addProperty("maxLength", 320);
        properties.add("summary", summary);
        JsonObject confidence = new JsonObject();
        confidence.addProperty("type", "string");
        JsonArray confidenceValues = new JsonArray();
        confidenceValues.add("LOW");
        confidenceValues.add("MEDIUM");
        confidenceValues.add("HIGH");
        confidence.add("enum", confidenceValues);
        properties.add("confidence", confidence);

        JsonObject finding = new JsonObject();
        finding.addProperty("type", "object");
        finding.addProperty("additionalProperties", false);
        JsonObject findingProperties = new JsonObject();
        // Each finding must name one of these metric identifiers, with OTHER as the catch-all.
        findingProperties.add("metric", enumSchema("COMMUNICATION_DROP_RATE", "RECOVERY_FAILURE_RATE",
                "SEARCH_SUCCESS_RATE", "AVERAGE_REACQUISITION_TICKS", "PATH_QUERY_COUNT",
                "ENGINEERING_TASK_COMPLETION_RATE", "AGENT_COUNT", "DURATION_TICKS", "OTHER"));
        findingProperties.add("trend", enumSchema("IMPROVING", "WORSENING", "MIXED", "INSUFFICIENT_DATA"));
        JsonObject evidence = new JsonObject();
        evidence.addProperty("type", "string");
        evidence.addProperty("maxLength", 180);
        findingProperties.add("evidence", evidence);
        finding.add("properties", findingProperties);
        finding.add("required", strings("metric", "trend", "evidence"));
        properties.add("findings", arraySchema(finding, 4));

        JsonObject suggestion = new JsonObject();
        suggestion.addProperty("type", "object");
        suggestion.addProperty("additionalProperties", false);
        JsonObject suggestionProperties = new JsonObject();
        // The same five presets are listed as allowed in the user prompt; the two lists must stay
        // in step, or the model is told one set and held to another.
        suggestionProperties.add("preset", enumSchema("BASELINE", "NOISY_SENSING", "LOSSY_COMMS",
                "COMBINED_FAULTS", "NAVIGATION_STRESS"));
        JsonObject reason = new JsonObject();
        reason.addProperty("type", "string");
        reason.addProperty("maxLength", 180);
        suggestionProperties.add("reason", reason);
        suggestion.add("properties", suggestionProperties);
        suggestion.add("required", strings("preset", "reason"));
        properties.add("nextExperiments", arraySchema(suggestion, 3));

        JsonObject note = new JsonObject();
        note.addProperty("type", "string");
        note.addProperty("maxLength", 160);
        properties.add("dataQualityNotes", arraySchema(note, 3));
        root.add("properties", properties);
        root.add("required", strings("summary", "confidence", "findings", "nextExperiments",
                "dataQualityNotes"));
        return root;
    }

    /**
     * Returns a string schema that accepts only the given values.
     */
    static JsonObject enumSchema(String... values) {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "string");
        schema.add("enum", strings(values));
        return schema;
    }

    /**
     * No minItems is set, so an empty array satisfies the schema.
     */
    private static JsonObject arraySchema(JsonObject item, int maxItems) {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "array");
        schema.add("items", item);
        schema.addProperty("maxItems", maxItems);
        return schema;
    }

    /**
     * Copies the values in order into a JsonArray.
     */
    static JsonArray strings(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    /**
     * Follows getCause until it reaches a throwable without a cause; an error with no cause is
     * returned as is.
     */
    private static Throwable rootCause(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    /**
     * Field names match the schema keys, so Gson fills them by name; a key absent from the reply
     * leaves its field null.
     */
    private static final class EvaluationPayload {
        String summary;
        String confidence;
        List<SwarmAiEvaluation.Finding> findings;
        List<SwarmAiEvaluation.ExperimentSuggestion> nextExperiments;
        List<String> dataQualityNotes;
    }
}

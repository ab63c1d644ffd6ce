/*
 * Builds a snapshot of the swarm from the level, serialises it as JSON into the user prompt, and
 * asks the Ollama client for a reply constrained to a strategy, rationale and confidence schema. A
 * static flag allows only one shadow request at a time. The learning service's own flag is checked
 * first, so this service will not start while an evaluation is pending. The client's completion is
 * handed back to the server thread, where the flag is cleared and the returned future is
 * completed, so callers' callbacks run there. Rejections and failures are reported through the
 * future.
 */
package dev.mivebex.ai;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import dev.mivebex.ai.ollama.OllamaClient;
import dev.mivebex.config.SwarmConfig;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.level.ServerLevel;

/**
 * Sends at most one shadow strategy request at a time to the local Ollama provider. The answer is
 * only reported to whoever asked; nothing in the swarm ever applies it.
 */
public final class SwarmAiShadowService {
    private static final Gson GSON = new Gson();
    private static final OllamaClient CLIENT = new OllamaClient();
    /** Claimed after every other check, and released on every path that follows the claim. */
    private static final AtomicBoolean REQUEST_IN_FLIGHT = new AtomicBoolean(false);
    /**
     * Built once when the class initialises, reusing the learning service's enum and string-array
     * helpers.
     */
    private static final JsonObject STRATEGY_SCHEMA = buildStrategySchema();

    private static final String SYSTEM_PROMPT = """
            You are a shadow strategy advisor for a Minecraft swarm simulation.
            Your answer is logged for comparison with the running swarm and is never applied.
            Describe one high-level swarm strategy for the state you are given, with a short rationale.
            Return only the JSON object matching the supplied schema.
            """;

    private SwarmAiShadowService() {
    }

    /** Every rejection comes back as a failed future; the result is the provider's answer. */
    public static CompletableFuture<String> request(ServerLevel level) {
        if (!SwarmConfig.EXTERNAL_AI_ENABLED.get()) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Enable the local Ollama provider first: /mivebex ai on."));
        }
        // A shadow request is refused while an experiment evaluation is pending.
        if (SwarmAiLearningService.requestInFlight()) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "An experiment evaluation is already in flight."));
        }
        // compareAndSet makes the check and the claim one atomic step, so two callers racing here
        // cannot both see false and both start a request.
        if (!REQUEST_IN_FLIGHT.compareAndSet(false, true)) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "A shadow strategy request is already in flight."));
        }
        // A separate future is returned rather than the client's, so the flag can be cleared
        // before any caller's completion handler runs.
        CompletableFuture<String> result = new CompletableFuture<>();
        try {
            // Building the snapshot and the JSON happens inside the try, so an exception from
            // either still releases the claim.
            String userPrompt = "Current swarm state:\n" + GSON.toJson(SwarmStrategyRequestFactory.from(level));
            CLIENT.chatStructured(SwarmConfig.OLLAMA_BASE_URL.get(), SwarmConfig.OLLAMA_MODEL.get(), SYSTEM_PROMPT,
                    userPrompt, STRATEGY_SCHEMA, SwarmConfig.OLLAMA_TIMEOUT_MS.get(), SwarmConfig.OLLAMA_KEEP_ALIVE.get())
                    .whenComplete((content, error) -> {
                        try {
                            // The answer is reported on the server thread, like an evaluation.
                            level.getServer().execute(() -> {
                                REQUEST_IN_FLIGHT.set(false);
                                if (error != null) result.completeExceptionally(error);
                                else result.complete(content);
                            });
                        } catch (Throwable schedulingFailure) {
                            // If queuing the task on the server throws, the flag is released here
                            // on the client's thread instead, so the service does not stay locked.
                            REQUEST_IN_FLIGHT.set(false);
                            result.completeExceptionally(schedulingFailure);
                        }
                    });
        } catch (Throwable failure) {
            // Covers failures while building the prompt or starting the HTTP call. In that case no
            // client callback will ever run, so this is the only place the claim is released.
            REQUEST_IN_FLIGHT.set(false);
            result.completeExceptionally(failure);
        }
        return result;
    }

    public static boolean requestInFlight() {
        return REQUEST_IN_FLIGHT.get();
    }

    /** A strategy of at most 240 characters, a rationale of at most 240 and a confidence. */
    private static JsonObject buildStrategySchema() {
        JsonObject properties = new JsonObject();
        // Both text fields share the same 240-character cap.
        for (String name : new String[] {"strategy", "rationale"}) {
            JsonObject text = new JsonObject();
            text.addProperty("type", "string");
            text.addProperty("maxLength", 240);
            properties.add(name, text);
        }
        properties.add("confidence", SwarmAiLearningService.enumSchema("LOW", "MEDIUM", "HIGH"));
        JsonObject root = new JsonObject();
        root.addProperty("type", "object");
        // additionalProperties set to false, together with all three keys being required, asks the
        // provider for exactly these keys and no others.
        root.addProperty("additionalProperties", false);
        root.add("properties", properties);
        root.add("required", SwarmAiLearningService.strings("strategy", "rationale", "confidence"));
        return root;
    }
}

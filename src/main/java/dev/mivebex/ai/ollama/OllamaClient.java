/*
 * Assembles a chat body with the system message, then the user message, the schema as the format,
 * streaming off and the keep-alive value. It posts the body to /api/chat under the configured base
 * URL and extracts the reply text from the response. The send is asynchronous, and the status
 * check and parsing run in a later thenApply stage. A bad status, a malformed body or a missing
 * content field therefore reaches callers as a failed future.
 */
package dev.mivebex.ai.ollama;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * Sends one non-streamed chat request to a local Ollama server and hands back the assistant's
 * reply text. The reply is shaped by the JSON schema sent as the request's format.
 */
public final class OllamaClient {
    /**
     * One HttpClient per instance, reused for every request that instance sends.
     */
    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * The future fails on a non-2xx status, on no reply within timeoutMs, or on a reply without
     * message.content; it never completes with null.
     */
    public CompletableFuture<String> chatStructured(String baseUrl, String model, String systemPrompt,
            String userPrompt, JsonObject schema, int timeoutMs, String keepAlive) {
        JsonArray messages = new JsonArray();
        messages.add(message("system", systemPrompt));
        messages.add(message("user", userPrompt));
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.add("messages", messages);
        body.add("format", schema);
        // With streaming off, the server returns the whole reply as one JSON object, which
        // content() parses in a single step.
        body.addProperty("stream", false);
        body.addProperty("keep_alive", keepAlive);

        // A trailing slash on the configured base URL would otherwise double up before "api".
        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        // URI.create throws IllegalArgumentException synchronously on a malformed base URL. That
        // exception escapes this method directly rather than failing the returned future.
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/api/chat"))
                .timeout(Duration.ofMillis(timeoutMs))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(OllamaClient::content);
    }

    private static JsonObject message(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.addProperty("content", content);
        return message;
    }

    /**
     * Reads message.content from a 2xx reply; anything else throws, which fails the future.
     */
    private static String content(HttpResponse<String> response) {
        // Integer division groups statuses by hundreds: 200 and 204 give 2 and pass, while 404
        // gives 4 and throws.
        if (response.statusCode() / 100 != 2) {
            throw new IllegalStateException("Ollama answered HTTP " + response.statusCode() + ": "
                    + response.body());
        }
        // A body that is not JSON makes parseString throw. Because this runs inside thenApply,
        // that also fails the future.
        JsonElement reply = JsonParser.parseString(response.body());
        // Each step is type-checked, so a missing or non-object message, or a null or numeric
        // content, falls through to the exception below rather than raising a ClassCastException.
        if (reply.isJsonObject() && reply.getAsJsonObject().get("message") instanceof JsonObject message
                && message.get("content") instanceof JsonPrimitive content && content.isString()) {
            return content.getAsString();
        }
        throw new IllegalStateException("Ollama reply has no message content.");
    }
}

/*
 * Stand-in for an Ollama server, written from the mod's calls (OllamaClient.chatStructured): it
 * answers POST /api/chat only. It runs no model; each reply is built from the request's own
 * messages, shaped by the request's format schema.
 */
package standin.ollama;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A loopback HTTP server; start(0) takes a free port, which port() then reports.
 */
public final class OllamaStandIn implements AutoCloseable {
    private final HttpServer server;

    private OllamaStandIn(HttpServer server) {
        this.server = server;
    }

    public static OllamaStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/chat", OllamaStandIn::chat);
        server.start();
        return new OllamaStandIn(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * The port is the first argument, 11434 when absent. The server keeps the JVM running.
     */
    public static void main(String[] args) throws IOException {
        OllamaStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 11434);
        System.out.println("Ollama stand-in listening on http://127.0.0.1:" + standIn.port());
    }

    private static void chat(HttpExchange exchange) throws IOException {
        try (exchange) {
            JsonObject request = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            Filler filler = new Filler(request.get("messages"));
            // A format that is not an object, such as the string "json" that Ollama also accepts
            // to force JSON output, gets plain echoed lines here rather than JSON.
            String content = request.get("format") instanceof JsonObject schema
                    ? filler.fill(schema).toString()
                    : filler.echo();
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", content);
            JsonObject response = new JsonObject();
            // The model name is copied back unchecked, while Ollama answers an unknown model with
            // an error instead.
            response.add("model", request.get("model"));
            response.addProperty("created_at", Instant.now().toString());
            response.add("message", message);
            // The reply is always one complete object with done set to true, whatever the
            // request's stream field says. Ollama streams chunks by default unless stream is
            // false, and its final chunk also carries timing and token counts that this stub
            // leaves out.
            response.addProperty("done", true);
            reply(exchange, 200, response);
        }
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Fills one reply from the request's messages. Strings take the user message's non-blank
     * lines in turn, cut to maxLength; an enum takes, in turn, the values the messages mention as a
     * word (case and underscores ignored), else its first value; an array gets one item per user
     * line, at most maxItems; an object gets every property.
     */
    private static final class Filler {
        private final List<String> lines = new ArrayList<>();
        private final Set<String> words = new HashSet<>();
        private final Map<JsonArray, Integer> enumTurns = new HashMap<>();
        private String user = "";
        private int lineTurn;

        Filler(JsonElement messages) {
            StringBuilder all = new StringBuilder();
            if (messages instanceof JsonArray array) {
                for (JsonElement element : array) {
                    if (!(element instanceof JsonObject message) || !(message.get("content") instanceof JsonPrimitive text)) {
                        continue;
                    }
                    all.append(text.getAsString()).append('\n');
                    if (message.get("role") instanceof JsonPrimitive role && role.getAsString().equals("user")) {
                        user = text.getAsString();
                    }
                }
            }
            for (String line : user.split("\n")) {
                if (!line.isBlank()) lines.add(line.strip());
            }
            for (String word : all.toString().split("[^A-Za-z0-9_]+")) {
                words.add(normalize(word));
            }
        }

        /**
         * Without a format the reply is the user message's lines on one line.
         */
        String echo() {
            return String.join(" ", lines);
        }

        JsonElement fill(JsonObject schema) {
            if (schema.get("enum") instanceof JsonArray values && !values.isEmpty()) {
                return pick(values);
            }
            String type = schema.get("type") instanceof JsonPrimitive t ? t.getAsString() : "string";
            if (type.equals("object")) {
                JsonObject object = new JsonObject();
                if (schema.get("properties") instanceof JsonObject properties) {
                    for (Map.Entry<String, JsonElement> property : properties.entrySet()) {
                        object.add(property.getKey(), fill(property.getValue().getAsJsonObject()));
                    }
                }
                return object;
            }
            if (type.equals("array")) {
                JsonArray array = new JsonArray();
                int count = lines.size();
                if (schema.get("maxItems") instanceof JsonPrimitive max) count = Math.min(count, max.getAsInt());
                for (int i = 0; i < count; i++) array.add(fill(schema.getAsJsonObject("items")));
                return array;
            }
            String line = lines.isEmpty() ? "" : lines.get(lineTurn++ % lines.size());
            if (schema.get("maxLength") instanceof JsonPrimitive max && line.codePointCount(0, line.length()) > max.getAsInt()) {
                line = line.substring(0, line.offsetByCodePoints(0, max.getAsInt())).strip();
            }
            return new JsonPrimitive(line);
        }

        /**
         * Successive uses of the same enum walk through its mentioned values.
         */
        private JsonElement pick(JsonArray values) {
            List<JsonElement> mentioned = new ArrayList<>();
            for (JsonElement value : values) {
                if (value.isJsonPrimitive() && words.contains(normalize(value.getAsString()))) mentioned.add(value);
            }
            if (mentioned.isEmpty()) return values.get(0);
            int turn = enumTurns.merge(values, 1, Integer::sum) - 1;
            return mentioned.get(turn % mentioned.size());
        }

        private static String normalize(String word) {
            return word.replace("_", "").toLowerCase(Locale.ROOT);
        }
    }
}

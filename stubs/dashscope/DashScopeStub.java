/*
 * A stand-in for the DashScope text-generation service, not the service: no model runs here.
 * It answers the one call the project makes with the model's name and every message it received,
 * in order, as "role: content", so a caller sees what arrived. Listens on 127.0.0.1, on the port
 * given as the first argument (8090 by default; 0 takes a free one).
 */
package dashscope;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class DashScopeStub {

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Every request to this path is answered whatever its Authorization header, unlike
        // DashScope, which rejects calls without a valid API key. The reply carries the echoed
        // messages instead of generated text and has no usage counts.
        server.createContext("/api/v1/services/aigc/text-generation/generation", exchange -> {
            JsonObject request = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            StringBuilder content = new StringBuilder(request.get("model").getAsString());
            for (JsonElement m : request.getAsJsonObject("input").getAsJsonArray("messages")) {
                JsonObject msg = m.getAsJsonObject();
                content.append(" | ").append(msg.get("role").getAsString())
                        .append(": ").append(msg.get("content").getAsString());
            }
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", content.toString());
            JsonObject choice = new JsonObject();
            choice.addProperty("finish_reason", "stop");
            choice.add("message", message);
            JsonArray choices = new JsonArray();
            choices.add(choice);
            JsonObject output = new JsonObject();
            output.add("choices", choices);
            JsonObject answer = new JsonObject();
            answer.addProperty("request_id", UUID.randomUUID().toString());
            answer.add("output", output);
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("DashScope stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/");
    }
}

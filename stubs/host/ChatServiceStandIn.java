// Stand-in for the chat-completions service that GroqApiService calls. It is NO model: it answers
// POST /openai/v1/chat/completions on loopback with text made from the request it got (an echo of
// the last user message), says so in every reply, and refuses a wrong bearer key with 401.
// Start: mvn -q exec:exec -Dexec.executable=java -Dexec.args="-cp %classpath host.ChatServiceStandIn <port> <api-key>"
package host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatServiceStandIn {
    public static final String PATH = "/openai/v1/chat/completions";

    private final String apiKey;
    private final HttpServer server;
    private final ObjectMapper mapper = new ObjectMapper();
    private final AtomicInteger requests = new AtomicInteger();

    public ChatServiceStandIn(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to put into ai_assistant.groq.api_url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** Requests received so far, answered or refused. */
    public int requests() {
        return requests.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        try (exchange) {
            if (!PATH.equals(exchange.getRequestURI().getPath())) {
                send(exchange, 404, error("no such path"));
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, error("only POST is served"));
            } else if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, error("invalid api key"));
            } else {
                JsonNode request;
                try {
                    request = mapper.readTree(exchange.getRequestBody());
                } catch (IOException e) {
                    request = null;
                }
                String question = lastUserMessage(request);
                if (question == null) {
                    send(exchange, 400, error("no user message in the request"));
                    return;
                }
                String text = "[stand-in chat service, no model] You asked: " + question.strip().lines().findFirst().orElse("")
                    + " (model asked for: " + request.path("model").asText("none") + ")";
                ObjectNode reply = mapper.createObjectNode();
                reply.put("object", "chat.completion");
                reply.put("model", request.path("model").asText(""));
                ObjectNode choice = reply.putArray("choices").addObject();
                choice.put("index", 0);
                choice.putObject("message").put("role", "assistant").put("content", text);
                choice.put("finish_reason", "stop");
                send(exchange, 200, reply);
            }
        }
    }

    private static String lastUserMessage(JsonNode request) {
        String found = null;
        if (request != null) {
            for (JsonNode message : request.path("messages")) {
                if ("user".equals(message.path("role").asText())) {
                    found = message.path("content").asText(null);
                }
            }
        }
        return found;
    }

    private ObjectNode error(String message) {
        ObjectNode body = mapper.createObjectNode();
        body.putObject("error").put("message", message);
        return body;
    }

    private void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = mapper.writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: java host.ChatServiceStandIn <port> <api-key>");
            System.exit(2);
        }
        ChatServiceStandIn standIn = new ChatServiceStandIn(Integer.parseInt(args[0]), args[1]);
        standIn.start();
        System.out.println("Chat-service stand-in (no model) listening; set ai_assistant.groq.api_url to " + standIn.url());
    }
}

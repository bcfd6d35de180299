/*
 * Stand-in for the mediation server, which cannot be had here. A small loopback HTTP server using
 * only the JDK: it serves the configuration file to the SDK's configuration request, and accepts
 * the analytics and error-reporting events that the SDK posts, printing each one.
 *
 * Run: java MediationServer.java PORT API_KEY CONFIG.json
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediationServer {

    private final String apiKey;
    private final String configuration;
    private final String[][] endpoints;

    MediationServer(String apiKey, String configuration) {
        this.apiKey = apiKey;
        this.configuration = configuration;
        this.endpoints = new String[][] {
                section("analyticsConfiguration"), section("errorReportingConfiguration") };
    }

    /**
     * The path of a section's endpoint and its API key, read from the configuration text.
     */
    private String[] section(String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\\{([^}]*)\\}").matcher(configuration);
        if (!matcher.find()) {
            throw new IllegalArgumentException("The configuration has no " + name);
        }
        String body = matcher.group(1);
        return new String[] { URI.create(field(body, "endpoint")).getPath(), field(body, "APIKey") };
    }

    private static String field(String body, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        if (!matcher.find()) {
            throw new IllegalArgumentException("A configuration section has no " + key);
        }
        return matcher.group(1);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");

        if ("GET".equals(exchange.getRequestMethod()) && path.equals("/config")) {
            if (apiKey.equals(authorization)) {
                reply(exchange, 200, configuration);
            } else {
                reply(exchange, 401, "{\"status\":\"error\",\"message\":\"Unknown API key\"}");
            }
            return;
        }

        if ("POST".equals(exchange.getRequestMethod())) {
            for (String[] endpoint : endpoints) {
                String prefix = endpoint[0] + "/events/";
                if (path.startsWith(prefix) && path.length() > prefix.length()) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    if (endpoint[1].equals(authorization)) {
                        System.out.println("event " + path.substring(prefix.length()) + ": " + body);
                        reply(exchange, 201, "{\"created\":true}");
                    } else {
                        reply(exchange, 401, "{\"error\":\"Unknown API key for " + endpoint[0] + "\"}");
                    }
                    return;
                }
            }
        }
        reply(exchange, 404, "{\"error\":\"Not found: " + path + "\"}");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: java MediationServer.java PORT API_KEY CONFIG.json");
            System.exit(2);
        }
        MediationServer mediationServer = new MediationServer(args[1],
                new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                mediationServer.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Mediation stand-in listening on http://127.0.0.1:" + args[0]);
    }
}

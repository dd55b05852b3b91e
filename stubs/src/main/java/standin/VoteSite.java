// Stand-in for the voting site's plug-in API (an outside server that cannot be had here), served on this
// machine by the JDK's HTTP server. Console lines: vote PLAYER [REWARD_KEY] queues a reward; list prints all.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.security.*;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class VoteSite {
    private final Map<String, String> options = new HashMap<>();
    private final PrintStream out;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Set<String> seenNonces = ConcurrentHashMap.newKeySet();
    /** Rewards by claim token, oldest first, each with its state: pending, claimed or failed. */
    private final Map<String, Map<String, String>> rewards = new LinkedHashMap<>();
    private HttpServer http;

    /** Options: --port, --api-key, --secret, --token, --latest. */
    public VoteSite(String[] args, PrintStream out) {
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        VoteSite site = new VoteSite(args, System.out);
        site.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) site.console(line);
    }

    public void start() throws IOException {
        int port = Integer.parseInt(options.get("port"));
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/api/plugin/", this::serve);
        http.start();
        out.println("[site] listening on http://localhost:" + port);
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void console(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("vote") && words.length > 1) {
            byte[] token = new byte[16];
            random.nextBytes(token);
            String claimToken = HexFormat.of().formatHex(token);
            rewards.put(claimToken, new HashMap<>(Map.of("claim_token", claimToken, "player", words[1],
                    "reward_key", words.length > 2 ? words[2] : "default", "created_at", Instant.now().toString(), "state", "pending")));
            out.println("[site] queued " + claimToken + " for " + words[1]);
        } else if (words[0].equals("list")) {
            rewards.values().forEach(reward -> out.println("[site] " + reward.get("claim_token") + " " + reward.get("player") + " "
                    + reward.get("reward_key") + " " + reward.get("state") + " " + reward.getOrDefault("error", "")));
        }
    }

    private synchronized Map<String, ?> answer(Headers headers, String method, String path, String body) {
        if (path.equals("/api/plugin/version")) {
            return Map.of("latest_version", options.get("latest"), "download_url", "http://" + headers.getFirst("Host") + "/plugin");
        }
        if (!signatureValid(headers, method, path, body)) return Map.of("status", 401, "message", "Invalid API key or signature.");
        JsonObject json = body.isEmpty() ? new JsonObject() : gson.fromJson(body, JsonObject.class);
        switch (method + " " + path) {
            case "POST /api/plugin/heartbeat":
                out.println("[site] heartbeat: " + body);
                return Map.of("message", "OK");
            case "POST /api/plugin/verify":
                return json.has("token") && json.get("token").getAsString().equals(options.get("token"))
                        ? Map.of("message", "Serwer zweryfikowany.") : Map.of("status", 403, "message", "Nieprawidłowy token weryfikacji.");
            case "GET /api/plugin/rewards/pending":
                return Map.of("rewards", rewards.values().stream().filter(reward -> reward.get("state").equals("pending")).toList());
            case "POST /api/plugin/rewards/claim", "POST /api/plugin/rewards/fail":
                Map<String, String> reward = rewards.get(json.has("claim_token") ? json.get("claim_token").getAsString() : "");
                if (reward == null || !reward.get("state").equals("pending")) return Map.of("status", 404, "message", "No pending reward with this claim token.");
                reward.put("state", path.endsWith("claim") ? "claimed" : "failed");
                if (json.has("error")) reward.put("error", json.get("error").getAsString());
                return Map.of("message", "OK");
            default:
                return Map.of("status", 404, "message", "Not found.");
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, ?> reply = answer(exchange.getRequestHeaders(), method, path, new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        int status = reply.get("status") instanceof Integer code ? code : 200;
        out.println("[site] " + method + " " + path + " -> " + status);
        byte[] bytes = gson.toJson(reply).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The key, a timestamp within 300 s, HMAC-SHA256 of METHOD, path, timestamp, nonce and body, and an unseen nonce. */
    private boolean signatureValid(Headers headers, String method, String path, String body) {
        try {
            String timestamp = headers.getFirst("X-MP-Timestamp");
            String nonce = headers.getFirst("X-MP-Nonce");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(options.get("secret").getBytes(UTF_8), "HmacSHA256"));
            String expected = HexFormat.of().formatHex(mac.doFinal(String.join("\n", method, path, timestamp, nonce, body).getBytes(UTF_8)));
            return options.get("api-key").equals(headers.getFirst("X-MP-Api-Key")) && Math.abs(Instant.now().getEpochSecond() - Long.parseLong(timestamp)) <= 300
                    && MessageDigest.isEqual(expected.getBytes(UTF_8), headers.getFirst("X-MP-Signature").getBytes(UTF_8)) && seenNonces.add(nonce);
        } catch (Exception ex) {
            return false;
        }
    }
}

/*
 * Talks to the remote site's plugin API using signed JSON requests. Each public method builds a
 * JSON body and hands it to send, which checks configuration, signs method, path and body, sets
 * the auth headers and posts asynchronously. Transport failures are logged and turned into a 599
 * response with body "{}", so the returned futures complete normally and a failure reads as false
 * or as an empty list. An unconfigured client is the exception: send returns a failed future, and
 * that failure reaches the caller.
 */
package pl.solratro.vote.http;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import javax.net.ssl.SSLSession;

import pl.solratro.vote.api.PendingReward;
import pl.solratro.vote.config.PluginConfig;

public final class SolraTroApiClient {
    private final HttpClient httpClient;
    private final PluginConfig config;
    private final Logger logger;
    private final Gson gson = new Gson();
    private final HmacSigner signer = new HmacSigner();

    public SolraTroApiClient(HttpClient httpClient, PluginConfig config, Logger logger) {
        this.httpClient = httpClient;
        this.config = config;
        this.logger = logger;
    }

    /**
     * Completes with true only for a 2xx status, so a transport failure, which arrives as 599,
     * gives false.
     */
    public CompletableFuture<Boolean> heartbeat(String pluginVersion, String serverVersion, int onlinePlayers) {
        JsonObject body = new JsonObject();
        body.addProperty("plugin_version", pluginVersion);
        body.addProperty("server_version", serverVersion);
        body.addProperty("online_players", onlinePlayers);
        return send("POST", "/api/plugin/heartbeat", gson.toJson(body))
                .thenApply(response -> response.statusCode() >= 200 && response.statusCode() < 300);
    }

    /** Returns just whether the token was accepted. */
    public CompletableFuture<Boolean> verify(String token) {
        return verifyDetailed(token).thenApply(VerifyResult::ok);
    }

    /**
     * Verify the install token and also pull the "message" field out of the
     * response body, falling back to "OK" or the HTTP status when it is absent.
     */
    public CompletableFuture<VerifyResult> verifyDetailed(String token) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        // On a network failure the 599 response has no message field, so the result is not ok with
        // the message "HTTP 599".
        return send("POST", "/api/plugin/verify", gson.toJson(body))
                .thenApply(response -> {
                    boolean ok = response.statusCode() >= 200 && response.statusCode() < 300;
                    String message = extractMessage(response.body(), ok ? "OK" : "HTTP " + response.statusCode());
                    return new VerifyResult(ok, message);
                });
    }

    /**
     * Gson returns null for an empty body, which gives the fallback. Bodies that are not a JSON
     * object, and a message that is not a primitive, throw a RuntimeException that is also mapped
     * to the fallback.
     */
    private String extractMessage(String body, String fallback) {
        try {
            JsonObject root = gson.fromJson(body, JsonObject.class);
            if (root == null || !root.has("message") || root.get("message").isJsonNull()) return fallback;
            return root.get("message").getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public record VerifyResult(boolean ok, String message) {}

    /**
     * Any non-2xx status, including the 599 used for transport failures, gives an empty list. A
     * body that fails to parse, or an item without claim_token or player, throws inside thenApply
     * and completes the future exceptionally, which the poller logs.
     */
    public CompletableFuture<List<PendingReward>> pendingRewards() {
        return send("GET", "/api/plugin/rewards/pending", "")
                .thenApply(response -> {
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        logger.warning("SolraTro pending rewards failed with HTTP " + response.statusCode());
                        return List.of();
                    }
                    JsonObject root = gson.fromJson(response.body(), JsonObject.class);
                    JsonArray rewards = root.has("rewards") && root.get("rewards").isJsonArray()
                            ? root.getAsJsonArray("rewards")
                            : new JsonArray();

                    List<PendingReward> result = new ArrayList<>();
                    // Only the first maxRewardsPerCycle items are read. With 120 returned and a
                    // cap of 50, items 0 through 49 are kept and the rest are dropped for this
                    // cycle.
                    for (int i = 0; i < rewards.size() && i < config.maxRewardsPerCycle(); i++) {
                        JsonObject item = rewards.get(i).getAsJsonObject();
                        // A missing or null reward_key becomes "default" and a missing created_at
                        // becomes an empty string.
                        result.add(new PendingReward(
                                item.get("claim_token").getAsString(),
                                item.get("player").getAsString(),
                                item.has("reward_key") && !item.get("reward_key").isJsonNull()
                                        ? item.get("reward_key").getAsString()
                                        : "default",
                                item.has("created_at") && !item.get("created_at").isJsonNull()
                                        ? item.get("created_at").getAsString()
                                        : ""
                        ));
                    }
                    // Returns an unmodifiable list.
                    return List.copyOf(result);
                });
    }

    /**
     * Reports a reward as delivered; true only on a 2xx status.
     */
    public CompletableFuture<Boolean> claim(String claimToken) {
        JsonObject body = new JsonObject();
        body.addProperty("claim_token", claimToken);
        return send("POST", "/api/plugin/rewards/claim", gson.toJson(body))
                .thenApply(response -> response.statusCode() >= 200 && response.statusCode() < 300);
    }

    /**
     * Reports that a reward could not be delivered, along with the reason.
     */
    public CompletableFuture<Boolean> fail(String claimToken, String error) {
        JsonObject body = new JsonObject();
        body.addProperty("claim_token", claimToken);
        body.addProperty("error", error);
        return send("POST", "/api/plugin/rewards/fail", gson.toJson(body))
                .thenApply(response -> response.statusCode() >= 200 && response.statusCode() < 300);
    }

    private CompletableFuture<HttpResponse<String>> send(String method, String path, String body) {
        // Fails the future instead of returning a synthetic response, so callers see an exception
        // rather than a status code.
        if (!config.isConfigured()) {
            return CompletableFuture.failedFuture(new IllegalStateException("SolraTro API is not configured."));
        }

        // The signature covers the same method, path and body strings that are sent, and GET
        // requests sign an empty body.
        SignedRequest signed = signer.sign(method, path, body, config.apiKey(), config.secret());
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(config.siteUri() + path))
                .timeout(Duration.ofSeconds(config.requestTimeoutSeconds()))
                .header("Accept", "application/json")
                .header("X-MP-Api-Key", signed.apiKey())
                .header("X-MP-Timestamp", signed.timestamp())
                .header("X-MP-Nonce", signed.nonce())
                .header("X-MP-Signature", signed.signature());

        // GET goes out with no body and no Content-Type. Other methods are upper-cased and carry
        // the JSON body.
        if (method.equalsIgnoreCase("GET")) {
            builder.GET();
        } else {
            builder.header("Content-Type", "application/json");
            builder.method(method.toUpperCase(), HttpRequest.BodyPublishers.ofString(body));
        }

        return httpClient.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() >= 400) {
                        // Logs the server's message field when it has one, and otherwise the raw
                        // body.
                        logger.warning("[GlosujMC] " + method + " " + path + " -> HTTP " + response.statusCode()
                                + ": " + extractMessage(response.body(), response.body()));
                    }
                    return response;
                })
                .exceptionally(throwable -> {
                    if (throwable.getCause() instanceof IOException) {
                        logger.warning("SolraTro API connection failed: " + throwable.getCause().getMessage());
                    } else {
                        logger.warning("SolraTro API request failed: " + throwable.getMessage());
                    }
                    return new SyntheticResponse(599, "{}");
                });
    }

    /**
     * A minimal response used only for failed requests. It has no request, no headers, no TLS
     * session and a placeholder URI.
     */
    private record SyntheticResponse(int statusCode, String body) implements HttpResponse<String> {
        @Override
        public HttpRequest request() {
            return null;
        }

        @Override
        public Optional<HttpResponse<String>> previousResponse() {
            return Optional.empty();
        }

        @Override
        public HttpHeaders headers() {
            return HttpHeaders.of(Map.of(), (a, b) -> true);
        }

        @Override
        public Optional<SSLSession> sslSession() {
            return Optional.empty();
        }

        @Override
        public URI uri() {
            return URI.create("about:blank");
        }

        @Override
        public HttpClient.Version version() {
            return HttpClient.Version.HTTP_1_1;
        }
    }
}

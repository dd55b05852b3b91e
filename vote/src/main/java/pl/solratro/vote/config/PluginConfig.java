/*
 * Holds the plugin's settings read from the Bukkit config, with defaults for missing keys and
 * bounds on the numeric values. Example: max_rewards_per_cycle 250 becomes 100 and 0 becomes 1,
 * while check_interval_seconds 5 becomes 15.
 */
package pl.solratro.vote.config;

import java.net.URI;

import org.bukkit.configuration.file.FileConfiguration;

public record PluginConfig(
        URI siteUri,
        String serverId,
        String apiKey,
        String secret,
        int checkIntervalSeconds,
        String rewardClaimMode,
        boolean requirePlayerOnline,
        boolean debug,
        String verifyToken,
        int requestTimeoutSeconds,
        int maxRewardsPerCycle
) {
    public static PluginConfig from(FileConfiguration config) {
        String rawUrl = config.getString("site_url", "http://localhost:8000");
        // Strips one trailing slash so the client can append paths that begin with "/" without
        // doubling it.
        URI uri = URI.create(rawUrl.endsWith("/") ? rawUrl.substring(0, rawUrl.length() - 1) : rawUrl);

        return new PluginConfig(
                uri,
                config.getString("server_id", ""),
                config.getString("api_key", ""),
                config.getString("secret", ""),
                Math.max(15, config.getInt("check_interval_seconds", 60)),
                config.getString("reward_claim_mode", "command_or_auto"),
                config.getBoolean("require_player_online", true),
                config.getBoolean("debug", false),
                config.getString("verify_token", ""),
                Math.max(3, config.getInt("request_timeout_seconds", 8)),
                Math.max(1, Math.min(100, config.getInt("max_rewards_per_cycle", 50)))
        );
    }

    /**
     * The client refuses to send any request unless this returns true, so a blank key or secret
     * disables all API calls.
     */
    public boolean isConfigured() {
        return siteUri != null && !apiKey.isBlank() && !secret.isBlank();
    }
}

/*
 * Polls the API on a repeating async task. Each poll sends a heartbeat, fetches pending rewards
 * and hands the batch to the scheduler's global thread, where each reward fires a cancellable
 * event, runs its console commands and is reported as claimed or failed. The running flag keeps
 * polls from overlapping. inFlightClaims holds claim tokens across polls so that a reward fetched
 * twice is not issued twice.
 */
package pl.solratro.vote.reward;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import pl.solratro.vote.SolraTroVotePlugin;
import pl.solratro.vote.api.PendingReward;
import pl.solratro.vote.api.event.VoteRewardClaimEvent;
import pl.solratro.vote.config.PluginConfig;
import pl.solratro.vote.config.PluginMessages;
import pl.solratro.vote.http.SolraTroApiClient;
import pl.solratro.vote.scheduler.SchedulerService;

public final class RewardProcessor {
    private final SolraTroVotePlugin plugin;
    private final SolraTroApiClient apiClient;
    private final SchedulerService scheduler;
    private final PluginConfig config;
    private final PluginMessages messages;
    /**
     * Set from the start of a poll until its pending-rewards future completes.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Concurrent because tokens are added on the global thread and removed in HTTP callbacks.
     */
    private final Set<String> inFlightClaims = ConcurrentHashMap.newKeySet();
    /**
     * Written in the poll callback and read by lastPendingCount from other threads.
     */
    private volatile int lastPendingCount = 0;

    public RewardProcessor(
            SolraTroVotePlugin plugin,
            SolraTroApiClient apiClient,
            SchedulerService scheduler,
            PluginConfig config,
            PluginMessages messages
    ) {
        this.plugin = plugin;
        this.apiClient = apiClient;
        this.scheduler = scheduler;
        this.config = config;
        this.messages = messages;
    }

    public void start() {
        scheduler.runAsyncRepeating(this::poll, 5L, config.checkIntervalSeconds());
    }

    public void poll() {
        // Drops this poll if the previous one has not finished yet.
        if (!running.compareAndSet(false, true)) {
            return;
        }

        // The heartbeat result is ignored, so pending rewards are fetched even when the heartbeat
        // gets false. If the heartbeat future fails, for example because the client is
        // unconfigured, the fetch is skipped and the failure is logged below.
        apiClient.heartbeat(plugin.getPluginMeta().getVersion(), Bukkit.getMinecraftVersion(), Bukkit.getOnlinePlayers().size())
                .thenCompose(ignored -> apiClient.pendingRewards())
                .whenComplete((rewards, throwable) -> {
                    // Cleared before the error check so that a failed poll still lets the next one
                    // run.
                    running.set(false);
                    if (throwable != null) {
                        plugin.getLogger().warning("SolraTro reward poll failed: " + throwable.getMessage());
                        return;
                    }
                    // Counts the capped list, so it never exceeds maxRewardsPerCycle.
                    lastPendingCount = rewards.size();
                    if (!rewards.isEmpty()) {
                        // Issuing dispatches commands and calls events, so it is moved from the
                        // HTTP callback thread onto the scheduler's global thread.
                        scheduler.runGlobal(() -> issueRewards(rewards));
                    }
                });
    }

    public int lastPendingCount() {
        return lastPendingCount;
    }

    private void issueRewards(List<PendingReward> rewards) {
        for (PendingReward reward : rewards) {
            // A token stays in this set until its fail request finishes or its claim is confirmed,
            // so a reward returned by two polls in that window runs once.
            if (!inFlightClaims.add(reward.claimToken())) {
                continue;
            }

            if (config.requirePlayerOnline()) {
                Player player = Bukkit.getPlayerExact(reward.player());
                // An offline player's token is released without telling the server, so the reward
                // can be tried again on a later poll.
                if (player == null || !player.isOnline()) {
                    inFlightClaims.remove(reward.claimToken());
                    continue;
                }
            }

            VoteRewardClaimEvent event = new VoteRewardClaimEvent(reward);
            Bukkit.getPluginManager().callEvent(event);
            // A listener that cancels the event also releases the token without contacting the
            // server.
            if (event.isCancelled()) {
                inFlightClaims.remove(reward.claimToken());
                continue;
            }

            // Covers exceptions from commandsFor, such as an invalid key or a player name with
            // whitespace, and from dispatching commands. A throw partway through the loop still
            // reports fail after the earlier commands have run.
            try {
                List<String> commands = plugin.rewardCatalog().commandsFor(reward);
                if (commands.isEmpty()) {
                    // The token is released once the fail request completes, whether it succeeded
                    // or not.
                    apiClient.fail(reward.claimToken(), "No local commands configured for reward key " + reward.rewardKey())
                            .whenComplete((ok, throwable) -> inFlightClaims.remove(reward.claimToken()));
                    continue;
                }

                for (String command : commands) {
                    // Commands run before the claim is sent. If the claim is not confirmed, the token
                    // stays held so later polls do not run the commands again.
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                }
                // A false or failed claim, including the 599 sent on transport errors, leaves the
                // token held for as long as this processor exists.
                apiClient.claim(reward.claimToken()).whenComplete((ok, throwable) -> {
                    if (Boolean.TRUE.equals(ok)) {
                        inFlightClaims.remove(reward.claimToken());
                    }
                });
            } catch (RuntimeException exception) {
                // Reports the exception message as the error and releases the token once the
                // request completes.
                apiClient.fail(reward.claimToken(), exception.getMessage())
                        .whenComplete((ok, throwable) -> inFlightClaims.remove(reward.claimToken()));
            }
        }
    }
}

package pl.solratro.vote;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import pl.solratro.vote.api.PendingReward;
import pl.solratro.vote.api.SolraTroVoteApi;

/**
 * Reads the plug-in's current client and processor on every call, so it follows a reload.
 */
final class SolraTroVoteApiImpl implements SolraTroVoteApi {
    private final SolraTroVotePlugin plugin;

    SolraTroVoteApiImpl(SolraTroVotePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public CompletableFuture<List<PendingReward>> pendingRewards() {
        return plugin.apiClient().pendingRewards();
    }

    @Override
    public int lastPendingCount() {
        return plugin.rewardProcessor().lastPendingCount();
    }

    @Override
    public void pollNow() {
        plugin.rewardProcessor().poll();
    }
}

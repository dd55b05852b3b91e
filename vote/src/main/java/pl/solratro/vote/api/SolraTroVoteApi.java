package pl.solratro.vote.api;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Registered in the ServicesManager for other plug-ins.
 */
public interface SolraTroVoteApi {
    CompletableFuture<List<PendingReward>> pendingRewards();

    int lastPendingCount();

    void pollNow();
}

package pl.solratro.vote.api.event;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import pl.solratro.vote.api.PendingReward;

/**
 * Fired before a reward's commands run. A cancelled reward is neither run nor reported, so it stays
 * pending on the site.
 */
public final class VoteRewardClaimEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final PendingReward reward;
    private boolean cancelled;

    public VoteRewardClaimEvent(PendingReward reward) {
        this.reward = reward;
    }

    public PendingReward getReward() {
        return reward;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

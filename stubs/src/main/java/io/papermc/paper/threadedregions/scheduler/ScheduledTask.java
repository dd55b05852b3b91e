// Stand-in for the Paper API (not served here): only what GlosujMCVote calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
    boolean isCancelled();
}

/*
 * Wraps the Paper server schedulers so callers can run work on the global region thread, once
 * asynchronously, or repeatedly asynchronously. Only repeating tasks are recorded, so cancelAll
 * stops those and never touches one-shot work.
 */
package pl.solratro.vote.scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

public final class SchedulerService {
    private final Plugin plugin;
    /**
     * Filled only by runAsyncRepeating and emptied by cancelAll.
     */
    private final List<ScheduledTask> tasks = new ArrayList<>();

    public SchedulerService(Plugin plugin) {
        this.plugin = plugin;
    }

    public void runGlobal(Runnable runnable) {
        plugin.getServer().getGlobalRegionScheduler().execute(plugin, runnable);
    }

    public void runAsync(Runnable runnable) {
        plugin.getServer().getAsyncScheduler().runNow(plugin, ignored -> runnable.run());
    }

    /**
     * Both values are seconds, so 5 and 60 run first after 5 seconds, then every 60.
     */
    public void runAsyncRepeating(Runnable runnable, long initialDelaySeconds, long periodSeconds) {
        ScheduledTask task = plugin.getServer().getAsyncScheduler().runAtFixedRate(
            plugin,
            ignored -> runnable.run(),
            initialDelaySeconds,
            periodSeconds,
            TimeUnit.SECONDS
        );
        tasks.add(task);
    }

    public void cancelAll() {
        tasks.forEach(ScheduledTask::cancel);
        // Emptying the list keeps a later cancelAll from re-cancelling handles already stopped.
        tasks.clear();
    }
}

/*
 * Main class of a Paper plugin that rewards votes. On enable it copies config files over from an
 * older sibling data folder, writes the default resource files and builds every working object
 * through reloadInternal. It then registers the glosujmc command with its aliases, publishes the
 * vote API as a Bukkit service, starts the reward processor and runs an async update check.
 * reloadInternal cancels the current scheduler's tasks and replaces the config, messages, catalog,
 * scheduler, HTTP client and processor, so the accessors return the newest instances.
 */
package pl.solratro.vote;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import pl.solratro.vote.api.SolraTroVoteApi;
import pl.solratro.vote.command.SolraTroCommand;
import pl.solratro.vote.config.PluginConfig;
import pl.solratro.vote.config.PluginMessages;
import pl.solratro.vote.http.SolraTroApiClient;
import pl.solratro.vote.reward.RewardCatalog;
import pl.solratro.vote.reward.RewardProcessor;
import pl.solratro.vote.scheduler.SchedulerService;

public final class SolraTroVotePlugin extends JavaPlugin {
    private PluginConfig pluginConfig;
    private PluginMessages messages;
    private SolraTroApiClient apiClient;
    private SchedulerService schedulerService;
    private RewardProcessor rewardProcessor;
    private RewardCatalog rewardCatalog;
    private SolraTroVoteApi api;

    @Override
    public void onEnable() {
        // Jeśli stary folder SolraTroVote istnieje, a nowy jest pusty, skopiuj konfigurację.
        migrateLegacyDataFolder();
        // The three resource files must exist before reloadInternal loads them; saveResource with
        // false keeps any file an admin has already edited.
        saveDefaultConfig();
        saveResource("messages.yml", false);
        saveResource("rewards.yml", false);
        // This must run before the API, the processor start and the update check, because they use
        // the pluginConfig, schedulerService and rewardProcessor fields it fills.
        reloadInternal();
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            Commands commands = event.registrar();
            commands.register("glosujmc", "GłosujMC — nagrody za głosy", List.of("mcvote", "glosuj", "vote", "nagroda"), new SolraTroCommand(this));
        });
        api = new SolraTroVoteApiImpl(this);
        getServer().getServicesManager().register(SolraTroVoteApi.class, api, this, ServicePriority.Normal);
        rewardProcessor.start();
        // A null player sends the result only to the server log.
        checkForUpdates(null);
        getLogger().info("GlosujMCVote " + getPluginMeta().getVersion() + " włączony (Paper/Folia).");
    }

    /**
     * Copies config.yml, messages.yml and rewards.yml only when the legacy folder exists and the
     * new folder is missing or empty. Existing destination files are never overwritten. Any
     * exception becomes a warning, so startup continues with the default files.
     */
    private void migrateLegacyDataFolder() {
        try {
            File newDir = getDataFolder();
            File legacy = new File(newDir.getParentFile(), "SolraTroVote");
            if (!legacy.isDirectory()) return;
            if (newDir.isDirectory() && newDir.list() != null && newDir.list().length > 0) return;
            newDir.mkdirs();
            for (String name : new String[]{"config.yml", "messages.yml", "rewards.yml"}) {
                File src = new File(legacy, name);
                File dst = new File(newDir, name);
                if (src.isFile() && !dst.exists()) {
                    Files.copy(src.toPath(), dst.toPath());
                }
            }
            getLogger().info("Przeniesiono konfigurację ze starego folderu SolraTroVote do GlosujMCVote.");
        } catch (Exception ex) {
            getLogger().warning("Nie udało się zmigrować starego folderu: " + ex.getMessage());
        }
    }

    /**
     * Returns early when update_checker is false, which is its default only when the key is
     * missing. The notify player gets a message for both outcomes, but only after a successful
     * response.
     */
    public void checkForUpdates(Player notify) {
        if (!getConfig().getBoolean("update_checker", true)) return;
        String current = getPluginMeta().getVersion();
        // Trailing slashes are stripped so appending the endpoint path never yields a double
        // slash.
        String base = pluginConfig().siteUri().toString().replaceAll("/+$", "");
        // The HTTP call runs on the async scheduler so that it doesn't block the calling thread.
        // It uses its own client with 6-second connect and request timeouts.
        schedulerService.runAsync(() -> {
            try {
                HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).build();
                HttpRequest req = HttpRequest.newBuilder().uri(URI.create(base + "/api/plugin/version")).timeout(Duration.ofSeconds(6)).GET().build();
                HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
                // A non-200 status, a parse error or a network failure ends the check silently.
                if (res.statusCode() != 200) return;
                JsonObject json = JsonParser.parseString(res.body()).getAsJsonObject();
                // A missing latest_version falls back to the current version, so isNewer returns
                // false and a notified player is told the plugin is up to date.
                String latest = json.has("latest_version") ? json.get("latest_version").getAsString() : current;
                String url = json.has("download_url") ? json.get("download_url").getAsString() : base + "/plugin";
                if (isNewer(latest, current)) {
                    getLogger().warning("Dostępna jest nowa wersja pluginu GlosujMCVote.");
                    getLogger().warning("Twoja wersja: " + current + " | Najnowsza: " + latest);
                    getLogger().warning("Pobierz aktualizację: " + url);
                    if (getConfig().getBoolean("notify_admins_about_updates", true) && notify != null) notify.sendMessage("§b[GłosujMC] §fDostępna nowa wersja pluginu: §a" + latest + "§f (masz " + current + "). Pobierz z " + url);
                } else if (notify != null) {
                    notify.sendMessage("§b[GłosujMC] §fMasz najnowszą wersję pluginu (" + current + ").");
                }
            } catch (Exception ignored) {
            }
        });
    }

    // Porównuje wersje numerycznie, segment po segmencie; brakujące segmenty liczą się jako 0.
    private boolean isNewer(String first, String second) {
        // Non-digit characters are removed first, so "2.0-SNAPSHOT" becomes "2.0". For example,
        // "1.10" against "1.9.5" compares 1 with 1, then 10 with 9, and returns true.
        String[] firstParts = first.replaceAll("[^0-9.]", "").split("\\.");
        String[] secondParts = second.replaceAll("[^0-9.]", "").split("\\.");
        int n = Math.max(firstParts.length, secondParts.length);
        for (int i = 0; i < n; i++) {
            // Empty segments, as in "1..2", count as 0.
            int x = i < firstParts.length && !firstParts[i].isEmpty() ? Integer.parseInt(firstParts[i]) : 0;
            int y = i < secondParts.length && !secondParts[i].isEmpty() ? Integer.parseInt(secondParts[i]) : 0;
            if (x != y) return x > y;
        }
        // Equal versions are not newer.
        return false;
    }

    @Override
    public void onDisable() {
        // The field is still null if enabling failed before reloadInternal ran.
        if (schedulerService != null) {
            schedulerService.cancelAll();
        }
        getServer().getServicesManager().unregister(SolraTroVoteApi.class, api);
    }

    public void reloadInternal() {
        // Old tasks are cancelled before the scheduler and processor are replaced, so the previous
        // processor's scheduled work stops.
        if (schedulerService != null) {
            schedulerService.cancelAll();
        }
        reloadConfig();
        pluginConfig = PluginConfig.from(getConfig());
        messages = PluginMessages.load(this);
        rewardCatalog = RewardCatalog.load(this);
        schedulerService = new SchedulerService(this);
        // The connect timeout comes from the freshly loaded config, so a reload applies a changed
        // timeout.
        apiClient = new SolraTroApiClient(
                HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(pluginConfig.requestTimeoutSeconds())).build(),
                pluginConfig,
                getLogger()
        );
        rewardProcessor = new RewardProcessor(this, apiClient, schedulerService, pluginConfig, messages);
    }

    /**
     * These accessors return the instances from the latest reload, and a caller that keeps an old
     * reference keeps the replaced object.
     */
    public PluginConfig pluginConfig() { return pluginConfig; }
    public PluginMessages messages() { return messages; }
    public SolraTroApiClient apiClient() { return apiClient; }
    public RewardProcessor rewardProcessor() { return rewardProcessor; }
    public RewardCatalog rewardCatalog() { return rewardCatalog; }
}

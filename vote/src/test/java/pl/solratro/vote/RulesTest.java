package pl.solratro.vote;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.solratro.vote.api.PendingReward;
import pl.solratro.vote.config.PluginConfig;
import pl.solratro.vote.reward.RewardCatalog;

class RulesTest {
    @Test
    void pluginConfigClampsItsNumbersAndTrimsTheSiteUrl() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("site_url", "http://localhost:8000/");
        yaml.set("check_interval_seconds", 1);
        yaml.set("request_timeout_seconds", 0);
        yaml.set("max_rewards_per_cycle", 500);
        PluginConfig config = PluginConfig.from(yaml);
        assertEquals("http://localhost:8000 15 3 100", config.siteUri() + " " + config.checkIntervalSeconds() + " "
                + config.requestTimeoutSeconds() + " " + config.maxRewardsPerCycle());
        yaml.set("max_rewards_per_cycle", 0);
        assertEquals(1, PluginConfig.from(yaml).maxRewardsPerCycle());
    }

    @Test
    void rewardCatalogChecksKeysFillsPlaceholdersFallsBackToDefaultAndRefusesWhitespace(@TempDir Path folder) throws Exception {
        SolraTroVotePlugin plugin = new SolraTroVotePlugin();
        plugin.init(null, null, folder.toFile(), null);
        Files.writeString(folder.resolve("rewards.yml"), "default:\n  commands: ['give {player} diamond 1']\nvip:\n  commands: ['/say {player} {reward} {claim}']");
        RewardCatalog catalog = RewardCatalog.load(plugin);
        assertEquals(List.of("say Steve vip t1"), catalog.commandsFor(new PendingReward("t1", "Steve", " VIP ", "")));
        List<String> fallback = List.of("give Steve diamond 1");
        assertEquals(fallback, catalog.commandsFor(new PendingReward("t2", "Steve", "gold", "")));
        assertEquals(fallback, catalog.commandsFor(new PendingReward("t3", "Steve", " ", "")));
        catalog.clear("vip");
        assertEquals(fallback, catalog.commandsFor(new PendingReward("t4", "Steve", "vip", "")));
        assertThrows(IllegalArgumentException.class, () -> catalog.commands("Bad Key!"));
        assertThrows(IllegalArgumentException.class, () -> catalog.commandsFor(new PendingReward("t 5", "Steve", "vip", "")));
        assertThrows(IllegalArgumentException.class, () -> catalog.commandsFor(new PendingReward("t6", "Ste\u0000ve", "vip", "")));
        assertThrows(IllegalArgumentException.class, () -> catalog.addCommand("vip", "/ "));
    }
}

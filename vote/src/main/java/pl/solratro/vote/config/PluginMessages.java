/*
 * Reads messages.yml from the plugin's data folder once, at load, and hands out its texts by key;
 * later edits to the file need a new load.
 */
package pl.solratro.vote.config;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;

import pl.solratro.vote.SolraTroVotePlugin;

public final class PluginMessages {
    private final YamlConfiguration config;

    private PluginMessages(YamlConfiguration config) {
        this.config = config;
    }

    public static PluginMessages load(SolraTroVotePlugin plugin) {
        return new PluginMessages(YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml")));
    }

    /** A missing key gives the key itself; "&" colour codes become "§". */
    public String get(String key) {
        // Only "&" before a digit, a–f, k–o or r, in either case, is converted; other "&"
        // sequences stay as written.
        return config.getString(key, key).replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }
}

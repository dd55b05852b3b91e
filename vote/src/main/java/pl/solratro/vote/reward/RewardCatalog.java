/*
 * Maps reward keys to lists of console commands stored in rewards.yml in the plugin's data folder.
 * commandsFor resolves a pending reward to ready-to-run commands by filling in placeholders, while
 * the edit methods change the in-memory YAML and save it to the file right away. Every key is
 * lower-cased, trimmed and validated before use, and an invalid key throws
 * IllegalArgumentException.
 */
package pl.solratro.vote.reward;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.file.YamlConfiguration;

import pl.solratro.vote.SolraTroVotePlugin;
import pl.solratro.vote.api.PendingReward;

public final class RewardCatalog {
    private final File file;
    private final YamlConfiguration config;

    private RewardCatalog(File file, YamlConfiguration config) {
        this.file = file;
        this.config = config;
    }

    public static RewardCatalog load(SolraTroVotePlugin plugin) {
        File file = new File(plugin.getDataFolder(), "rewards.yml");
        // Bukkit's loader gives an empty configuration when the file does not exist, so every key
        // then has no commands.
        return new RewardCatalog(file, YamlConfiguration.loadConfiguration(file));
    }

    public List<String> commandsFor(PendingReward reward) {
        // A blank key resolves to "default". An invalid key such as "vip gold" throws here, and
        // the processor reports that as a failed claim.
        String key = normalizeKey(reward.rewardKey().isBlank() ? "default" : reward.rewardKey());
        List<String> commands = config.getStringList(key + ".commands");
        // A key with no commands falls back to the default list. For example, "vip" with no
        // entries uses default.commands.
        if (commands.isEmpty() && !key.equals("default")) {
            commands = config.getStringList("default.commands");
        }

        // Both values are checked before substitution so that neither can split into extra command
        // arguments. A name containing a space throws.
        String player = commandArgument("Player name", reward.player());
        String claim = commandArgument("Claim token", reward.claimToken());
        // Placeholders are replaced first, then one leading slash is stripped, and commands that
        // end up blank are dropped.
        return commands.stream()
                .map(command -> command
                        .replace("{player}", player)
                        .replace("{claim}", claim)
                        .replace("{reward}", key))
                .map(command -> command.startsWith("/") ? command.substring(1) : command)
                .filter(command -> !command.isBlank())
                .toList();
    }

    /**
     * Returns the commands stored under the key itself, with no fallback to default.
     */
    public List<String> commands(String rawKey) {
        return List.copyOf(config.getStringList(normalizeKey(rawKey) + ".commands"));
    }

    /**
     * Appends the command, allowing duplicates, after stripping one leading slash. If the save
     * throws, the in-memory list has already changed.
     */
    public void addCommand(String rawKey, String command) throws IOException {
        String key = normalizeKey(rawKey);
        String cleaned = command.startsWith("/") ? command.substring(1) : command;
        if (cleaned.isBlank()) {
            throw new IllegalArgumentException("Command cannot be blank.");
        }

        List<String> commands = new ArrayList<>(config.getStringList(key + ".commands"));
        commands.add(cleaned);
        config.set(key + ".commands", commands);
        config.save(file);
    }

    /**
     * Stores an empty list rather than removing the key, so commandsFor on this key falls back to
     * the default commands.
     */
    public void clear(String rawKey) throws IOException {
        String key = normalizeKey(rawKey);
        config.set(key + ".commands", List.of());
        config.save(file);
    }

    private static String commandArgument(String label, String value) {
        if (value.chars().anyMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c))) {
            throw new IllegalArgumentException(label + " must not contain whitespace or control characters.");
        }
        return value;
    }

    /**
     * The key is lower-cased and then trimmed, so " VIP " becomes "vip". A key longer than 64
     * characters or with other characters is rejected.
     */
    private String normalizeKey(String rawKey) {
        String key = rawKey.toLowerCase(Locale.ROOT).trim();
        if (!key.matches("[a-z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("Reward key must match [a-z0-9_-]{1,64}.");
        }
        return key;
    }
}

/*
 * Runs the plugin's admin command, choosing a subcommand from the first argument and treating no
 * argument as help. Every subcommand except help is refused to senders without the admin
 * permission. The rest either fills a message template from PluginMessages or edits the
 * RewardCatalog. Verify replies later, from the API client's future, while check starts a poll and
 * answers at once. Rewards errors from the catalog, IllegalArgumentException or IOException, come
 * back as a rewards-error message.
 */
package pl.solratro.vote.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import pl.solratro.vote.SolraTroVotePlugin;
import pl.solratro.vote.config.PluginConfig;
import pl.solratro.vote.config.PluginMessages;
import pl.solratro.vote.reward.RewardCatalog;

/**
 * /glosujmc: every subcommand but help needs glosujmc.admin. Texts come from messages.yml.
 */
public final class SolraTroCommand implements BasicCommand {
    private final SolraTroVotePlugin plugin;

    public SolraTroCommand(SolraTroVotePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        PluginMessages messages = plugin.messages();
        // Locale.ROOT keeps case folding the same on every server locale, so "STATUS" always
        // matches "status".
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        // Help is exempt from the permission check. An unknown word from a sender without
        // permission therefore gets no-permission, not help.
        if (!sub.equals("help") && !sender.hasPermission("glosujmc.admin")) {
            send(sender, messages.get("no-permission"));
            return;
        }
        PluginConfig config = plugin.pluginConfig();
        switch (sub) {
            // The pending count is what the processor last recorded; status triggers no new query.
            case "status" -> send(sender, messages.get("status")
                    .replace("{configured}", messages.get(config.isConfigured() ? "status-yes" : "status-no"))
                    .replace("{site_url}", config.siteUri().toString())
                    .replace("{server_id}", config.serverId())
                    .replace("{pending}", String.valueOf(plugin.rewardProcessor().lastPendingCount())));
            case "check" -> {
                // The check reply is sent straight after poll() is called and does not report what
                // the poll found.
                plugin.rewardProcessor().poll();
                send(sender, messages.get("check"));
            }
            case "verify" -> {
                // A second argument overrides the configured token. A blank token is reported
                // before configuration is checked.
                String token = args.length > 1 ? args[1] : config.verifyToken();
                if (token.isBlank()) {
                    send(sender, messages.get("verify-no-token"));
                } else if (!config.isConfigured()) {
                    send(sender, messages.get("not-configured"));
                } else {
                    // The reply is sent from the future's callback, after execute has returned;
                    // result.message() fills {message} for both outcomes.
                    plugin.apiClient().verifyDetailed(token).thenAccept(result -> send(sender,
                            messages.get(result.ok() ? "verify-ok" : "verify-failed").replace("{message}", result.message())));
                }
            }
            case "reload" -> {
                // reloadInternal makes a new processor, and nothing else starts it.
                plugin.reloadInternal();
                plugin.rewardProcessor().start();
                // Messages are fetched from the plugin again rather than from the local variable,
                // which still holds the object read before the reload.
                send(sender, plugin.messages().get("reload"));
            }
            // A console sender passes null here instead of a player.
            case "update" -> plugin.checkForUpdates(sender instanceof Player player ? player : null);
            case "rewards" -> rewards(sender, messages, args);
            default -> send(sender, messages.get("help"));
        }
    }

    /**
     * Expects the action in args[1] and the key from args[2]. Fewer than three arguments, as in
     * "rewards list", shows help.
     */
    private void rewards(CommandSender sender, PluginMessages messages, String[] args) {
        if (args.length < 3) {
            send(sender, messages.get("help"));
            return;
        }
        String action = args[1].toLowerCase(Locale.ROOT);
        // list and clear take all the rest as the key, so a key with spaces is refused rather than cut.
        String key = action.equals("add") ? args[2] : String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        RewardCatalog catalog = plugin.rewardCatalog();
        try {
            if (action.equals("list")) {
                send(sender, messages.get("rewards-list").replace("{key}", key));
                catalog.commands(key).forEach(command -> send(sender, messages.get("rewards-entry").replace("{command}", command)));
            } else if (action.equals("add") && args.length > 3) {
                catalog.addCommand(key, String.join(" ", Arrays.copyOfRange(args, 3, args.length)));
                send(sender, messages.get("rewards-added").replace("{key}", key));
            } else if (action.equals("clear")) {
                catalog.clear(key);
                send(sender, messages.get("rewards-cleared").replace("{key}", key));
            } else {
                send(sender, messages.get("help"));
            }
        } catch (IllegalArgumentException | IOException exception) {
            // String.valueOf turns an exception without a message into the text "null" rather than
            // failing in replace.
            send(sender, messages.get("rewards-error").replace("{error}", String.valueOf(exception.getMessage())));
        }
    }

    /**
     * Splitting on newlines sends each line of a multi-line template as its own message; trailing
     * empty lines are dropped by split.
     */
    private static void send(CommandSender sender, String text) {
        for (String line : text.split("\n")) {
            sender.sendMessage(line);
        }
    }
}

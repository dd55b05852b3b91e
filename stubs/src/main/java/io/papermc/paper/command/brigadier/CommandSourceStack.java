// Stand-in for the Paper API (not served here): only what GlosujMCVote calls.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}

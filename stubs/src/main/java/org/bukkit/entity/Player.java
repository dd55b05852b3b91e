// Stand-in for the Paper API (not served here): only what GlosujMCVote calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    boolean isOnline();
}

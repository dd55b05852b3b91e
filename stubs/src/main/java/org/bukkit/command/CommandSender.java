// Stand-in for the Paper API (not served here): only what GlosujMCVote calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String name);
}

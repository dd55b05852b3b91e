// Stand-in for the Paper API (not served here): only what GlosujMCVote calls.
package org.bukkit.plugin;

import org.bukkit.Server;

public interface Plugin {
    Server getServer();
}

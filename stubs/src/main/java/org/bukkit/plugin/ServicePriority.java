// Stand-in for the Paper API (not served here): only what GlosujMCVote calls.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}

// Stand-in for the Paper API (not served here): only what GlosujMCVote calls.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}

// Stand-in for the Paper API (not served here): only what GlosujMCVote calls.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.Set;

public interface Commands {
    Set<String> register(String label, String description, Collection<String> aliases, BasicCommand basicCommand);
}

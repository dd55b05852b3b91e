// Stand-in for the Paper API (not served here): only what GlosujMCVote calls.
package io.papermc.paper.command.brigadier;

@FunctionalInterface
public interface BasicCommand {
    void execute(CommandSourceStack commandSourceStack, String[] args);
}

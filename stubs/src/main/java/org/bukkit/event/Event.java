// Stand-in for the Paper API (not served here): only what GlosujMCVote calls.
package org.bukkit.event;

public abstract class Event {
    public abstract HandlerList getHandlers();
}

// Stand-in for the Paper API (not served here): only what GlosujMCVote calls.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

public interface LifecycleEventType<O, E extends LifecycleEvent> {
}

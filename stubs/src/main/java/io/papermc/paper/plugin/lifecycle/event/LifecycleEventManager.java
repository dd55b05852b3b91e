// Stand-in for the Paper API (not served here): only what GlosujMCVote calls.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class LifecycleEventManager<O> {
    private final Map<LifecycleEventType<?, ?>, List<LifecycleEventHandler<?>>> handlers = new ConcurrentHashMap<>();

    /**
     * Paper also has an overload that takes a handler configuration, such as one with a priority,
     * which this stub lacks.
     */
    public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super O, ? extends E> eventType, LifecycleEventHandler<? super E> eventHandler) {
        handlers.computeIfAbsent(eventType, type -> new ArrayList<>()).add(eventHandler);
    }

    /** Called by the stand-in server. */
    @SuppressWarnings("unchecked")
    public <E extends LifecycleEvent> void fire(LifecycleEventType<?, E> eventType, E event) {
        handlers.getOrDefault(eventType, List.of()).forEach(handler -> ((LifecycleEventHandler<E>) handler).run(event));
    }
}

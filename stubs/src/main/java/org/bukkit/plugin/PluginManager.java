// Stand-in for the Paper API (not served here): only what GlosujMCVote calls.
package org.bukkit.plugin;

import java.lang.reflect.Method;

import org.bukkit.event.*;

public class PluginManager {
    public void callEvent(Event event) {
        event.getHandlers().call(event);
    }

    /** Every @EventHandler method joins the HandlerList of its parameter's event class. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1) continue;
            method.setAccessible(true);
            try {
                HandlerList handlers = (HandlerList) method.getParameterTypes()[0].getMethod("getHandlerList").invoke(null);
                handlers.register(event -> {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException ex) {
                        throw new IllegalStateException(ex);
                    }
                });
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
    }
}

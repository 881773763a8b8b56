// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Registration(Listener listener, Method method, EventHandler handler) {
    }

    private final List<Registration> registrations = new ArrayList<>();

    /** Registers each public @EventHandler method that takes one event. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                registrations.add(new Registration(listener, method, handler));
            }
        }
        registrations.sort(Comparator.comparing(r -> r.handler().priority()));
    }

    /**
     * Calls the handlers of exactly this event's class in priority order; an ignoreCancelled
     * handler skips a cancelled event.
     */
    public void callEvent(Event event) {
        for (Registration r : registrations) {
            if (r.method().getParameterTypes()[0] != event.getClass()) {
                continue;
            }
            if (r.handler().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                r.method().invoke(r.listener(), event);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName()
                        + " to " + r.method().getName() + ": " + e.getCause(), e.getCause());
            }
        }
    }
}

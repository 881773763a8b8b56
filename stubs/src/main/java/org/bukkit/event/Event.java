// Stand-in for the Paper API (no registry here serves it): only what the plug-ins and the stand-in server use.
package org.bukkit.event;

/** Holds the cancelled flag for every event; only those that implement Cancellable are skipped by ignoreCancelled handlers. */
public abstract class Event {
    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}

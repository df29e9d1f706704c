// Stand-in for the server API (not the real one): something that happened, passed to listeners.
// The cancelled flag lives here; only events that implement Cancellable are ever cancelled.
package org.bukkit.event;

public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}

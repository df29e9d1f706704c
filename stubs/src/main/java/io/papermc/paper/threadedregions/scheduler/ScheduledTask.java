// Stand-in for the regionised server API (not the real one): a task that can be cancelled.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {

    /**
     * Returns nothing; Paper's gives a CancelledState.
     */
    void cancel();
}

/*
 * Stand-in for the Trigger job library: a job is an action under a tag. Cancelling the tag drops
 * the job; each failure doubles the wait before the next run (1 s, 2 s, ... up to 1 min).
 */
package com.github.airk.trigger;

public class Job {
    private final String tag;
    private final Action action;
    private volatile boolean cancelled = false;
    private long retryDelay = 1000;

    public Job(String tag, Action action) {
        this.tag = tag;
        this.action = action;
    }

    public String getTag() {
        return tag;
    }

    public Action getAction() {
        return action;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    void cancel() {
        cancelled = true;
    }

    long nextRetryDelay() {
        long delay = retryDelay;
        retryDelay = Math.min(retryDelay * 2, 60000);
        return delay;
    }
}

/*
 * Stand-in for the Trigger job library: the work of a job. An action that throws has failed, and
 * its job runs again later.
 */
package com.github.airk.trigger;

public interface Action {
    void act() throws Exception;
}

/*
 * Callbacks the runner may fire along one request's path, each given the request id; every one
 * defaults to a no-op, so IgnoreEventsObserver reacts to nothing.
 */
package com.pelrilia.mellow;

public interface GraphRunObserver {
    default void onGraphTaskStarting(String requestId) {
    }

    default void onRunRemoteTask(String requestId) {
    }

    default void onCaughtLocalTaskError(String requestId, Throwable t) {
    }

    default void onCaughtRemoteTaskError(String requestId, Throwable t) {
    }

    default void onGraphTaskFinished(String requestId) {
    }

    class IgnoreEventsObserver implements GraphRunObserver {
    }
}

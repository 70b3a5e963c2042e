package com.pelrilia.mellow.runner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

/** Calls a remote task: the request is {"__result__": [input messages]}, the answer {"__result__": result}. */
public interface TaskCaller {
    /**
     * The future completes with the answer JSON or fails with the call's error.
     */
    ListenableFuture<String> callAsync(String requestId, String request, ListeningExecutorService executor,
                                       double timeoutSeconds);
}

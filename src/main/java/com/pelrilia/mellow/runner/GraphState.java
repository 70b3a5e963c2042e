/*
 * Tracks one request: the results of finished tasks keyed by task, the tasks already claimed to
 * start, and whether the request is done. The readiness checks claim a task in started, so when
 * inputs finish on several threads, only one caller launches each next task or the sink.
 */
package com.pelrilia.mellow.runner;

import com.pelrilia.mellow.GraphRunObserver;
import com.pelrilia.mellow.core.Task;
import com.pelrilia.mellow.core.TaskGraph;
import com.pelrilia.mellow.core.TaskMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GraphState {
    private final TaskGraph taskGraph;
    private final Map<Task, TaskMessage> results = new HashMap<>();
    private final Set<Task> started = new HashSet<>();
    private GraphRunObserver observer;
    private TaskMessage sourceMessage;
    private boolean finished;

    public GraphState(TaskGraph taskGraph) {
        this.taskGraph = taskGraph;
    }

    public void setObserver(GraphRunObserver observer) {
        this.observer = observer;
    }

    public synchronized void addSourceTask(Task source, TaskMessage message) {
        this.sourceMessage = message;
        results.put(source, message);
    }

    public synchronized TaskMessage getSourceMessage() {
        return sourceMessage;
    }

    public synchronized void addFinishedTask(Task task, TaskMessage result) {
        results.put(task, result);
    }

    /** True once for a task, when all its inputs have finished. */
    public synchronized boolean allInputsReady(Task task) {
        // Example: output reads split and count; the handler that finishes split first finds count
        // missing and gets false, and the one that finishes count gets true and claims output.
        return !finished && results.keySet().containsAll(task.getInputs()) && started.add(task);
    }

    /** True once, when every task has finished. */
    public synchronized boolean allTasksFinished() {
        return !finished && results.keySet().containsAll(taskGraph.getTasks()) && started.add(taskGraph.getSink());
    }

    public synchronized List<TaskMessage> getInputMessages(Task task) {
        return task.getInputs().stream().map(results::get).toList();
    }

    public synchronized void finish() {
        if (!finished) {
            finished = true;
            // An observer and a source message must be set before this call, or it throws
            // NullPointerException; the guard fires the finished event once.
            observer.onGraphTaskFinished(sourceMessage.getRequestId());
        }
    }
}

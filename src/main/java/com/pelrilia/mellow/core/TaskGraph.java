/*
 * Holds a graph: the source, the tasks in between, a sink kept outside that list, and a
 * string-keyed config from which two run limits are read.
 */
package com.pelrilia.mellow.core;

import java.util.List;
import java.util.Map;

public class TaskGraph {
    private final Map<String, Object> config;
    private final Task source;
    private final List<Task> tasks;
    private final Task sink;

    public TaskGraph(Map<String, Object> config, Task source, List<Task> tasks, Task sink) {
        this.config = config;
        this.source = source;
        this.tasks = tasks;
        this.sink = sink;
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public Task getSource() {
        return source;
    }

    public List<Task> getTasks() {
        return tasks;
    }

    public Task getSink() {
        return sink;
    }

    /**
     * Absent means Long.MAX_VALUE, so no cap; a value of 1 or "1" parses to 1.0 and casts to 1.
     */
    public long getMaxRunningTasks() {
        return (long) getNumber("mellow.max.running.tasks", Long.MAX_VALUE);
    }

    /** In seconds; 0, none, when absent. */
    public double getFlowExecuteTimeout() {
        return getNumber("mellow.flow.execute.timeout", 0);
    }

    /**
     * Goes through toString, so numbers and numeric strings both work; any other value throws
     * NumberFormatException.
     */
    private double getNumber(String key, double absent) {
        Object value = config.get(key);
        return value == null ? absent : Double.parseDouble(value.toString());
    }
}

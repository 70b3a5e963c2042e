/*
 * Describes one graph node: its name, type, module name and config, the inputs fixed at
 * construction, and an outputs list that GraphAnalyzer fills later. Only subclasses such as
 * LocalTask supply run; the base version throws, so a plain Task is executed through a TaskCaller
 * instead.
 */
package com.pelrilia.mellow.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A node of the graph; one that is not a LocalTask is remote, called through its TaskCaller. */
public class Task {
    private final String name;
    private final TaskType taskType;
    private final String moduleName;
    private final Map<String, Object> config;
    private final List<Task> inputs;
    /**
     * Empty until GraphAnalyzer.generateTaskGraph adds each task that reads from this one.
     */
    private final List<Task> outputs = new ArrayList<>();

    public Task(String name, TaskType taskType, String moduleName, Map<String, Object> config, Task... inputs) {
        this.name = name;
        this.taskType = taskType;
        this.moduleName = moduleName;
        this.config = config;
        // List.of copies the inputs into an unmodifiable list and rejects a null entry.
        this.inputs = List.of(inputs);
    }

    public TaskMessage run(List<TaskMessage> inputs) {
        throw new UnsupportedOperationException("Remote task " + name + " runs through its TaskCaller");
    }

    public String getName() {
        return name;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public String getModuleName() {
        return moduleName;
    }

    public Map<String, Object> getConfig() {
        return config;
    }

    public List<Task> getInputs() {
        return inputs;
    }

    public List<Task> getOutputs() {
        return outputs;
    }

    public String toString() {
        return name;
    }
}

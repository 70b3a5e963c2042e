package com.pelrilia.mellow.core;

import java.util.List;
import java.util.Map;

/** A task that runs in the runner's own pool. */
public abstract class LocalTask extends Task {
    /**
     * The module name is the task name and the config is always empty.
     */
    public LocalTask(String name, TaskType taskType, Task... inputs) {
        super(name, taskType, name, Map.of(), inputs);
    }

    public abstract TaskMessage run(List<TaskMessage> inputs);
}

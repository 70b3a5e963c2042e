/*
 * Returns a fresh TaskHandler for each runner and task given.
 */
package com.pelrilia.mellow.runner;

import com.pelrilia.mellow.core.Task;

public final class TaskHandlers {
    public static TaskHandler getTaskHandler(GraphRunner runner, Task task) {
        return new TaskHandler(runner, task);
    }
}

/*
 * Moves one task of a request along: handleTask passes the task to the runner to execute, and
 * processTaskResult chooses what runs next.
 */
package com.pelrilia.mellow.runner;

import com.pelrilia.mellow.core.Task;
import com.pelrilia.mellow.core.TaskMessage;
import com.pelrilia.mellow.util.DataLogUtils;

import java.util.List;

public class TaskHandler {
    private final GraphRunner runner;
    private final Task task;

    public TaskHandler(GraphRunner runner, Task task) {
        this.runner = runner;
        this.task = task;
    }

    public Task getTask() {
        return task;
    }

    public void handleTask(GraphState state, List<TaskMessage> inputs) {
        runner.submitTask(this, state, task, inputs);
    }

    public void processTaskResult(GraphState state, TaskMessage result) {
        // Checked before the outputs: once the last task's result is in state, the sink runs here
        // on the calling thread, the request is logged and finished, and nothing else starts.
        if (state.allTasksFinished()) {
            Task sink = runner.getTaskGraph().getSink();
            TaskMessage message = sink.run(state.getInputMessages(sink));
            DataLogUtils.reportMellowSinkDataLog(message);
            state.finish();
            runner.handleSuccess(state, message);
            return;
        }
        for (Task output : task.getOutputs()) {
            if (state.allInputsReady(output)) {
                runner.handleTask(state, output, state.getInputMessages(output));
            }
        }
    }
}

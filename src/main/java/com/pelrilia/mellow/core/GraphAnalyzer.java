/*
 * Validates a TaskGraph's wiring and fills each task's outputs from its declared inputs, so
 * results can flow forward from the source.
 */
package com.pelrilia.mellow.core;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;

public class GraphAnalyzer {
    private final TaskGraph taskGraph;

    public GraphAnalyzer(TaskGraph taskGraph) {
        this.taskGraph = taskGraph;
    }

    /** Links each task into the outputs of its inputs, refusing a task that nothing would start. */
    public TaskGraph generateTaskGraph() {
        Set<Task> known = new HashSet<>(taskGraph.getTasks());
        // The source is not in the task list yet is a valid input, so it joins the known set.
        known.add(taskGraph.getSource());
        // The sink is not in getTasks, so it is neither checked nor linked here.
        for (Task task : taskGraph.getTasks()) {
            Preconditions.checkArgument(!task.getInputs().isEmpty(), "Task %s reads from no task", task);
            for (Task input : task.getInputs()) {
                Preconditions.checkArgument(known.contains(input),
                        "Task %s reads from %s, which is not in the graph", task, input);
                input.getOutputs().add(task);
            }
        }
        return taskGraph;
    }
}

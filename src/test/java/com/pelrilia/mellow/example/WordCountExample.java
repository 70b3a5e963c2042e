/*
 * Builds the word-count graph from a file path given on the command line, starts the runner and
 * waits for it to end; the caller answers the remote step on the executor it is handed.
 */
package com.pelrilia.mellow.example;

import com.pelrilia.mellow.core.LocalTask;
import com.pelrilia.mellow.core.Task;
import com.pelrilia.mellow.core.TaskGraph;
import com.pelrilia.mellow.core.TaskMessage;
import com.pelrilia.mellow.core.TaskType;
import com.pelrilia.mellow.runner.GraphRunner;
import com.pelrilia.mellow.runner.TaskCaller;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

/**
 * Counts the words of each request in a file: split (local) → count (remote) → output, and prints each outcome.
 * Its TaskCaller stands in for the remote executors: it runs the count task in this process.
 */
public class WordCountExample extends GraphRunner {
    public WordCountExample(TaskGraph taskGraph) {
        super(taskGraph, null);
    }

    protected TaskCaller buildTaskCaller(Task task) {
        // Takes the request's first message, which is split's, and adds the size of its words
        // array as count; for example, words [a, b, c] gives count 3.
        return (requestId, request, executor, timeoutSeconds) -> executor.submit(() -> {
            JsonObject message = JsonParser.parseString(request).getAsJsonObject()
                    .getAsJsonArray("__result__").get(0).getAsJsonObject();
            JsonObject data = message.getAsJsonObject("data");
            data.addProperty("count", data.getAsJsonArray("words").size());
            // The reply is wrapped in __result__, the shape TaskCaller expects.
            return "{\"__result__\": " + message + "}";
        });
    }

    public static void main(String[] args) throws InterruptedException {
        // args[0] is the JSON-lines file that the file source reads.
        Task source = new Task("source", TaskType.SOURCE, "file", Map.of("path", args[0]));
        Task split = new LocalTask("split", TaskType.PROCESS, source) {
            public TaskMessage run(List<TaskMessage> inputs) {
                // Copying first leaves the source's message unchanged while data gains words.
                TaskMessage message = inputs.get(0).copy();
                // Splits on runs of whitespace, so "a  b c" gives [a, b, c].
                message.getData().put("words", List.of(message.getData().get("text").toString().split("\\s+")));
                return message;
            }
        };
        Task count = new Task("count", TaskType.PROCESS, "word-count", Map.of(), split);
        Task output = new LocalTask("output", TaskType.OUTPUT, count) {
            public TaskMessage run(List<TaskMessage> inputs) {
                // Removes the word list before the sink prints the data.
                inputs.get(0).getData().remove("words");
                return inputs.get(0);
            }
        };
        Task sink = new LocalTask("sink", TaskType.SINK, output) {
            public TaskMessage run(List<TaskMessage> inputs) {
                TaskMessage message = inputs.get(0);
                System.out.println(message.getRequestId() + " success=" + message.getSuccess()
                        + " errCode=" + message.getErrCode() + " data=" + message.getData());
                return message;
            }
        };
        // An empty config means no cap on running tasks and no flow timeout.
        GraphRunner runner = new WordCountExample(new TaskGraph(Map.of(), source, List.of(split, count, output), sink));
        runner.start();
        runner.join();
    }
}

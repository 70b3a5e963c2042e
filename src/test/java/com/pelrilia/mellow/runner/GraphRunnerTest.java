/*
 * Runs a five-node graph end to end through GraphRunner, with the local split step and the remote
 * caller swapped per test through the local and remote fields. An observer proxy logs each
 * callback into events, and the sink copies each final message into sunk, so tests assert on what
 * reached the end and which callbacks fired. runner() builds and starts the graph; requests enter
 * from a file source, or through process and asyncProcess on an api source.
 */
package com.pelrilia.mellow.runner;

import com.pelrilia.mellow.GraphRunObserver;
import com.pelrilia.mellow.core.ErrCode;
import com.pelrilia.mellow.core.LocalTask;
import com.pelrilia.mellow.core.Task;
import com.pelrilia.mellow.core.TaskGraph;
import com.pelrilia.mellow.core.TaskMessage;
import com.pelrilia.mellow.core.TaskType;
import com.pelrilia.mellow.exception.MellowException;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;

import static org.junit.Assert.*;

public class GraphRunnerTest {
    private final List<TaskMessage> sunk = new CopyOnWriteArrayList<>();
    private final AtomicInteger outputRuns = new AtomicInteger();
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * split calls this on a copy of the source message on each run, so a test reassigns it before
     * sending requests.
     */
    private UnaryOperator<TaskMessage> local = GraphRunnerTest::split;
    /**
     * Default remote step: runs count on the given executor and reports success.
     */
    private TaskCaller remote = (requestId, request, executor, timeout) -> executor.submit(() -> count(request, true));

    @Test
    public void runsFileOfRequestsToSinkAndEnds() throws Exception {
        // Two requests with a blank line between them; the file source skips that line, so exactly
        // two reach the sink.
        Path file = Files.createTempFile("requests", ".jsonl");
        // each request's id is the number of words in its text
        Files.writeString(file, "{\"requestId\": \"2\", \"data\": {\"text\": \"a b\"}}\n\n"
                + "{\"requestId\": \"3\", \"data\": {\"text\": \"a b c\"}}\n");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream systemErr = System.err;
        System.setErr(new PrintStream(err, true));
        GraphRunner runner = runner(new Task("source", TaskType.SOURCE, "file", Map.of("path", file.toString())), Map.of());
        runner.join(20000);
        System.setErr(systemErr);
        // The runner ends on its own once the file is used up, well within the 20-second join.
        assertFalse(runner.isAlive());
        assertEquals(2, sunk.size());
        for (TaskMessage message : sunk) {
            // Request "3" with text "a b c" should end with stats {"words": 3}, holding a Long.
            assertEquals(Map.of("words", Long.valueOf(message.getRequestId())), message.getData().get("stats"));
        }
        // output reads both split and count, yet runs only once per request.
        assertEquals(2, outputRuns.get());
        // Two log entries split the text into three pieces, so 3 means exactly two source lines
        // and two sink lines.
        assertEquals(3, err.toString().split("mellow_source\\|").length);
        assertEquals(3, err.toString().split("mellow_sink\\|").length);
    }

    @Test(timeout = 20000)
    public void processAndAsyncProcessReturnFinalMessageThenStop() throws Exception {
        GraphRunner runner = runner(apiSource(), Map.of());
        assertEquals(Map.of("words", 2L), runner.process(message("r1"), 10000).getData().get("stats"));
        CompletableFuture<TaskMessage> future = runner.asyncProcess(message("r2"));
        // The sink reads output and split, so it records 2 inputs.
        assertEquals(2, future.get(10, TimeUnit.SECONDS).getData().get("inputs"));
        // A message with no id or time, sent with a timeout of -1, must be refused with an
        // exception.
        assertThrows(RuntimeException.class, () -> runner.process(new TaskMessage(), -1));
        // The api source never finishes, so the runner ends only through waitStop.
        runner.waitStop();
        runner.join(5000);
        assertFalse(runner.isAlive());
    }

    @Test
    public void failuresReachSinkAndObserver() {
        // Two ids make the local step throw, one with a MellowException and one with a plain
        // exception; the rest split normally.
        local = message -> {
            switch (message.getRequestId()) {
                case "mellow": throw new MellowException(ErrCode.TIMEOUT, "mellow failure");
                case "other": throw new IllegalStateException("other failure");
                default: return split(message);
            }
        };
        AtomicInteger retries = new AtomicInteger();
        // Remote scenarios by id: "remote" fails at once, "retry" fails only its first call with
        // an executor-died message, and "refused" answers with success false.
        remote = (requestId, request, executor, timeout) -> {
            if (requestId.equals("remote")) {
                return Futures.immediateFailedFuture(new IllegalStateException("remote failure"));
            }
            if (requestId.equals("retry") && retries.getAndIncrement() == 0) {
                return Futures.immediateFailedFuture(new IllegalStateException("RayActorException: executor died"));
            }
            return executor.submit(() -> count(request, !requestId.equals("refused")));
        };
        GraphRunner runner = runner(apiSource(), Map.of());

        // The MellowException's TIMEOUT code is carried to the result, and the start, local-error
        // and finish events are all recorded.
        assertEquals(ErrCode.TIMEOUT, runner.process(message("mellow"), 10000).getErrCode());
        assertTrue(events.containsAll(List.of("onGraphTaskStarting:mellow", "onCaughtLocalTaskError:mellow",
                "onGraphTaskFinished:mellow")));
        TaskMessage result = runner.process(message("other"), 10000);
        assertEquals(ErrCode.UNKNOWN_ERROR, result.getErrCode());
        // Any other exception becomes UNKNOWN_ERROR with its stack trace as errMsg; "\n\tat "
        // marks the first frame.
        assertTrue(result.getErrMsg().contains("IllegalStateException: other failure\n\tat "));
        assertEquals(ErrCode.UNKNOWN_ERROR, runner.process(message("remote"), 10000).getErrCode());
        // A failed remote future is reported first as a remote run, then as a remote error.
        assertTrue(events.containsAll(List.of("onRunRemoteTask:remote", "onCaughtRemoteTaskError:remote")));
        assertFalse(runner.process(message("refused"), 10000).getSuccess());
        // mellow, other, remote and refused: four failed messages still reached the sink.
        assertEquals(4, sunk.stream().filter(message -> !message.getSuccess()).count());

        // The first call sees 0 and fails, leaving 1; the second sees 1 and succeeds, leaving 2,
        // so exactly one retry is expected.
        assertTrue(runner.process(message("retry"), 10000).getSuccess());
        assertEquals(2, retries.get());
    }

    @Test
    public void filteredMessageEndsItsRequest() {
        // split marks every message filtered instead of splitting it.
        local = message -> {
            message.setFiltered(true);
            return message;
        };
        assertTrue(runner(apiSource(), Map.of()).process(message("r1"), 10000).isFiltered());
        // Filtering ends the request before the remote count or the sink runs.
        assertFalse(events.contains("onRunRemoteTask:r1"));
        assertTrue(sunk.isEmpty());
    }

    @Test
    public void requestOlderThanFlowTimeoutFails() {
        TaskMessage late = message("late");
        // Backdated five seconds, past the one-second flow timeout set below.
        late.setRequestTime(String.valueOf(System.currentTimeMillis() - 5000));
        GraphRunner runner = runner(apiSource(), Map.of("mellow.flow.execute.timeout", 1));
        assertEquals(ErrCode.TIMEOUT, runner.process(late, 10000).getErrCode());
    }

    @Test
    public void capHoldsBackRequestsUntilOneFinishes() throws Exception {
        // Holds every split until released, so the first request stays running.
        CountDownLatch release = new CountDownLatch(1);
        local = message -> {
            Uninterruptibles.awaitUninterruptibly(release);
            return split(message);
        };
        GraphRunner runner = runner(apiSource(), Map.of("mellow.max.running.tasks", 1));
        List<CompletableFuture<TaskMessage>> futures = List.of(runner.asyncProcess(message("r1")),
                runner.asyncProcess(message("r2")), runner.asyncProcess(message("r3")));
        // Waits for two starts, then 300 ms more so that a third start would have time to show.
        while (events.size() < 2) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        // With the cap at 1 and r1 stuck in split, r3 has not started.
        assertEquals(List.of("onGraphTaskStarting:r1", "onGraphTaskStarting:r2"), events);
        release.countDown();
        for (CompletableFuture<TaskMessage> future : futures) {
            assertTrue(future.get(10, TimeUnit.SECONDS).getSuccess());
        }
    }

    @Test
    public void refusesTaskReadingFromOutsideGraphAndUnknownSource() {
        Task source = apiSource();
        // reader reads from outside, which is not in the task list although it reads from the
        // source.
        Task reader = new Task("reader", TaskType.PROCESS, "remote", Map.of(),
                new Task("outside", TaskType.PROCESS, "remote", Map.of(), source));
        assertThrows(IllegalArgumentException.class, () -> newRunner(new TaskGraph(Map.of(), source, List.of(reader), null)));
        assertThrows(IllegalArgumentException.class,
                () -> runner(new Task("source", TaskType.SOURCE, "unknown", Map.of()), Map.of()));
    }

    /** Starts source → split (local) → count (remote) → output (OUTPUT, reads split and count) → sink. */
    private GraphRunner runner(Task source, Map<String, Object> config) {
        // Works on a copy, so local can change the message without touching the source's.
        Task split = new LocalTask("split", TaskType.PROCESS, source) {
            public TaskMessage run(List<TaskMessage> inputs) {
                return local.apply(inputs.get(0).copy());
            }
        };
        Task count = new Task("count", TaskType.PROCESS, "count", Map.of(), split);
        // Inputs arrive in declared order, so index 1 is count's result.
        Task output = new LocalTask("output", TaskType.OUTPUT, split, count) {
            public TaskMessage run(List<TaskMessage> inputs) {
                outputRuns.incrementAndGet();
                return inputs.get(1);
            }
        };
        // Inputs are [output, split]; the copy records their number, 2, in data.
        Task sink = new LocalTask("sink", TaskType.SINK, output, split) {
            public TaskMessage run(List<TaskMessage> inputs) {
                TaskMessage message = inputs.get(0).copy();
                message.getData().put("inputs", inputs.size());
                sunk.add(message);
                return message;
            }
        };
        GraphRunner runner = newRunner(new TaskGraph(config, source, List.of(split, count, output), sink));
        runner.start();
        return runner;
    }

    private GraphRunner newRunner(TaskGraph graph) {
        GraphRunner runner = new GraphRunner(graph, null) {
            protected TaskCaller buildTaskCaller(Task task) {
                return remote;
            }
        };
        // Each callback on the proxy appends "method:firstArgument", which for observer methods is
        // the request id.
        runner.setObserver((GraphRunObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GraphRunObserver.class}, (proxy, method, args) -> events.add(method.getName() + ":" + args[0])));
        return runner;
    }

    private static Task apiSource() {
        return new Task("source", TaskType.SOURCE, "api", Map.of());
    }

    private static TaskMessage message(String requestId) {
        TaskMessage message = new TaskMessage();
        message.setRequestId(requestId);
        message.setRequestTime(String.valueOf(System.currentTimeMillis()));
        message.getData().put("text", "a b");
        return message;
    }

    private static TaskMessage split(TaskMessage message) {
        message.getData().put("words", List.of(((String) message.getData().get("text")).split(" ")));
        return message;
    }

    /**
     * Reads the first message of the __result__ array, adds stats with its word count and sets
     * success; words [a, b] gives stats {"words": 2}.
     */
    private static String count(String request, boolean success) {
        JsonObject message = JsonParser.parseString(request).getAsJsonObject()
                .getAsJsonArray("__result__").get(0).getAsJsonObject();
        JsonObject data = message.getAsJsonObject("data");
        data.add("stats", JsonParser.parseString("{\"words\": " + data.getAsJsonArray("words").size() + "}"));
        message.addProperty("success", success);
        return "{\"__result__\": " + message + "}";
    }
}

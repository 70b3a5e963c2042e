/*
 * Runs a task graph as a long-lived thread, one request at a time. Requests come from an in-memory
 * queue filled by process/asyncProcess, or else from the graph's input function. Each admitted
 * message gets its own GraphState, seeded with the source output and handed to the handlers of the
 * source's ready outputs. Local tasks run on a shared pool and remote tasks go through a cached
 * TaskCaller; results flow back through processTaskResult, and every finished request reaches
 * handleCall. That call decrements runningMessageCount, which run() uses to throttle admission,
 * and completes the caller's future in resultMessages.
 */
package com.pelrilia.mellow.runner;

import com.pelrilia.mellow.GraphRunObserver;
import com.pelrilia.mellow.core.ErrCode;
import com.pelrilia.mellow.core.GraphAnalyzer;
import com.pelrilia.mellow.core.LocalTask;
import com.pelrilia.mellow.core.Task;
import com.pelrilia.mellow.core.TaskGraph;
import com.pelrilia.mellow.core.TaskMessage;
import com.pelrilia.mellow.core.TaskType;
import com.pelrilia.mellow.exception.MellowException;
import com.pelrilia.mellow.io.InputFunction;
import com.pelrilia.mellow.io.SourceSelector;
import com.pelrilia.mellow.util.DataLogUtils;
import com.pelrilia.mellow.util.ExceptionUtils;
import com.pelrilia.mellow.util.GsonNestedMapDeserializer;
import com.pelrilia.mellow.util.LoggerFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public abstract class GraphRunner extends Thread {
    private static final Logger LOG = LoggerFactory.getLogger(GraphRunner.class);

    /**
     * Serializes remote requests only; responses are parsed with a separately built Gson that
     * registers the nested map deserializer.
     */
    private final Gson gson = new Gson();
    /**
     * Local tasks and the listeners of remote calls both run on this pool, which the constructor
     * builds.
     */
    private final ListeningExecutorService executor;
    private final InputFunction inputFunction;
    private final TaskGraph taskGraph;
    private final String serviceId;
    /**
     * run() checks stop once per loop iteration; stopped is set only after the loop exits. Both
     * are volatile so waitStop sees them from another thread.
     */
    private volatile boolean stop;
    private volatile boolean stopped;
    /**
     * Work queue of the pool, bounded to 10000; getPendingTaskSize reports its size and run()
     * waits for it to drain before shutting down.
     */
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>(10000);

    /**
     * One TaskCaller per task, created lazily by getTaskCaller.
     */
    private final ConcurrentHashMap<Task, TaskCaller> taskCallers;

    private final GraphStatusUpdater graphStatusUpdater;
    /**
     * Each new GraphState takes the observer current at admission, so a later setObserver affects
     * only later messages.
     */
    private GraphRunObserver observer = new GraphRunObserver.IgnoreEventsObserver();

    /**
     * Bounded to 10000; BlockingQueue.add throws IllegalStateException once it is full.
     */
    private final LinkedBlockingQueue<TaskMessage> inputMessages = new LinkedBlockingQueue<>(10000);
    /**
     * Keyed by the submitted TaskMessage, so lookups rely on its equals/hashCode; entries are
     * removed when the request completes or admission fails.
     */
    private final ConcurrentMap<TaskMessage, CompletableFuture<TaskMessage>> resultMessages = new ConcurrentHashMap<>();

    private final AtomicLong handledMessageCount = new AtomicLong();

    /**
     * Requests admitted but not yet passed through handleCall; the admission loop in run()
     * compares it with the graph's max.
     */
    private final AtomicLong runningMessageCount = new AtomicLong();

    public GraphRunner(TaskGraph taskGraph, GraphStatusUpdater graphStatusUpdater) {
        // Only the field holds the analyzed graph; the config and source read below come from the
        // constructor argument.
        this.taskGraph = new GraphAnalyzer(taskGraph).generateTaskGraph();
        this.serviceId = (String) taskGraph.getConfig().getOrDefault("media.studio.service.id", "None");
        this.graphStatusUpdater = graphStatusUpdater;
        this.inputFunction = SourceSelector.getSourceInstance(taskGraph.getSource().getModuleName(), taskGraph.getSource().getConfig());

        // For example, 4 processors give max(2,4)*2 = 8 threads, and 1 processor gives 4.
        int maxPoolSize = Math.max(2, Runtime.getRuntime().availableProcessors()) * 2;
        LOG.info("Max mellow runner pool size {}", maxPoolSize);

        // With a bounded queue, ThreadPoolExecutor adds threads beyond the 2 core ones only after
        // 10000 jobs are queued; threads above the core count die after 120 s idle.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(2, maxPoolSize,
                120, TimeUnit.SECONDS, queue,
                new ThreadFactoryBuilder()
                        .setNameFormat("mellow-runner-%d")
                        .setUncaughtExceptionHandler((t, e) -> {
                            LOG.error("Thread {} execute task failed", t, e);
                            // Resets the throttle counter to zero, so the admission loop stops
                            // waiting.
                            runningMessageCount.set(0);
                        })
                        .build(),
                (r, e) -> {
                    LOG.warn("Task submit to pool failed, execute in current thread");
                    // A rejected job runs synchronously in the submitting thread, which blocks
                    // that thread until the job ends.
                    r.run();
                });
        this.executor = MoreExecutors.listeningDecorator(threadPoolExecutor);
        this.taskCallers = new ConcurrentHashMap<>();

        LOG.info("Created runner for graph: {}", taskGraph);
    }

    public void setObserver(GraphRunObserver observer) {
        this.observer = Objects.requireNonNull(observer, "observer");
    }

    public int getPendingTaskSize() {
        return this.queue.size();
    }

    public void run() {
        while (!Thread.interrupted() && !stop) {
            // Once input is finished, the loop checks the pool queue every second until it is
            // empty, then waits at most 10 s for running jobs before leaving.
            if (inputFunction.isFinished()) {
                LOG.info("Input function finished, wait remaining tasks finish.");
                try {
                    while (!queue.isEmpty()) {
                        LOG.info("Wait queue empty");
                        Thread.sleep(1000);
                    }
                    executor.shutdown();
                    executor.awaitTermination(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                break;
            }
            TaskMessage inputMessage = null;
            // Queued in-memory messages take priority over reading from the input function.
            if (!this.inputMessages.isEmpty()) {
                try {
                    inputMessage = this.inputMessages.poll(1, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    LOG.error("Read message exception", e);
                }
            } else {
                try {
                    // Read errors are logged and leave inputMessage null, so the loop just tries
                    // again.
                    inputMessage = inputFunction.readMessage(1);
                } catch (Throwable e) {
                    LOG.error("Read message exception", e);
                }
            }
            if (inputMessage == null) {
                continue;
            }
            LOG.info("Received task {}", inputMessage);

            try {
                inputMessage.getBizExt().put("media.studio.service.id", serviceId);
                int queueSize = 0;
                try {
                    // The queue-size hint is removed from bizExt. A missing or non-numeric value
                    // makes parseInt throw, and queueSize stays 0.
                    queueSize = Integer.parseInt(inputMessage.getBizExt().remove("mellow_input_queue_size"));
                } catch (Exception ignore) {
                }
                // Latency is now minus requestTime, so requestTime must be a millisecond number in
                // string form; otherwise parseLong throws into the catch below.
                DataLogUtils.reportMellowSourceDataLog(
                        inputMessage.getRequestId(),
                        inputMessage.getRequestTime(),
                        inputMessage.getBizCode(),
                        inputMessage.getDryRun(),
                        serviceId,
                        getPendingTaskSize(),
                        System.currentTimeMillis() - Long.parseLong(inputMessage.getRequestTime()),
                        queueSize);

                ImmutableList<TaskMessage> taskInputs = ImmutableList.of(inputMessage);

                long waitMills = 0;
                // Waits in 10 ms steps while the count exceeds the max, unless the message has
                // already timed out. With max 4, a message is admitted at count 4, so up to 5 can
                // run. A warning is logged each 10000 ms of waiting, e.g. "waited 10 secs".
                while (runningMessageCount.get() > taskGraph.getMaxRunningTasks()
                        && !isTaskTimeout(taskInputs.get(0))) {
                    Thread.sleep(10);
                    waitMills += 10;
                    if (waitMills % 10000 == 0) {
                        LOG.warn("Running task {} reached to threshold {}, waited {} secs",
                                runningMessageCount.get(), taskGraph.getMaxRunningTasks(), waitMills / 1000);
                    }
                }
                // Balanced by the decrement in handleCall or in the catch below.
                runningMessageCount.incrementAndGet();

                GraphState state = new GraphState(taskGraph);
                state.setObserver(observer);

                observer.onGraphTaskStarting(inputMessage.getRequestId());

                state.addSourceTask(taskGraph.getSource(), inputMessage);

                for (Task task : taskGraph.getSource().getOutputs()) {
                    Preconditions.checkNotNull(task);
                    // A source output of type OUTPUT fails here with IllegalArgumentException,
                    // which the catch turns into a failed future.
                    Preconditions.checkArgument(task.getTaskType() != TaskType.OUTPUT);
                    if (state.allInputsReady(task)) {
                        handleTask(state, task, taskInputs);
                    }
                }
            } catch (Throwable e) {
                // Undoes this message's increment and fails the caller's future, if there is one.
                LOG.info("Submit task failed, current running tasks: {}", runningMessageCount.decrementAndGet(), e);
                CompletableFuture<TaskMessage> future = resultMessages.remove(inputMessage);
                if (future != null) {
                    future.completeExceptionally(e);
                }
            }
        }
        // Lets waitStop return.
        this.stopped = true;
        LOG.info("Graph runner finished.");
    }

    public void waitStop() {
        // run() sees the flag only between iterations, so a message stuck in the admission wait
        // delays the stop.
        stop = true;
        while (!stopped) {
            LOG.info("Wait finish");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleTask(GraphState state,
                           Task task,
                           List<TaskMessage> taskInputs) {
        // The handler is chosen by TaskHandlers for this runner and task; it decides when to call
        // submitTask.
        TaskHandler taskHandler = TaskHandlers.getTaskHandler(this, task);
        taskHandler.handleTask(state, taskInputs);
    }

    public void submitTask(TaskHandler taskHandler,
                           GraphState state,
                           Task task,
                           List<TaskMessage> taskInputs) {
        final TaskMessage firstMsg = taskInputs.get(0);
        // A filtered first message ends the request via handleFilter without running any task or
        // the sink.
        if (firstMsg.isFiltered()) {
            handleFilter(state, firstMsg);
            return;
        }

        String requestTimeStr = firstMsg.getRequestTime();
        long requestTime = Long.parseLong(requestTimeStr);
        // Duration is in seconds. A request sent 5000 ms ago gives 5.0, which fails as TIMEOUT
        // when the flow timeout is 3.0. OUTPUT tasks skip this check.
        double duration = (System.currentTimeMillis() - requestTime) / 1000.;
        double flowExecuteTimeout = taskGraph.getFlowExecuteTimeout();
        if (task.getTaskType() != TaskType.OUTPUT && flowExecuteTimeout > 0 && duration > flowExecuteTimeout) {
            LOG.warn("Process request {} at task {} timeout with {} mills",
                    firstMsg.getRequestId(), task.getName(), duration);
            // The failure message is a copy of the first input, so the original input is not
            // mutated.
            TaskMessage msg = firstMsg.copy();
            msg.setErrCode(ErrCode.TIMEOUT);
            handleFailure(state, msg);
            return;
        }

        if (task instanceof LocalTask) {
            // The result is recorded in state before processing; any throwable is reported to the
            // observer and routed to failure handling.
            executor.submit(() -> {
                try {
                    LOG.info("Start to run local task {} with inputs {}.", task, taskInputs);
                    TaskMessage message = task.run(taskInputs);
                    LOG.info("Finished local task {} with result {}", task, message);
                    state.addFinishedTask(task, message);
                    processTaskResult(taskHandler, state, message);
                } catch (Throwable t) {
                    LOG.error("Execute local task {} failed", task, t);
                    observer.onCaughtLocalTaskError(firstMsg.getRequestId(), t);
                    handleFailure(state, task, t);
                }
            });
        } else { // Remote task
            String requestId = firstMsg.getRequestId();
            observer.onRunRemoteTask(requestId);
            final TaskCaller taskCaller = getTaskCaller(task);

            LOG.info("Start to submit remote task {} with inputs {}.", task, taskInputs);
            // Request body is {"__result__": [inputs]}; the response must hold a single
            // TaskMessage under the same key.
            String req = gson.toJson(ImmutableMap.of(__result__, taskInputs));
            final ListenableFuture<String> f = taskCaller.callAsync(requestId, req, executor, flowExecuteTimeout);
            // The listener runs on the pool once the remote future completes, so f.get() does not
            // block.
            f.addListener(() -> {
                try {
                    String resp = f.get();
                    LOG.info("Get result for task {}: {}", task, resp);
                    Gson gson = new GsonBuilder().registerTypeAdapter(
                            new TypeToken<Map<String, Object>>() {}.getType(), new GsonNestedMapDeserializer()).create();
                    Map<String, TaskMessage> respMap = gson.fromJson(resp, new TypeToken<Map<String, TaskMessage>>() {}.getType());
                    // If the key is absent, message is null and getSuccess throws; the Throwable
                    // catch below then fails the request.
                    TaskMessage message = respMap.get(__result__);
                    state.addFinishedTask(task, message);
                    processTaskResult(taskHandler, state, message);
                } catch (InterruptedException e) {
                    LOG.error("Get remote result failed for task {}", task, e);
                    handleFailure(state, task, e);
                } catch (Throwable t) {
                    LOG.error("Execute remote task {} failed {}", task, t.getMessage(), t);
                    // The same task is resubmitted with the same inputs. Each retry goes through
                    // the timeout check again, so with a positive flow timeout a request past its
                    // deadline ends as TIMEOUT instead.
                    if (t.getMessage() != null && t.getMessage().contains("RayActorException")) {
                        LOG.warn("Executor Manager crashed, retry task {} again {}", task, t);
                        submitTask(taskHandler, state, task, taskInputs);
                        return;
                    }
                    observer.onCaughtRemoteTaskError(requestId, t);
                    handleFailure(state, task, t);
                }
            }, executor);
        }
    }

    /**
     * Never times out when the flow timeout is zero or negative. With timeout 30, a request sent
     * 31000 ms ago gives 31.0 > 30, so it returns true.
     */
    private boolean isTaskTimeout(TaskMessage msg) {
        double flowExecuteTimeout = taskGraph.getFlowExecuteTimeout();
        if (flowExecuteTimeout <= 0) {
            return false;
        }
        String requestTimeStr = msg.getRequestTime();
        long requestTime = Long.parseLong(requestTimeStr);
        long duration = System.currentTimeMillis() - requestTime;
        // the timeout is in seconds, the duration in milliseconds
        return duration / 1000. > flowExecuteTimeout;
    }

    private void processTaskResult(TaskHandler taskHandler, GraphState state, TaskMessage message) {
        Task task = taskHandler.getTask();
        // Unsuccessful results skip the handler and end the request; successful ones let the
        // handler pick the next tasks.
        if (!message.getSuccess()) {
            handleFailure(state, task, message);
        } else {
            taskHandler.processTaskResult(state, message);
        }
    }

    private void handleFailure(GraphState state, Task task, Throwable t) {
        // The failure message is built from the source message rather than the task's inputs. A
        // MellowException keeps its own code; anything else gets UNKNOWN_ERROR.
        TaskMessage message = state.getSourceMessage().copy();
        LOG.error("Execute task {} for request {} failed", task, message.getRequestId(), t);
        String errMsg = ExceptionUtils.getExceptionTracedMsg(t);
        message.setErrMsg(errMsg);
        if (t instanceof MellowException) {
            MellowException e = (MellowException)t;
            message.setErrCode(e.getErrCode());
        } else {
            message.setErrCode(ErrCode.UNKNOWN_ERROR);
        }
        handleFailure(state, message);
    }

    /**
     * The task's own failed result message is forwarded as is.
     */
    private void handleFailure(GraphState state, Task task, TaskMessage message) {
        LOG.error("Execute task {} for request {} failed with error code: {}, error message: {}",
                task, message.getRequestId(), message.getErrCode(), message.getErrMsg());
        handleFailure(state, message);
    }

    private void handleFailure(GraphState state, TaskMessage message) {
        // All failure paths end here: the message is marked failed, the sink runs directly, the
        // data log is reported and the state finished before the request completes.
        Task sink = taskGraph.getSink();
        message.setSuccess(false);
        sink.run(ImmutableList.of(message));

        DataLogUtils.reportMellowSinkDataLog(message);
        state.finish();
        handleCall(state, message);
    }

    /**
     * Successful and filtered requests both complete without any further work here.
     */
    protected void handleSuccess(GraphState state, TaskMessage message) {
        handleCall(state, message);
    }

    protected void handleFilter(GraphState state, TaskMessage message) {
        handleCall(state, message);
    }

    protected void handleCall(GraphState state, TaskMessage message) {
        // Called once per finished request, so each admitted message decrements the running count
        // exactly once on this path.
        long runningCount = runningMessageCount.decrementAndGet();
        long count = handledMessageCount.incrementAndGet();
        LOG.info("Handled request {}, total handled request count {}, running count {}",
                message.getRequestId(), count, runningCount);

        final TaskMessage sourceMessage = state.getSourceMessage();
        // The future is found through the source message kept in the state, which is the object
        // that process/asyncProcess registered.
        CompletableFuture<TaskMessage> future = resultMessages.remove(sourceMessage);
        if (future != null) {
            future.complete(message);
        }
    }

    /**
     * The future is registered before enqueueing, so the runner cannot finish the request before a
     * future exists.
     */
    public CompletableFuture<TaskMessage> asyncProcess(TaskMessage message) {
        CompletableFuture<TaskMessage> future = new CompletableFuture<>();
        resultMessages.put(message, future);
        inputMessages.add(message);
        return future;
    }

    /**
     * A negative timeout waits without limit. Timeouts, interruption and failures are all rethrown
     * as RuntimeException, and a timed-out future stays in resultMessages until the request
     * finishes.
     */
    public TaskMessage process(TaskMessage message, long timeoutMills) {
        final CompletableFuture<TaskMessage> future = new CompletableFuture<>();
        resultMessages.put(message, future);
        inputMessages.add(message);
        try {
            if (timeoutMills < 0) {
                return future.get();
            }
            return future.get(timeoutMills, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    private TaskCaller getTaskCaller(Task task) {
        // computeIfAbsent builds at most one caller per task even with concurrent callers.
        return taskCallers.computeIfAbsent(task, k -> buildTaskCaller(task));
    }

    /**
     * Subclasses decide how remote tasks are called.
     */
    protected abstract TaskCaller buildTaskCaller(Task task);

    public InputFunction getInputFunction() {
        return inputFunction;
    }

    public TaskGraph getTaskGraph() {
        return taskGraph;
    }

    /**
     * Key that wraps the inputs in a remote request and the result in its response.
     */
    private static final String __result__ = "__result__";
}

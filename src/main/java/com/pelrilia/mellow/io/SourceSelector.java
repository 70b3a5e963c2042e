/*
 * Picks the InputFunction that a source task reads requests from, chosen by its module name:
 * "file" streams one JSON message per non-blank line of the file at config's path, "api" never
 * yields a message and never finishes, and any other name throws IllegalArgumentException.
 * FileSource reports finished only after a read finds no line left, so isFinished turns true on
 * the call after the last message.
 */
package com.pelrilia.mellow.io;

import com.pelrilia.mellow.core.TaskMessage;
import com.pelrilia.mellow.util.GsonNestedMapDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;

public final class SourceSelector {
    public static InputFunction getSourceInstance(String moduleName, Map<String, Object> config) {
        switch (moduleName) {
            case "file":
                return new FileSource((String) config.get("path"));
            case "api":
                return new ApiSource();
            default:
                throw new IllegalArgumentException("Unknown source module: " + moduleName);
        }
    }

    private static class FileSource implements InputFunction {
        /**
         * Map<String, Object> fields such as data are read by the nested-map reader, so {"n": 3}
         * gives 3L rather than 3.0.
         */
        private final Gson gson = new GsonBuilder().registerTypeAdapter(
                TypeToken.getParameterized(Map.class, String.class, Object.class).getType(),
                new GsonNestedMapDeserializer()).create();
        private final Iterator<String> lines;
        private volatile boolean finished;

        FileSource(String path) {
            try {
                // Opening the file here makes a missing file fail at construction as
                // UncheckedIOException; lines are then read lazily, one per call.
                this.lines = Files.lines(Paths.get(path)).filter(line -> !line.isBlank()).iterator();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * Never waits: the timeout is ignored, because the next line is either there or not.
         */
        public TaskMessage readMessage(long timeoutMills) {
            if (!lines.hasNext()) {
                finished = true;
                return null;
            }
            TaskMessage message = gson.fromJson(lines.next(), TaskMessage.class);
            if (message.getRequestTime() == null) {
                message.setRequestTime(String.valueOf(System.currentTimeMillis()));
            }
            return message;
        }

        public boolean isFinished() {
            return finished;
        }
    }

    /** For a runner fed only through process() and asyncProcess(). */
    private static class ApiSource implements InputFunction {
        public TaskMessage readMessage(long timeoutMills) {
            try {
                // Sleeping the whole timeout keeps a polling caller from spinning; on interrupt it
                // returns early and restores the interrupt flag.
                Thread.sleep(timeoutMills);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return null;
        }

        public boolean isFinished() {
            return false;
        }
    }
}

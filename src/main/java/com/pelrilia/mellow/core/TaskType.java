/*
 * A node's role, from the graph's entry source to its final sink.
 */
package com.pelrilia.mellow.core;

public enum TaskType {
    SOURCE, PROCESS, OUTPUT, SINK
}

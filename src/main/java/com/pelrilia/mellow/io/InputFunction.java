package com.pelrilia.mellow.io;

import com.pelrilia.mellow.core.TaskMessage;

public interface InputFunction {
    /** The next message, or null when none came in that time. */
    TaskMessage readMessage(long timeoutMills);

    /**
     * True once readMessage will return nothing more.
     */
    boolean isFinished();
}

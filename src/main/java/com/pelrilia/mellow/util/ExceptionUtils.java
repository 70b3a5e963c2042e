/*
 * Renders a throwable as its full stack trace text, cause chain included.
 */
package com.pelrilia.mellow.util;

import com.google.common.base.Throwables;

public final class ExceptionUtils {
    public static String getExceptionTracedMsg(Throwable t) {
        return Throwables.getStackTraceAsString(t);
    }
}

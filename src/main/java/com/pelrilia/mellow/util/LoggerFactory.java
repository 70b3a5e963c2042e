/*
 * Returns the SLF4J logger for a class, unchanged.
 */
package com.pelrilia.mellow.util;

import org.slf4j.Logger;

public final class LoggerFactory {
    public static Logger getLogger(Class<?> clazz) {
        return org.slf4j.LoggerFactory.getLogger(clazz);
    }
}

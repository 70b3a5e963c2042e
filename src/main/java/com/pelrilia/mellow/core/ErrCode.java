/*
 * Error kinds a failed TaskMessage or a MellowException can carry.
 */
package com.pelrilia.mellow.core;

public enum ErrCode {
    TIMEOUT, UNKNOWN_ERROR
}

/*
 * Unchecked failure carrying an ErrCode, which the tests expect to reappear on the failed
 * request's message.
 */
package com.pelrilia.mellow.exception;

import com.pelrilia.mellow.core.ErrCode;

public class MellowException extends RuntimeException {
    private final ErrCode errCode;

    public MellowException(ErrCode errCode, String message) {
        super(message);
        this.errCode = errCode;
    }

    public ErrCode getErrCode() {
        return errCode;
    }
}

/*
 * Carries one request through the graph: ids and timing, business fields, a free-form data map,
 * and outcome fields. A new message starts successful and unfiltered, with no error and empty
 * maps, so one parsed from JSON that omits those keys looks like a healthy request.
 */
package com.pelrilia.mellow.core;

import java.util.HashMap;
import java.util.Map;

public class TaskMessage {
    private String requestId;
    /**
     * Epoch milliseconds as text; FileSource sets it to the current time when it is absent, and
     * the sink log subtracts it from now.
     */
    private String requestTime;
    private String bizCode;
    private boolean dryRun;
    private Map<String, String> bizExt = new HashMap<>();
    private Map<String, Object> data = new HashMap<>();
    private boolean success = true;
    private boolean filtered;
    private ErrCode errCode;
    private String errMsg;

    /**
     * The copy gets its own top-level bizExt and data maps, so adding or removing keys on it
     * leaves the original alone, but nested values inside data stay shared.
     */
    public TaskMessage copy() {
        TaskMessage message = new TaskMessage();
        message.requestId = requestId;
        message.requestTime = requestTime;
        message.bizCode = bizCode;
        message.dryRun = dryRun;
        message.bizExt = new HashMap<>(bizExt);
        message.data = new HashMap<>(data);
        message.success = success;
        message.filtered = filtered;
        message.errCode = errCode;
        message.errMsg = errMsg;
        return message;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }

    public String getBizCode() {
        return bizCode;
    }

    public boolean getDryRun() {
        return dryRun;
    }

    public Map<String, String> getBizExt() {
        return bizExt;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isFiltered() {
        return filtered;
    }

    public void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    public ErrCode getErrCode() {
        return errCode;
    }

    public void setErrCode(ErrCode errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}

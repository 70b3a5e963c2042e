package com.pelrilia.mellow.util;

import com.pelrilia.mellow.core.TaskMessage;

import org.slf4j.Logger;

/** The data log: a line for each request that enters the runner, and one for each that leaves it. */
public final class DataLogUtils {
    private static final Logger LOG = LoggerFactory.getLogger(DataLogUtils.class);

    /**
     * Fields are pipe-separated in parameter order after the mellow_source prefix.
     */
    public static void reportMellowSourceDataLog(String requestId, String requestTime, String bizCode, boolean dryRun,
                                                 String serviceId, int pendingTaskSize, long delayMills, int queueSize) {
        LOG.info("mellow_source|{}|{}|{}|{}|{}|{}|{}|{}",
                requestId, requestTime, bizCode, dryRun, serviceId, pendingTaskSize, delayMills, queueSize);
    }

    public static void reportMellowSinkDataLog(TaskMessage message) {
        // Latency is now minus requestTime, e.g. 1250 - 1000 = 250 ms. A null or non-numeric
        // requestTime throws NumberFormatException.
        LOG.info("mellow_sink|{}|{}|{}|{}|{}", message.getRequestId(), message.getBizCode(), message.getSuccess(),
                message.getErrCode(), System.currentTimeMillis() - Long.parseLong(message.getRequestTime()));
    }
}

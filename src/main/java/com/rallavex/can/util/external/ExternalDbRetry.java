/*
 * Runs a database call and, if it fails with what looks like a network or I/O error, refreshes the
 * pool through the caller's callback and tries again up to a retry limit; isTransientIoError
 * classifies the failure by walking its cause chain, and summarize condenses it for the warning
 * log.
 */
package com.rallavex.can.util.external;

import java.io.EOFException;
import java.io.IOException;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExternalDbRetry {

    private static final Logger logger = LoggerFactory.getLogger(ExternalDbRetry.class);
    /**
     * One retry means at most two calls of the operation.
     */
    private static final int DEFAULT_MAX_RETRIES = 1;

    private ExternalDbRetry() {
    }

    public static <T> T executeWithRetry(Supplier<T> operation, Runnable refreshPool, String operationName) {
        return executeWithRetry(operation, refreshPool, operationName, DEFAULT_MAX_RETRIES);
    }

    public static <T> T executeWithRetry(Supplier<T> operation, Runnable refreshPool, String operationName, int maxRetries) {
        int attempt = 0;
        while (attempt <= maxRetries) {
            try {
                return operation.get();
            } catch (Exception e) {
                // With maxRetries 1, a transient failure at attempt 0 refreshes the pool and sets
                // attempt to 1; a second failure fails 1 < 1 and propagates, as any non-transient
                // error does at once.
                if (attempt < maxRetries && isTransientIoError(e)) {
                    logger.warn("外部数据库操作 [{}] 遇到瞬时 I/O 异常（第{}次），刷新连接池后重试: {}",
                            operationName, attempt + 1, summarize(e));
                    try {
                        // A refresh failure is only logged, so the retry still runs.
                        refreshPool.run();
                    } catch (Exception refreshEx) {
                        logger.warn("刷新连接池失败", refreshEx);
                    }
                    attempt++;
                } else {
                    throw e;
                }
            }
        }
        // Reached only when maxRetries is negative, since otherwise the last attempt either
        // returns or throws.
        throw new IllegalStateException("Unreachable");
    }

    /**
     * Void 返回值版本。
     */
    public static void runWithRetry(Runnable operation, Runnable refreshPool, String operationName) {
        // Wrapping the Runnable as a Supplier that returns null reuses the same loop and the
        // default limit.
        executeWithRetry(() -> { operation.run(); return null; }, refreshPool, operationName);
    }

    /**
     * 判断异常是否为瞬时 I/O 错误。
     * 沿异常链（最多 10 层）检查，以处理 MyBatis/SQLException 等包装异常。
     */
    static boolean isTransientIoError(Throwable e) {
        int depth = 0;
        // Checks e and at most nine causes below it; deeper causes are ignored.
        for (Throwable current = e; current != null && depth < 10; current = current.getCause(), depth++) {
            if (current instanceof EOFException) {
                return true;
            }
            if (current instanceof IOException) {
                return true;
            }
            String msg = current.getMessage();
            if (msg == null) {
                continue;
            }
            // Lower-casing makes the phrase match case-insensitive.
            String lower = msg.toLowerCase();
            if (lower.contains("i/o error")
                    || lower.contains("connection reset")
                    || lower.contains("broken pipe")
                    || lower.contains("connection refused")
                    || lower.contains("socket closed")
                    || lower.contains("unexpected end of stream")
                    || lower.contains("an i/o error occurred while sending to the backend")) {
                return true;
            }
        }
        return false;
    }

    private static String summarize(Throwable e) {
        if (e == null) return "null";
        StringBuilder sb = new StringBuilder(e.getClass().getSimpleName());
        if (e.getMessage() != null) {
            // Messages over 120 characters keep their first 120 plus "...", and each cause is
            // appended after " -> ".
            sb.append(": ").append(e.getMessage().length() > 120
                    ? e.getMessage().substring(0, 120) + "..." : e.getMessage());
        }
        if (e.getCause() != null && e.getCause() != e) {
            sb.append(" -> ").append(summarize(e.getCause()));
        }
        return sb.toString();
    }
}

/*
 * Health report holding an overall status, a timestamp and uptime, plus named CheckResults kept in
 * insertion order by the LinkedHashMap. Each CheckResult is built through up, warn or down, which
 * set the status word and message.
 */
package com.rallavex.can.dto;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

@Data
public class SelfCheckDTO {
    private String status;
    private Instant timestamp;
    private long uptimeSeconds;
    private Map<String, CheckResult> checks = new LinkedHashMap<>();

    @Data
    public static class CheckResult {
        private String status;
        private String message;
        private Map<String, Object> details = new LinkedHashMap<>();

        public static CheckResult up(String message) {
            return of("UP", message);
        }

        public static CheckResult warn(String message) {
            return of("WARN", message);
        }

        public static CheckResult down(String message) {
            return of("DOWN", message);
        }

        /**
         * Shared factory; it does not touch details, which stays the empty map from the field
         * initializer.
         */
        private static CheckResult of(String status, String message) {
            CheckResult result = new CheckResult();
            result.setStatus(status);
            result.setMessage(message);
            return result;
        }
    }
}
